<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format"
                xmlns:ga="http://schemas.gov.sk/form/App.GeneralAgenda/1.9" exclude-result-prefixes="ga">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/ga:GeneralAgenda">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" space-after="6mm">Vseobecna agenda</fo:block>
          <fo:block font-weight="bold">Predmet</fo:block>
          <fo:block space-after="4mm"><xsl:value-of select="ga:subject"/></fo:block>
          <fo:block font-weight="bold">Text</fo:block>
          <fo:block linefeed-treatment="preserve"><xsl:value-of select="ga:text"/></fo:block>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
