<?xml version="1.0" encoding="UTF-8"?>
<!--
  Validation stylesheet for XSL-FO documents. It produces no output: each problem is reported by
  xsl:message, the text starting with "[error]" or "[warning]" and ending with the path of the
  element. Parameter "strictness": 0 reports errors only, 1 (the default) errors and warnings,
  2 reports warnings as errors.
  Checks: the parents of the formatting objects (XSL-FO 1.0 section 6, the XSL-FO 1.1 objects that
  the formatter takes as extension elements, and those elements),
  the children that must be there, the attributes that must be set, master and id references.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:rx="http://www.ixrivia.com/XSL/Extensions">

  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="strictness" select="1"/>

  <xsl:variable name="FO" select="'http://www.w3.org/1999/XSL/Format'"/>
  <xsl:variable name="RX" select="'http://www.ixrivia.com/XSL/Extensions'"/>

  <!-- Names are listed between spaces, so that contains() matches whole names only. -->
  <xsl:variable name="block-level"
      select="' block block-container table-and-caption table list-block flow-section '"/>
  <xsl:variable name="inline-level"
      select="' bidi-override character external-graphic instream-foreign-object inline inline-container leader page-number page-number-citation page-number-citation-last basic-link multi-toggle page-index index-page-citation-list '"/>
  <!-- Allowed wherever block-level or inline-level content is. -->
  <xsl:variable name="neutral"
      select="' wrapper retrieve-marker multi-switch multi-properties float footnote marker pinpoint begin-index-range end-index-range index-range-begin index-range-end change-bar-begin change-bar-end ruler index-item '"/>
  <!-- Formatting objects that take block-level content, and those that take inline-level content too. -->
  <xsl:variable name="block-containers"
      select="' flow static-content block-container table-and-caption table-cell list-item-label list-item-body footnote-body float table-caption flow-section '"/>
  <xsl:variable name="mixed-containers"
      select="' block inline bidi-override basic-link wrapper marker multi-case '"/>
  <!-- Formatting objects that take inline-level content and text only. -->
  <xsl:variable name="inline-containers" select="' title leader bookmark-label bookmark-title footnote '"/>
  <!-- Parents of the other formatting objects. -->
  <xsl:variable name="parents" select="concat(
      ' root: ',
      ' layout-master-set:root declarations:root page-sequence:root outline:root meta-info:root',
      ' color-profile:declarations',
      ' simple-page-master:layout-master-set page-sequence-master:layout-master-set',
      ' region-body:simple-page-master region-before:simple-page-master region-after:simple-page-master',
      ' region-start:simple-page-master region-end:simple-page-master',
      ' single-page-master-reference:page-sequence-master repeatable-page-master-reference:page-sequence-master',
      ' repeatable-page-master-alternatives:page-sequence-master',
      ' conditional-page-master-reference:repeatable-page-master-alternatives',
      ' flow:page-sequence static-content:page-sequence title:page-sequence',
      ' table-column:table table-header:table table-footer:table table-body:table',
      ' table-row:table-header table-row:table-footer table-row:table-body',
      ' table-cell:table-row table-cell:table-header table-cell:table-footer table-cell:table-body',
      ' table-caption:table-and-caption list-item:list-block list-item-label:list-item list-item-body:list-item',
      ' footnote-body:footnote initial-property-set:block multi-case:multi-switch multi-property-set:multi-properties',
      ' bookmark:outline bookmark:bookmark bookmark-label:bookmark meta-field:meta-info index-item:page-index',
      ' bookmark-tree:root bookmark:bookmark-tree bookmark-title:bookmark index-key-reference:index-page-citation-list ')"/>
  <!-- Formatting objects that must be empty. -->
  <xsl:variable name="empty"
      select="' color-profile region-body region-before region-after region-start region-end single-page-master-reference repeatable-page-master-reference conditional-page-master-reference table-column character external-graphic page-number page-number-citation page-number-citation-last initial-property-set retrieve-marker multi-property-set meta-field pinpoint begin-index-range end-index-range index-range-begin index-range-end index-key-reference change-bar-begin change-bar-end ruler '"/>
  <!-- Required attributes, as element:attribute. -->
  <xsl:variable name="required" select="concat(
      ' simple-page-master:master-name page-sequence-master:master-name page-sequence:master-reference',
      ' single-page-master-reference:master-reference repeatable-page-master-reference:master-reference',
      ' conditional-page-master-reference:master-reference flow:flow-name static-content:flow-name',
      ' marker:marker-class-name retrieve-marker:retrieve-class-name page-number-citation:ref-id',
      ' page-number-citation-last:ref-id external-graphic:src character:character meta-field:name',
      ' begin-index-range:id end-index-range:ref-id index-range-begin:id index-range-end:ref-id change-bar-begin:change-bar-class',
      ' change-bar-end:change-bar-class ')"/>
  <!-- Required children, as element:child. -->
  <xsl:variable name="required-children" select="concat(
      ' root:layout-master-set root:page-sequence page-sequence:flow simple-page-master:region-body',
      ' table:table-body list-item:list-item-label list-item:list-item-body footnote:footnote-body',
      ' table-and-caption:table bookmark-tree:bookmark ')"/>

  <xsl:key name="id" match="*[@id]" use="@id"/>
  <xsl:key name="master" match="fo:layout-master-set/*" use="@master-name"/>

  <xsl:template match="/">
    <xsl:if test="not(fo:root)">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="concat('The document element is ', name(*), ', not fo:root')"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <!-- Formatting objects and extension elements. -->
  <xsl:template match="fo:* | rx:*">
    <xsl:variable name="me" select="concat(' ', local-name(), ' ')"/>
    <xsl:variable name="parent" select="concat(' ', local-name(..), ' ')"/>
    <xsl:variable name="known" select="contains(concat($block-level, $inline-level, $neutral, $block-containers,
        $mixed-containers, $inline-containers, $parents, $empty), concat(' ', local-name(), ':'))
        or contains(concat($block-level, $inline-level, $neutral, $block-containers, $mixed-containers,
        $inline-containers, $empty), $me)"/>
    <xsl:choose>
      <xsl:when test="not($known)">
        <xsl:call-template name="report">
          <xsl:with-param name="error" select="false()"/>
          <xsl:with-param name="text" select="concat('Unknown element ', name(), ' will be skipped')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="check-parent">
          <xsl:with-param name="me" select="$me"/>
          <xsl:with-param name="parent" select="$parent"/>
        </xsl:call-template>
        <xsl:call-template name="check-content">
          <xsl:with-param name="me" select="$me"/>
        </xsl:call-template>
        <xsl:apply-templates select="*"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Elements of other namespaces: only fo:instream-foreign-object holds them. -->
  <xsl:template match="*">
    <xsl:call-template name="report">
      <xsl:with-param name="error" select="false()"/>
      <xsl:with-param name="text" select="concat('Element ', name(), ' in namespace ', namespace-uri(), ' will be skipped')"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="fo:instream-foreign-object">
    <xsl:call-template name="check-parent">
      <xsl:with-param name="me" select="' instream-foreign-object '"/>
      <xsl:with-param name="parent" select="concat(' ', local-name(..), ' ')"/>
    </xsl:call-template>
    <xsl:if test="count(*) != 1">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="'fo:instream-foreign-object must hold exactly one element'"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template name="check-parent">
    <xsl:param name="me"/>
    <xsl:param name="parent"/>
    <xsl:variable name="p" select="local-name(..)"/>
    <xsl:variable name="ok">
      <xsl:choose>
        <!-- The document element is checked in the root template. -->
        <xsl:when test="not(../..)">1</xsl:when>
        <xsl:when test="namespace-uri(..) != $FO and namespace-uri(..) != $RX"/>
        <xsl:when test="contains($parents, concat(' ', local-name(), ':'))">
          <xsl:if test="contains($parents, concat(' ', local-name(), ':', $p, ' '))">1</xsl:if>
        </xsl:when>
        <xsl:when test="contains($block-level, $me)">
          <xsl:if test="contains(concat($block-containers, $mixed-containers), $parent)">1</xsl:if>
        </xsl:when>
        <xsl:when test="contains($inline-level, $me)">
          <xsl:if test="contains(concat($mixed-containers, $inline-containers), $parent)">1</xsl:if>
        </xsl:when>
        <xsl:when test="contains(concat($block-containers, $mixed-containers, $inline-containers), $parent)
            or contains($neutral, $parent)">1</xsl:when>
      </xsl:choose>
    </xsl:variable>
    <xsl:if test="$ok != '1'">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="concat(name(), ' is not allowed as a child of ', name(..))"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template name="check-content">
    <xsl:param name="me"/>
    <xsl:variable name="name" select="local-name()"/>
    <xsl:if test="contains($empty, $me) and (* or text()[normalize-space()])">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="concat(name(), ' must be empty')"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:if test="text()[normalize-space()] and not(contains(concat($mixed-containers, $inline-containers), $me))
        and not(contains($empty, $me))">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="concat('Text is not allowed in ', name())"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:for-each select="@*[namespace-uri() = '']">
      <xsl:if test="normalize-space() = ''">
        <xsl:call-template name="report">
          <xsl:with-param name="error" select="false()"/>
          <xsl:with-param name="text" select="concat('Empty value of attribute ', name(), ' on ', name(..))"/>
        </xsl:call-template>
      </xsl:if>
    </xsl:for-each>
    <xsl:call-template name="each">
      <xsl:with-param name="list" select="$required"/>
      <xsl:with-param name="what" select="'attribute'"/>
    </xsl:call-template>
    <xsl:call-template name="each">
      <xsl:with-param name="list" select="$required-children"/>
      <xsl:with-param name="what" select="'child'"/>
    </xsl:call-template>
    <xsl:if test="@id and count(key('id', @id)) &gt; 1">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="concat('The id &quot;', @id, '&quot; is not unique')"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:if test="$name = 'page-sequence' and @master-reference and not(key('master', @master-reference))">
      <xsl:call-template name="report">
        <xsl:with-param name="text" select="concat('No page master is named &quot;', @master-reference, '&quot;')"/>
      </xsl:call-template>
    </xsl:if>
    <xsl:if test="@ref-id and not(key('id', @ref-id))">
      <xsl:call-template name="report">
        <xsl:with-param name="error" select="false()"/>
        <xsl:with-param name="text" select="concat('No element has the id &quot;', @ref-id, '&quot;')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <!-- Checks each element:name pair of the list that is about this element. -->
  <xsl:template name="each">
    <xsl:param name="list"/>
    <xsl:param name="what"/>
    <xsl:variable name="rest" select="substring-after($list, concat(' ', local-name(), ':'))"/>
    <xsl:if test="$rest">
      <xsl:variable name="n" select="substring-before($rest, ' ')"/>
      <xsl:if test="($what = 'attribute' and not(@*[local-name() = $n]))
          or ($what = 'child' and not(*[local-name() = $n]))">
        <xsl:call-template name="report">
          <xsl:with-param name="text" select="concat(name(), ' lacks its required ', $what, ' ', $n)"/>
        </xsl:call-template>
      </xsl:if>
      <xsl:call-template name="each">
        <xsl:with-param name="list" select="concat(' ', $rest)"/>
        <xsl:with-param name="what" select="$what"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <!-- Reports an error, or a warning (error = false) that strictness 0 drops and 2 makes an error. -->
  <xsl:template name="report">
    <xsl:param name="error" select="true()"/>
    <xsl:param name="text"/>
    <xsl:variable name="where">
      <xsl:for-each select="ancestor-or-self::*">
        <xsl:value-of select="concat('/', name(), '[', count(preceding-sibling::*[name() = name(current())]) + 1, ']')"/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$error or $strictness &gt;= 2">
        <xsl:message>[error] <xsl:value-of select="$text"/> (at <xsl:value-of select="$where"/>)</xsl:message>
      </xsl:when>
      <xsl:when test="$strictness &gt;= 1">
        <xsl:message>[warning] <xsl:value-of select="$text"/> (at <xsl:value-of select="$where"/>)</xsl:message>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
