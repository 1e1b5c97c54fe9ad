// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import java.util.List;

public class CryptoMaterialDto {
	public final CertificateDto certificate;
	public final List<CertificateDto> certificateChain;

	public CryptoMaterialDto(CertificateDto certificate, List<CertificateDto> certificateChain) {
		this.certificate = certificate;
		this.certificateChain = certificateChain;
	}
}
