<?xml version="1.0" encoding="UTF-8"?>
<!-- Pass two of Dita2HTML: an HTML page that lists each element of the sorted document, in
     document order and indented by depth, with all its attributes and their values. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>

  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="name(*)"/></title></head>
      <body>
        <h1><xsl:value-of select="name(*)"/></h1>
        <ul><xsl:apply-templates select="*"/></ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:if test="@*">
        <table border="1">
          <xsl:for-each select="@*">
            <tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:if test="*">
        <ul><xsl:apply-templates select="*"/></ul>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
