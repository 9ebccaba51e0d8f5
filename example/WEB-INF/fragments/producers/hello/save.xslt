<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/root">
    <response>
      <xsl:if test="interactions/param[@name = 'formaction'] = 'save'">
        <customs><param name="color"><xsl:value-of select="interactions/param[@name = 'p_color']"/></param></customs>
      </xsl:if>
    </response>
  </xsl:template>
</xsl:stylesheet>
