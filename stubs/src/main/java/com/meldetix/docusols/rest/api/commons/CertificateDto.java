// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import java.util.Date;

public class CertificateDto {
	public final DistinguishedNameDto subject;
	public final DistinguishedNameDto issuer;
	public final Date notBefore;
	public final Date notAfter;
	public final String serialNumber;
	public final String subjectKeyIdentifier;
	public final String authorityKeyIdentifier;
	public final boolean qualified;
	public final boolean qscd;
	public final boolean mandate;
	public final String mandateNumber;
	public final String mandateExplicitText;
	public final byte[] data;

	public CertificateDto(DistinguishedNameDto subject, DistinguishedNameDto issuer, Date notBefore, Date notAfter, String serialNumber,
			String subjectKeyIdentifier, String authorityKeyIdentifier, boolean qualified, boolean qscd, boolean mandate,
			String mandateNumber, String mandateExplicitText, byte[] data) {
		this.subject = subject;
		this.issuer = issuer;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
		this.serialNumber = serialNumber;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
		this.authorityKeyIdentifier = authorityKeyIdentifier;
		this.qualified = qualified;
		this.qscd = qscd;
		this.mandate = mandate;
		this.mandateNumber = mandateNumber;
		this.mandateExplicitText = mandateExplicitText;
		this.data = data;
	}

	public static class DistinguishedNameDto {
		public final String commonName;
		public final String givenName;
		public final String surname;
		public final String organization;
		public final String organizationalUnit;
		public final String street;
		public final String locality;
		public final String country;

		public DistinguishedNameDto(String commonName, String givenName, String surname, String organization, String organizationalUnit,
				String street, String locality, String country) {
			this.commonName = commonName;
			this.givenName = givenName;
			this.surname = surname;
			this.organization = organization;
			this.organizationalUnit = organizationalUnit;
			this.street = street;
			this.locality = locality;
			this.country = country;
		}
	}
}
