<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format"
	xmlns:ac="http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4" exclude-result-prefixes="ac">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="/ac:AuthorizationClause">
		<fo:root font-family="Arial, DejaVu Sans, sans-serif" font-size="10pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4" language="sk">
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="14pt" font-weight="bold" space-after="6mm">Doložka o autorizácii</fo:block>
					<xsl:call-template name="section">
						<xsl:with-param name="title">Autorizovaný elektronický dokument</xsl:with-param>
						<xsl:with-param name="rows">
							<xsl:call-template name="row"><xsl:with-param name="label">Názov</xsl:with-param><xsl:with-param name="value" select="ac:EDocMetadata/ac:Subject"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">Identifikátor</xsl:with-param><xsl:with-param name="value" select="ac:EDocMetadata/ac:Identifier"/></xsl:call-template>
						</xsl:with-param>
					</xsl:call-template>
					<xsl:for-each select="ac:EDocAuthorizationInfo | ac:EDocAttachmentAuthorizationInfo">
						<xsl:call-template name="section">
							<xsl:with-param name="title">Autorizácia</xsl:with-param>
							<xsl:with-param name="rows">
								<xsl:for-each select="ac:AuthorizingPersonInfo/*">
									<xsl:call-template name="row"><xsl:with-param name="label">Autorizoval</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizedBy"/></xsl:call-template>
									<xsl:for-each select="ac:Identifier"><xsl:call-template name="row"><xsl:with-param name="label">Identifikátor</xsl:with-param><xsl:with-param name="value" select="."/></xsl:call-template></xsl:for-each>
									<xsl:for-each select="ac:Mandate/ac:Authorization"><xsl:call-template name="row"><xsl:with-param name="label">Mandát</xsl:with-param><xsl:with-param name="value" select="."/></xsl:call-template></xsl:for-each>
									<xsl:for-each select="ac:Mandate/ac:RepresentedPersonData[*]">
										<xsl:call-template name="row"><xsl:with-param name="label">Zastúpená osoba</xsl:with-param><xsl:with-param name="value" select="concat(ac:RepresentedPersonName, ' ', ac:RepresentedPersonIdentifier)"/></xsl:call-template>
									</xsl:for-each>
								</xsl:for-each>
								<xsl:call-template name="row"><xsl:with-param name="label">Spôsob autorizácie</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizationMethod"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="label">Čas autorizácie</xsl:with-param><xsl:with-param name="value" select="ac:AuthorizationTime"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="label">Čas pečate</xsl:with-param><xsl:with-param name="value" select="ac:SealTime"/></xsl:call-template>
								<xsl:for-each select="ac:AuthorizedSheetLabels/ac:AuthorizedSheetLabel"><xsl:call-template name="row"><xsl:with-param name="label">Autorizované listy</xsl:with-param><xsl:with-param name="value" select="."/></xsl:call-template></xsl:for-each>
							</xsl:with-param>
						</xsl:call-template>
					</xsl:for-each>
					<xsl:for-each select="ac:AuthorizationClauseResultInfo/*">
						<xsl:call-template name="section">
							<xsl:with-param name="title">Doložku vyhotovil</xsl:with-param>
							<xsl:with-param name="rows">
								<xsl:call-template name="row"><xsl:with-param name="label">Meno a priezvisko</xsl:with-param><xsl:with-param name="value" select="ac:CreatedBy"/></xsl:call-template>
								<xsl:for-each select="ac:Position"><xsl:call-template name="row"><xsl:with-param name="label">Funkcia</xsl:with-param><xsl:with-param name="value" select="."/></xsl:call-template></xsl:for-each>
								<xsl:for-each select="ac:PublicAuthorityPersonData">
									<xsl:call-template name="row"><xsl:with-param name="label">Orgán verejnej moci</xsl:with-param><xsl:with-param name="value" select="ac:FormattedName"/></xsl:call-template>
									<xsl:call-template name="row"><xsl:with-param name="label">IČO</xsl:with-param><xsl:with-param name="value" select="ac:ID/ac:IdentifierValue"/></xsl:call-template>
								</xsl:for-each>
								<xsl:call-template name="row"><xsl:with-param name="label">Dátum vyhotovenia</xsl:with-param><xsl:with-param name="value" select="ac:Created"/></xsl:call-template>
							</xsl:with-param>
						</xsl:call-template>
					</xsl:for-each>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template name="section">
		<xsl:param name="title"/>
		<xsl:param name="rows"/>
		<fo:block font-weight="bold" space-before="4mm" space-after="2mm"><xsl:value-of select="$title"/></fo:block>
		<fo:table table-layout="fixed" width="100%" border="0.5pt solid #808080">
			<fo:table-column column-width="60mm"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-body>
				<xsl:copy-of select="$rows"/>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template name="row">
		<xsl:param name="label"/>
		<xsl:param name="value"/>
		<fo:table-row>
			<fo:table-cell border="0.5pt solid #808080" padding="1mm"><fo:block><xsl:value-of select="$label"/></fo:block></fo:table-cell>
			<fo:table-cell border="0.5pt solid #808080" padding="1mm"><fo:block><xsl:value-of select="$value"/></fo:block></fo:table-cell>
		</fo:table-row>
	</xsl:template>
</xsl:stylesheet>
