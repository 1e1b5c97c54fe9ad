<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:ac="http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4" exclude-result-prefixes="ac">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/ac:AuthorizationClause">
		<html>
			<head>
				<title>Doložka o autorizácii</title>
				<style>
					body { font-family: sans-serif; font-size: 10pt; margin: 1em; }
					table { border-collapse: collapse; width: 100%; margin-bottom: 1em; }
					th { text-align: left; background: #e8e8e8; padding: 4px; }
					td { border: 1px solid #c0c0c0; padding: 4px; vertical-align: top; }
					td.colLabel { width: 35%; }
				</style>
			</head>
			<body>
				<h2>Doložka o autorizácii</h2>
				<table>
					<tr><th colspan="2">Autorizovaný elektronický dokument</th></tr>
					<xsl:call-template name="row"><xsl:with-param name="label">Názov</xsl:with-param><xsl:with-param name="value" select="ac:EDocMetadata/ac:Subject"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="label">Identifikátor</xsl:with-param><xsl:with-param name="value" select="ac:EDocMetadata/ac:Identifier"/></xsl:call-template>
				</table>
				<xsl:for-each select="ac:EDocAuthorizationInfo | ac:EDocAttachmentAuthorizationInfo">
					<table>
						<tr><th colspan="2">Autorizácia</th></tr>
						<xsl:for-each select="ac:AuthorizingPersonInfo/ac:Signature">
							<xsl:call-template name="row"><xsl:with-param name="label">Autorizoval</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizedBy"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">Mandát</xsl:with-param><xsl:with-param name="value" select="ac:Mandate/ac:Authorization"/></xsl:call-template>
							<xsl:for-each select="ac:Mandate/ac:RepresentedPersonData[*]">
								<xsl:call-template name="row"><xsl:with-param name="label">Zastúpená osoba</xsl:with-param><xsl:with-param name="value" select="concat(ac:RepresentedPersonName, ' ', ac:RepresentedPersonIdentifier)"/></xsl:call-template>
							</xsl:for-each>
						</xsl:for-each>
						<xsl:for-each select="ac:AuthorizingPersonInfo/ac:Seal">
							<xsl:call-template name="row"><xsl:with-param name="label">Autorizoval</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizedBy"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">Identifikátor</xsl:with-param><xsl:with-param name="value" select="ac:Identifier"/></xsl:call-template>
						</xsl:for-each>
						<xsl:call-template name="row"><xsl:with-param name="label">Spôsob autorizácie</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizationMethod"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="label">Čas autorizácie</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizationTime"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="label">Čas pečate</xsl:with-param><xsl:with-param name="value" select="ac:SealTime"/></xsl:call-template>
						<xsl:for-each select="ac:AuthorizedSheetLabels/ac:AuthorizedSheetLabel">
							<xsl:call-template name="row"><xsl:with-param name="label">Autorizované listy</xsl:with-param><xsl:with-param name="value" select="."/></xsl:call-template>
						</xsl:for-each>
					</table>
				</xsl:for-each>
				<xsl:for-each select="ac:AuthorizationClauseResultInfo/*">
					<table>
						<tr><th colspan="2">Doložku vyhotovil</th></tr>
						<xsl:call-template name="row"><xsl:with-param name="label">Meno a priezvisko</xsl:with-param><xsl:with-param name="value" select="ac:CreatedBy"/></xsl:call-template>
						<xsl:if test="ac:Position">
							<xsl:call-template name="row"><xsl:with-param name="label">Funkcia</xsl:with-param><xsl:with-param name="value" select="ac:Position"/></xsl:call-template>
						</xsl:if>
						<xsl:for-each select="ac:PublicAuthorityPersonData">
							<xsl:call-template name="row"><xsl:with-param name="label">Orgán verejnej moci</xsl:with-param><xsl:with-param name="value" select="ac:FormattedName"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">IČO</xsl:with-param><xsl:with-param name="value" select="ac:ID/ac:IdentifierValue"/></xsl:call-template>
						</xsl:for-each>
						<xsl:call-template name="row"><xsl:with-param name="label">Dátum vyhotovenia</xsl:with-param><xsl:with-param name="value" select="ac:Created"/></xsl:call-template>
					</table>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="row">
		<xsl:param name="label"/>
		<xsl:param name="value"/>
		<tr>
			<td class="colLabel"><xsl:value-of select="$label"/></td>
			<td class="colValue"><xsl:value-of select="$value"/></td>
		</tr>
	</xsl:template>
</xsl:stylesheet>
