<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ga="http://schemas.gov.sk/form/App.GeneralAgenda/1.9" exclude-result-prefixes="ga">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/ga:GeneralAgenda">
    <html>
      <head><title>Všeobecná agenda</title></head>
      <body>
        <h1>Všeobecná agenda</h1>
        <p><b>Predmet: </b><xsl:value-of select="ga:subject"/></p>
        <p><b>Text: </b><xsl:value-of select="ga:text"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
