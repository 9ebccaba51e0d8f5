<?xml version="1.0" encoding="UTF-8"?>
<!-- The edit form of the target: a field for each custom property of its meta, holding the value sent with the
     request, else the property's default. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/root">
    <form method="post">
      <xsl:for-each select="fragment/meta/customProperties">
        <xsl:variable name="sent" select="/root/interactions/param[@name = current()/@name] | /root/customs/param[@name = current()/@name]"/>
        <label><xsl:value-of select="@name"/>
          <input name="{@name}">
            <xsl:attribute name="value">
              <xsl:choose>
                <xsl:when test="$sent"><xsl:value-of select="$sent"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="default/value"/></xsl:otherwise>
              </xsl:choose>
            </xsl:attribute>
          </input>
        </label>
      </xsl:for-each>
      <input type="submit"/>
    </form>
  </xsl:template>
</xsl:stylesheet>
