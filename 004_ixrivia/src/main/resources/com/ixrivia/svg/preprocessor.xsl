<?xml version="1.0" encoding="UTF-8"?>
<!--
  Prepares an SVG document for com.ixrivia.svg.Parser, which draws what it meets in one pass:
  each 'use' becomes a group holding a copy of the element it references (a referenced 'symbol'
  becomes a nested 'svg'), 'defs' keeps only what is looked up by id while drawing (clip paths,
  markers, style), and a 'switch' keeps its first child that needs no extension.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:svg="http://www.w3.org/2000/svg"
    xmlns:xlink="http://www.w3.org/1999/xlink">

  <xsl:key name="id" match="*[@id]" use="@id"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <!-- a referenced element is copied even where it stands in 'defs' -->
  <xsl:template match="*" mode="use">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="svg:defs/*[not(self::svg:clipPath or self::svg:marker or self::svg:style)]"/>

  <xsl:template match="svg:switch">
    <svg:g>
      <xsl:apply-templates select="@*[not(local-name()='requiredFeatures' or local-name()='requiredExtensions' or local-name()='systemLanguage')]"/>
      <xsl:apply-templates select="*[not(@requiredExtensions)][1]"/>
    </svg:g>
  </xsl:template>

  <xsl:template match="svg:use">
    <xsl:variable name="ref" select="key('id', substring-after(@xlink:href, '#'))[1]"/>
    <svg:g>
      <xsl:apply-templates select="@*[not(local-name()='x' or local-name()='y' or local-name()='width'
          or local-name()='height' or local-name()='transform' or namespace-uri()='http://www.w3.org/1999/xlink')]"/>
      <xsl:if test="@transform or @x or @y">
        <xsl:attribute name="transform">
          <xsl:value-of select="concat(@transform, ' translate(', @x, substring('0', 1, not(@x)), ',', @y, substring('0', 1, not(@y)), ')')"/>
        </xsl:attribute>
      </xsl:if>
      <xsl:choose>
        <xsl:when test="$ref/self::svg:symbol or $ref/self::svg:svg">
          <svg:svg width="100%" height="100%">
            <xsl:apply-templates select="$ref/@*[not(local-name()='x' or local-name()='y' or local-name()='id')]"/>
            <xsl:copy-of select="@width|@height"/>
            <xsl:apply-templates select="$ref/node()"/>
          </svg:svg>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="$ref" mode="use"/>
        </xsl:otherwise>
      </xsl:choose>
    </svg:g>
  </xsl:template>
</xsl:stylesheet>
