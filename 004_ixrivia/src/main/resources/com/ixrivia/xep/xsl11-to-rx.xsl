<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the XSL-FO 1.1 constructs that the formatter knows as extension elements into those
  elements, and copies everything else: bookmarks, the last page number citation, change bars,
  index keys, index ranges and index page citations.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:rx="http://www.ixrivia.com/XSL/Extensions">

  <xsl:template match="@* | node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="fo:bookmark-tree">
    <rx:outline>
      <xsl:apply-templates select="@* | node()"/>
    </rx:outline>
  </xsl:template>

  <xsl:template match="fo:bookmark">
    <rx:bookmark>
      <xsl:apply-templates select="@* | node()"/>
    </rx:bookmark>
  </xsl:template>

  <xsl:template match="fo:bookmark-title">
    <rx:bookmark-label>
      <xsl:apply-templates select="@* | node()"/>
    </rx:bookmark-label>
  </xsl:template>

  <xsl:template match="fo:page-number-citation-last">
    <rx:page-number-citation-last>
      <xsl:apply-templates select="@* | node()"/>
    </rx:page-number-citation-last>
  </xsl:template>

  <xsl:template match="fo:change-bar-begin">
    <rx:change-bar-begin>
      <xsl:apply-templates select="@* | node()"/>
    </rx:change-bar-begin>
  </xsl:template>

  <xsl:template match="fo:change-bar-end">
    <rx:change-bar-end>
      <xsl:apply-templates select="@* | node()"/>
    </rx:change-bar-end>
  </xsl:template>

  <xsl:template match="fo:index-range-begin">
    <rx:begin-index-range>
      <xsl:apply-templates select="@* | node()"/>
    </rx:begin-index-range>
  </xsl:template>

  <xsl:template match="fo:index-range-end">
    <rx:end-index-range>
      <xsl:apply-templates select="@* | node()"/>
    </rx:end-index-range>
  </xsl:template>

  <!-- The index key of any formatting object or index range. -->
  <xsl:template match="@index-key">
    <xsl:attribute name="rx:key">
      <xsl:value-of select="."/>
    </xsl:attribute>
  </xsl:template>

  <!-- A citation list gives the pages of the keys it refers to, as a page index with one item a key. -->
  <xsl:template match="fo:index-page-citation-list">
    <rx:page-index>
      <xsl:apply-templates select="@*"/>
      <xsl:for-each select=".//fo:index-key-reference">
        <rx:index-item ref-key="{@ref-index-key}">
          <xsl:apply-templates select="@*[local-name() != 'ref-index-key']"/>
        </rx:index-item>
      </xsl:for-each>
    </rx:page-index>
  </xsl:template>

</xsl:stylesheet>
