<?xml version="1.0" encoding="UTF-8"?>
<!-- A producer's implementation.xml as the document FragmentProducer reads: everything is copied, and the
     pipeline gets the stage classes (by simple class name), the pipeline params that FragmentProducer and
     the pipeline factory set, those params passed on to every process that does not set them itself, the
     message file as each process's "message", and a process that answers frag-directive=meta-only. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:variable name="params" select="'fragment customs transients interactions controllerParams state params preferences extraInfo busHeader passport requestCookies error '"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="/implementation/pipeline">
    <pipeline>
      <processdef name="XSLTProcess" definition="com.norbevia.portal.fragment.producer.process.XSLTProcess"/>
      <processdef name="XSLTStageProcess" definition="com.norbevia.portal.fragment.producer.process.XSLTStageProcess"/>
      <processdef name="DefaultRenderProcess" definition="com.norbevia.portal.fragment.producer.process.DefaultRenderProcess"/>
      <processdef name="SimpleXMLProcess" definition="com.norbevia.portal.fragment.producer.process.SimpleXMLProcess"/>
      <processdef name="StaticFragmentReader" definition="com.norbevia.portal.fragment.producer.process.StaticFragmentReader"/>
      <processdef name="FragmentXMLProcess" definition="com.norbevia.portal.fragment.producer.process.FragmentXMLProcess"/>
      <processdef name="XTSProcess" definition="com.norbevia.portal.fragment.producer.process.XTSProcess"/>
      <processdef name="DefaultContextUpgrade" definition="com.norbevia.portal.fragment.producer.process.upgrade.DefaultContextUpgrade"/>
      <processdef name="BackwardCompatibiltySupport" definition="com.norbevia.portal.fragment.producer.process.common.BackwardCompatibiltySupport"/>
      <processdef name="ExpiredPassportCheck" definition="com.norbevia.portal.fragment.producer.process.common.ExpiredPassportCheck"/>
      <processdef name="RequestConfigurationProcess" definition="com.norbevia.portal.fragment.server.pipeline.RequestConfigurationProcess"/>
      <processdef name="RequestMetaProcess" definition="com.norbevia.portal.fragment.server.pipeline.RequestMetaProcess"/>
      <xsl:call-template name="params"/>
      <xsl:choose>
        <xsl:when test="@target"><param name="target" select="'{@target}'"/></xsl:when>
        <xsl:otherwise><param name="target" select="'fragmentXML'"/></xsl:otherwise>
      </xsl:choose>
      <xsl:if test="not(process/output[@label = 'fragmentResponse_metaonly'])">
        <process id="fragmentResponse_metaonly" type="FragmentXMLProcess">
          <param name="fragment" select="$fragment"/>
          <output name="fragmentXML" label="fragmentResponse_metaonly"/>
        </process>
      </xsl:if>
      <xsl:apply-templates/>
    </pipeline>
  </xsl:template>

  <xsl:template match="/implementation/pipeline/process">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:call-template name="params"><xsl:with-param name="select" select="true()"/></xsl:call-template>
      <xsl:if test="/implementation/message/@source and not(param[@name = 'message'])">
        <param name="message" select="'{/implementation/message/@source}'"/>
      </xsl:if>
      <xsl:copy-of select="node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- in the pipeline <param name="x"/>, in a process <param name="x" select="$x"/> unless it has its own x -->
  <xsl:template name="params">
    <xsl:param name="select" select="false()"/>
    <xsl:param name="names" select="$params"/>
    <xsl:variable name="name" select="substring-before($names, ' ')"/>
    <xsl:if test="$name">
      <xsl:choose>
        <xsl:when test="not($select)"><param name="{$name}"/></xsl:when>
        <xsl:when test="not(param[@name = $name])"><param name="{$name}" select="${$name}"/></xsl:when>
      </xsl:choose>
      <xsl:call-template name="params">
        <xsl:with-param name="select" select="$select"/>
        <xsl:with-param name="names" select="substring-after($names, ' ')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
