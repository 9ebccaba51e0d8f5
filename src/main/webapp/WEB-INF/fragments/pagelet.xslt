<?xml version="1.0" encoding="UTF-8"?>
<!-- Pagelet: a page's layout and fragments as HTML, for the markup of the page as one fragment. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="page.xslt"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <xsl:apply-templates select="layout"/>
  </xsl:template>
</xsl:stylesheet>
