<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/root">
    <p>Hello in <xsl:value-of select="customs/param[@name = 'color']"/></p>
  </xsl:template>
</xsl:stylesheet>
