<?xml version="1.0" encoding="UTF-8"?>
<!-- A message file (<component name><section name><string id|name>) as JavaScript: one PFM["<id>"] = "<text>";
     per string of the requested section (all sections without one). A string with a name has the id
     <component>_<section>_<name>; <param name="p"/> becomes {p}, <param index="1"/> becomes {0}. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="section"/>

  <xsl:template match="/">
    <xsl:text>var PFM = window.PFM || {};&#10;</xsl:text>
    <xsl:for-each select="//section[$section = '' or @name = $section]/string">
      <xsl:variable name="text"><xsl:apply-templates mode="text"/></xsl:variable>
      <xsl:text>PFM["</xsl:text>
      <xsl:choose>
        <xsl:when test="@id"><xsl:value-of select="@id"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="concat(ancestor::component/@name, '_', ../@name, '_', @name)"/></xsl:otherwise>
      </xsl:choose>
      <xsl:text>"] = "</xsl:text>
      <xsl:call-template name="escape"><xsl:with-param name="s" select="string($text)"/></xsl:call-template>
      <xsl:text>";&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="param[@name]" mode="text">{<xsl:value-of select="@name"/>}</xsl:template>
  <xsl:template match="param" mode="text">{<xsl:value-of select="@index - 1"/>}</xsl:template>

  <!-- Backslash, double quote and line feed escaped for a JavaScript string. -->
  <xsl:variable name="lf"><xsl:text>&#10;</xsl:text></xsl:variable>
  <xsl:template name="escape">
    <xsl:param name="s"/>
    <xsl:variable name="marked" select="translate($s, concat($lf, '&quot;\'), '&#xE000;&#xE000;&#xE000;')"/>
    <xsl:choose>
      <xsl:when test="contains($marked, '&#xE000;')">
        <xsl:variable name="n" select="string-length(substring-before($marked, '&#xE000;'))"/>
        <xsl:variable name="ch" select="substring($s, $n + 1, 1)"/>
        <xsl:value-of select="substring($s, 1, $n)"/>
        <xsl:choose>
          <xsl:when test="$ch = $lf">\n</xsl:when>
          <xsl:otherwise>\<xsl:value-of select="$ch"/></xsl:otherwise>
        </xsl:choose>
        <xsl:call-template name="escape"><xsl:with-param name="s" select="substring($s, $n + 2)"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
