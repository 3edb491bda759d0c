<?xml version="1.0" encoding="UTF-8"?>
<!--
  Moves the footnotes that XSL-FO does not allow where they stand (inside an fo:float, inside the
  body of another footnote, or inside an absolutely positioned fo:block-container) to just after
  that element: the citation stays in place, and the footnote body follows the element as a
  footnote of its own, in document order. Everything else is copied.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <!-- The elements inside which footnotes are not allowed. -->
  <xsl:key name="holder" use="generate-id()"
      match="fo:float | fo:footnote | fo:block-container[@absolute-position = 'absolute' or @absolute-position = 'fixed']"/>

  <xsl:template match="@* | node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- A footnote inside a holder keeps only its citation here. -->
  <xsl:template match="fo:footnote[ancestor::fo:float or ancestor::fo:footnote
      or ancestor::fo:block-container[@absolute-position = 'absolute' or @absolute-position = 'fixed']]">
    <xsl:apply-templates select="fo:inline"/>
  </xsl:template>

  <!-- An outermost holder is followed by the bodies of the footnotes inside it. -->
  <xsl:template match="fo:float | fo:footnote | fo:block-container">
    <xsl:variable name="moved" select=".//fo:footnote"/>
    <xsl:choose>
      <xsl:when test="not(key('holder', generate-id())) or ancestor::*[key('holder', generate-id())]">
        <xsl:copy>
          <xsl:apply-templates select="@* | node()"/>
        </xsl:copy>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy>
          <xsl:apply-templates select="@* | node()"/>
        </xsl:copy>
        <xsl:if test="$moved">
          <xsl:choose>
            <!-- A block-level holder is followed by a block, so that the footnotes stand in text. -->
            <xsl:when test="self::fo:block-container">
              <fo:block>
                <xsl:apply-templates select="$moved" mode="moved"/>
              </fo:block>
            </xsl:when>
            <xsl:otherwise>
              <xsl:apply-templates select="$moved" mode="moved"/>
            </xsl:otherwise>
          </xsl:choose>
        </xsl:if>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- A moved footnote: an empty citation and the body, whose own footnotes were moved too. -->
  <xsl:template match="fo:footnote" mode="moved">
    <fo:footnote>
      <xsl:apply-templates select="@*"/>
      <fo:inline/>
      <xsl:apply-templates select="fo:footnote-body"/>
    </fo:footnote>
  </xsl:template>

</xsl:stylesheet>
