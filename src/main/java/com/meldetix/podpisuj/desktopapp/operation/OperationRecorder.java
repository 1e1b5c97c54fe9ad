/*
 * Contract for storing a record of an operation, plus static helpers that turn blobs and X.509
 * certificates into DTOs. Raw bytes are included only when asked for.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.BlobMetadataDto;
import com.meldetix.docusols.rest.api.commons.CertificateDto;
import com.meldetix.docusols.rest.api.commons.OperationDto;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;

import eu.europa.esig.dss.model.x509.X500PrincipalHelper;
import eu.europa.esig.dss.spi.DSSASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.style.BCStyle;

import sun.security.x509.X509CertImpl;

public interface OperationRecorder
{
	void record(OperationDto dto) throws Exception;

	/**
	 * The stream is closed by try-with-resources, and any IOException is rethrown unchecked.
	 */
	private static byte[] getBlobBytes(Blob blob)
	{
		try (InputStream blobStream = blob.openStream())
		{
			return blobStream.readAllBytes();
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Could not get blob bytes to create DTO", ex);
		}
	}

	/**
	 * Metadata becomes null when empty. With includeData the whole blob is read into memory.
	 */
	static BlobDto createBlobDto(Blob blob, boolean includeData)
	{
		return new BlobDto(
				blob.getName(),
				blob.getMimeType().getMimeTypeString(),
				blob.length(),
				!blob.getMetadata().isEmpty() ? new BlobMetadataDto(blob.getMetadata()) : null,
				includeData ? getBlobBytes(blob) : null
		);
	}

	/**
	 * Extracts CN, given name, surname, O, OU, street, locality and country, in the order the DTO
	 * constructor takes them.
	 */
	private static CertificateDto.DistinguishedNameDto createDistinguishedNameDto(X500PrincipalHelper helper)
	{
		return new CertificateDto.DistinguishedNameDto(
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.CN, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.GIVENNAME, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.SURNAME, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.O, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.OU, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.STREET, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.L, helper),
				DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.C, helper)
		);
	}

	/**
	 * Returns the DER encoding, rethrowing encoding failures unchecked.
	 */
	private static byte[] getCertBytes(X509Certificate cert)
	{
		try
		{
			return cert.getEncoded();
		}
		catch (CertificateEncodingException ex)
		{
			throw new RuntimeException("Could not get cert bytes to create DTO", ex);
		}
	}

	/**
	 * Subject and authority key ids are read only from the JDK's X509CertImpl; any other
	 * certificate class yields null for both. The id bytes are hex-encoded in lowercase. Mandate
	 * number and text are filled only when hasMandate is true, with multiple explicit texts joined
	 * by ", ".
	 */
	static CertificateDto createCertificateDto(X509Certificate cert, boolean includeData)
	{
		return new CertificateDto(
				createDistinguishedNameDto(new X500PrincipalHelper(cert.getSubjectX500Principal())),
				createDistinguishedNameDto(new X500PrincipalHelper(cert.getIssuerX500Principal())),
				cert.getNotBefore(),
				cert.getNotAfter(),
				cert.getSerialNumber().toString(),
				cert instanceof X509CertImpl && ((X509CertImpl) cert).getSubjectKeyId() != null ? String.valueOf(Hex.encodeHex(((X509CertImpl) cert).getSubjectKeyId().getIdentifier(), true)) : null,
				cert instanceof X509CertImpl && ((X509CertImpl) cert).getAuthKeyId() != null ? String.valueOf(Hex.encodeHex(((X509CertImpl) cert).getAuthKeyId().getIdentifier(), true)) : null,
				X509Utils.isQualified(cert),
				X509Utils.isOnQscd(cert),
				X509Utils.hasMandate(cert),
				X509Utils.hasMandate(cert) ? X509Utils.getMandateNumber(cert) : null,
				X509Utils.hasMandate(cert) ? String.join(", ", X509Utils.getMandateExplicitText(cert)) : null,
				includeData ? getCertBytes(cert) : null
		);
	}
}
