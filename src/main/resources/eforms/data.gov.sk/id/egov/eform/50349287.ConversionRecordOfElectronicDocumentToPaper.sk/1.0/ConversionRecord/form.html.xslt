<?xml version="1.0" encoding="UTF-8"?>
<!-- Sign presentation: every element as a caption and its text, codelists by item name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <html>
      <head><title>Záznam o zaručenej konverzii elektronického dokumentu do listinnej podoby</title></head>
      <body style="font-family: sans-serif; font-size: 13px">
        <h3>Záznam o zaručenej konverzii elektronického dokumentu do listinnej podoby</h3>
        <xsl:apply-templates select="*/*"/>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="*[*[local-name() = 'Codelist']]" priority="1">
    <div><b><xsl:value-of select="local-name()"/>: </b><xsl:value-of select="*/*[local-name() = 'CodelistItem']/*[local-name() = 'ItemName']"/></div>
  </xsl:template>
  <xsl:template match="*[*]">
    <fieldset><legend><xsl:value-of select="local-name()"/></legend><xsl:apply-templates select="*"/></fieldset>
  </xsl:template>
  <xsl:template match="*">
    <div><b><xsl:value-of select="local-name()"/>: </b><xsl:value-of select="."/></div>
  </xsl:template>
</xsl:stylesheet>
