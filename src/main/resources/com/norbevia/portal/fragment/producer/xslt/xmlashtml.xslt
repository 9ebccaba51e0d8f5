<?xml version="1.0" encoding="UTF-8"?>
<!-- A stage's <render> element as HTML text: its content, without the element itself. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/*">
    <xsl:copy-of select="node()"/>
  </xsl:template>
</xsl:stylesheet>
