<?xml version="1.0" encoding="UTF-8"?>
<!-- Page: the <root> document of a fragment, page or error document as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head>
        <title><xsl:value-of select="info/title"/></title>
        <xsl:for-each select="styles/css">
          <link rel="stylesheet" type="{@type}" media="{@media}" href="{@href}"/>
        </xsl:for-each>
        <xsl:for-each select="libraries/library">
          <script type="{@type}" src="{@href}"></script>
        </xsl:for-each>
      </head>
      <body>
        <xsl:apply-templates select="layout"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="layout">
    <table class="layout" width="100%">
      <xsl:for-each select="row">
        <tr>
          <xsl:for-each select="column">
            <td valign="top" width="{@width}"><xsl:apply-templates select="fragment"/></td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- A layout place holds the fragment whose id is its refid. -->
  <xsl:template match="layout//fragment">
    <xsl:apply-templates select="/root/fragment[id = current()/@refid]"/>
  </xsl:template>

  <xsl:template match="/root/fragment">
    <div class="fragment" id="{id}">
      <xsl:if test="info/title != ''"><h2><xsl:value-of select="info/title"/></h2></xsl:if>
      <xsl:value-of select="markup/markupString" disable-output-escaping="yes"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
