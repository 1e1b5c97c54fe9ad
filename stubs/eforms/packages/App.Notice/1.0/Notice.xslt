<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:n="http://schemas.gov.sk/form/App.Notice/1.0" exclude-result-prefixes="n">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/n:Notice">
    <html>
      <head><title>Oznámenie</title></head>
      <body><h1>Oznámenie</h1><p><xsl:value-of select="n:text"/></p></body>
    </html>
  </xsl:template>
</xsl:stylesheet>
