<?xml version="1.0" encoding="UTF-8"?>
<!-- CSS from /styles/<name>.xml:
       <styles><rule selector="a"><property name="color" skin="linkColor">blue</property></rule></styles>
     A property with a skin attribute takes <value name="..."> of the skin file (<skin><value name="linkColor">red</value></skin>)
     when one is given and has it; with comments=true a rule's comment attribute is written before it. Rules of the overrides file (same format) follow the base rules. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="skinfile" select="/.."/>
  <xsl:param name="overrides_path" select="/.."/>
  <xsl:param name="comments" select="'false'"/>
  <xsl:param name="compact" select="'false'"/>

  <xsl:variable name="skin" select="document($skinfile)/skin"/>

  <xsl:template match="/styles">
    <xsl:apply-templates select="rule"/>
    <xsl:apply-templates select="document($overrides_path)/styles/rule"/>
  </xsl:template>

  <xsl:template match="rule">
    <xsl:variable name="nl"><xsl:if test="$compact != 'true'"><xsl:text>&#10;</xsl:text></xsl:if></xsl:variable>
    <xsl:if test="$comments = 'true' and @comment"><xsl:value-of select="concat('/* ', @comment, ' */', $nl)"/></xsl:if>
    <xsl:value-of select="concat(@selector, '{', $nl)"/>
    <xsl:for-each select="property">
      <xsl:variable name="skinvalue" select="$skin/value[@name = current()/@skin]"/>
      <xsl:value-of select="concat(@name, ':')"/>
      <xsl:choose>
        <xsl:when test="$skinvalue"><xsl:value-of select="$skinvalue"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
      </xsl:choose>
      <xsl:value-of select="concat(';', $nl)"/>
    </xsl:for-each>
    <xsl:value-of select="concat('}', $nl)"/>
  </xsl:template>
</xsl:stylesheet>
