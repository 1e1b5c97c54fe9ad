package com.meldetix.podpisuj.desktopapp.ades.dss;

import com.meldetix.podpisuj.desktopapp.io.BlobType;

import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.cades.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.asic.common.ZipUtils;
import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.AbstractSignatureParameters;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.util.List;
import java.util.Objects;

/**
 * This class performs creation of signatures for given documents.
 */
public class SignatureCreator {
	
	// Use custom zip container handler (mime type aware).
	static {
		// Runs once when the class is loaded, before any signing. It replaces the handler builder
		// on the shared ZipUtils instance, so every later ZIP extraction through ZipUtils in the
		// JVM assigns detected mime types, not only extraction from this class.
		ZipUtils.getInstance().setZipContainerHandlerBuilder(MimeTypeAwareSecureContainerHandler::new);
	}
	
	/**
	 * Fills provided parameters instance with a certificate and certificate chain related
	 * to selected signature private key entry.
	 * 
	 * @param parameters Parameters to fill.
	 * @param keyEntry Selected cryptographic key entry used for signing document.
	 */
	private static void setSigningKey(AbstractSignatureParameters parameters, DSSPrivateKeyEntry keyEntry) {
		// The whole chain of the key entry is passed below, so an empty chain is accepted as
		// is.
		parameters.setSigningCertificate(keyEntry.getCertificate());
		// The whole certificate chain of the key entry, including intermediate certificates.
		parameters.setCertificateChain(keyEntry.getCertificateChain());
		// SHA-256 is used for every signature type. The same value is read back and passed to
		// token.sign, so the digest of the signed data and the token's algorithm always match.
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
	}
	
	/**
	 * Creates a PAdES signature for provided document.
	 * 
	 * @param documentToSign Document to sign.
	 * @param signatureImageParameters Visual signature
	 * @param reason Reason of signature
	 * @param tspSource Used timestamp provider.
	 * @param token Cryptographic token for signing.
	 * @param keyEntry Selected key entry thorough signing will be performed.
	 * @param en319122 if set to true, follows EN 319 122
	 *  
	 * @return Signature created over the source document.
	 */
	public static DSSDocument createPAdES(DSSDocument documentToSign, SignatureImageParameters signatureImageParameters, String reason, 
			TSPSource tspSource, SignatureTokenConnection token, DSSPrivateKeyEntry keyEntry, boolean en319122) {
		// The timestamp source, image parameters and reason may be null. Only these three
		// arguments are required.
		Objects.requireNonNull(documentToSign, "Document to sign must not be null.");
		Objects.requireNonNull(token, "Signature token must not be null.");
		Objects.requireNonNull(keyEntry, "Key entry must not be null.");
		
		// Creates and sets signature parameters that should be used during
		// signing of a document.
		PAdESSignatureParameters parameters = new PAdESSignatureParameters();
		setSigningKey(parameters, keyEntry);
		// Without a timestamp source the signature stays at level B. With one it is raised to
		// level T, which adds a signature timestamp.
		if (tspSource == null) {
			parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
		} else {
			parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_T);
		}
		// The signature is embedded in the PDF itself.
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
		parameters.setEn319122(en319122);
		
		// Space reserved for the signature.
		parameters.setContentSize(16384);
		
		// Image parameters are set only when given; otherwise the library defaults apply.
		if (signatureImageParameters != null) parameters.setImageParameters(signatureImageParameters);
		
		// Sets a reason for signing to the signature if this was assigned.
		if (reason != null) parameters.setReason(reason);
		parameters.setAppName("DocSigner (www.docsigner.example)");
		
		// A plain verifier with no trusted or revocation sources configured here. Creating level B
		// or T signatures does not rely on them.
		CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		PAdESService service = new PAdESService(certificateVerifier);
		
		// Set only when a timestamp source is given, which matches the level chosen above.
		if (tspSource != null) service.setTspSource(tspSource);
		
		// The same parameters instance must be used here and in signDocument. The bytes signed by
		// the token must equal the bytes the service reconstructs when embedding the signature
		// value.
		ToBeSigned dataToSign = service.getDataToSign(documentToSign, parameters);
		// The token signs with the key of the selected entry, using the parameters' digest
		// algorithm.
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyEntry);
		// With a timestamp source set, the timestamp is requested during this call.
		DSSDocument signedDocument = service.signDocument(documentToSign, parameters, signatureValue);
		
		return signedDocument;
	}

	/**
	 * Creates a CAdES signature for provided document.
	 * 
	 * @param documentToSign Document to sign.
	 * @param tspSource Used timestamp provider.
	 * @param token Cryptographic token for signing.
	 * @param keyEntry Selected key entry thorough signing will be performed.
	 * @param en319122 if set to true, follows EN 319 122
	 * 
	 * @return Signature created over the source document.
	 */
	public static DSSDocument createCAdES(DSSDocument documentToSign, TSPSource tspSource, SignatureTokenConnection token,
			DSSPrivateKeyEntry keyEntry, boolean en319122) {
		Objects.requireNonNull(documentToSign, "Document to sign must not be null.");
		Objects.requireNonNull(token, "Signature token must not be null.");
		Objects.requireNonNull(keyEntry, "Key entry must not be null.");
		
		// Creates and sets signature parameters that should be used during
		// signing of a document.
		CAdESSignatureParameters parameters = new CAdESSignatureParameters();
		setSigningKey(parameters, keyEntry);
		if (tspSource == null) {
			parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
		} else {
			parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_T);
		}
		// The enveloping CAdES output contains the signed document content itself.
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
		parameters.setEn319122(en319122);
		
		CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
		CAdESService service = new CAdESService(commonCertificateVerifier);
		
		if (tspSource != null) service.setTspSource(tspSource);
		
		ToBeSigned dataToSign = service.getDataToSign(documentToSign, parameters);
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyEntry);
		DSSDocument signedDocument = service.signDocument(documentToSign, parameters, signatureValue);
		
		return signedDocument;
	}
	
	/**
	 * Creates a XAdES signature for provided document.
	 * 
	 * @param documentToSign Document to sign.
	 * @param tspSource Used timestamp provider.
	 * @param token Cryptographic token for signing.
	 * @param keyEntry Selected key entry thorough signing will be performed.
	 * @param en319132 if set to true, follows EN 319 132
	 * 
	 * @return Signature created over the source document.
	 */
	public static DSSDocument createXAdES(DSSDocument documentToSign, TSPSource tspSource, SignatureTokenConnection token,
			DSSPrivateKeyEntry keyEntry, boolean en319132) {
		Objects.requireNonNull(documentToSign, "Document to sign must not be null.");
		Objects.requireNonNull(token, "Signature token must not be null.");
		Objects.requireNonNull(keyEntry, "Key entry must not be null.");
		
		// Creates and sets signature parameters that should be used during
		// signing of a document.
		XAdESSignatureParameters parameters = new XAdESSignatureParameters();
		setSigningKey(parameters, keyEntry);
		if (tspSource == null) {
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		} else {
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
		}
		// An enveloped XAdES signature is inserted into the document, so the input has to be XML.
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
		parameters.setEn319132(en319132);
		
		CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
		XAdESService service = new XAdESService(commonCertificateVerifier);
		
		if (tspSource != null) service.setTspSource(tspSource);
		
		ToBeSigned dataToSign = service.getDataToSign(documentToSign, parameters);
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyEntry);
		DSSDocument signedDocument = service.signDocument(documentToSign, parameters, signatureValue);
		
		return signedDocument;
	}
	
	/**
	 * Creates an ASiC container with a XAdES signature for provided documents.
	 * 
	 * @param documentsToSign Documents to sign.
	 * @param tspSource Used timestamp provider.
	 * @param token Cryptographic token for signing.
	 * @param keyEntry Selected key entry thorough signing will be performed.
	 * @param en319132 if set to true, follows EN 319 132
	 * 
	 * @return Signature created over the source documents.
	 */
	public static DSSDocument createASiCwithXAdES(List<DSSDocument> documentsToSign, TSPSource tspSource, SignatureTokenConnection token,
			DSSPrivateKeyEntry keyEntry, boolean en319132) {
		Objects.requireNonNull(documentsToSign, "Documents to sign must not be null.");
		// An empty list is rejected before any parameters are built or the token is used.
		if (documentsToSign.isEmpty()) {
			throw new IllegalArgumentException("Documents to sign must not be empty.");
		}
		
		Objects.requireNonNull(token, "Signature token must not be null.");
		Objects.requireNonNull(keyEntry, "Key entry must not be null.");
		// Creates and sets signature parameters that should be used during
		// signing of a document.
		ASiCWithXAdESSignatureParameters parameters = new ASiCWithXAdESSignatureParameters();
		setSigningKey(parameters, keyEntry);
		if (tspSource == null) {
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		} else {
			parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
		}
		// Detached inside the container: the signature refers to the packaged documents rather
		// than enclosing them.
		parameters.setSignaturePackaging(SignaturePackaging.DETACHED);
		// ASiC-S is chosen only for exactly one document whose mime type is the ASiC-S ZIP type.
		// Anything else, such as one PDF or two documents, yields ASiC-E. A first document with no
		// mime type throws NullPointerException here.
		parameters.aSiC().setContainerType(documentsToSign.size() == 1 && 
				documentsToSign.get(0).getMimeType().equals(BlobType.APPLICATION_VND_ETSI_ASIC_S_ZIP)
				? ASiCContainerType.ASiC_S : ASiCContainerType.ASiC_E);
		parameters.setEn319132(en319132);
		
		CertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		ASiCWithXAdESService service = new ASiCWithXAdESService(certificateVerifier);
		
		if (tspSource != null) service.setTspSource(tspSource);
		
		// The list form signs all documents together, so a single signature value covers every
		// packaged document.
		ToBeSigned dataToSign = service.getDataToSign(documentsToSign, parameters);
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyEntry);
		DSSDocument signedDocument = service.signDocument(documentsToSign, parameters, signatureValue);
		
		return signedDocument;
	}
	
	/**
	 * Creates an ASiC container with a CAdES signature for provided documents.
	 * 
	 * @param documentsToSign Documents to sign.
	 * @param tspSource Used timestamp provider.
	 * @param token Cryptographic token for signing.
	 * @param keyEntry Selected key entry thorough signing will be performed.
	 * @param en319122 if set to true, follows EN 319 122
	 * 
	 * @return Signature created over the source documents.
	 */
	public static DSSDocument createASiCwithCAdES(List<DSSDocument> documentsToSign, TSPSource tspSource, SignatureTokenConnection token,
			DSSPrivateKeyEntry keyEntry, boolean en319122) {
		Objects.requireNonNull(documentsToSign, "Documents to sign must not be null.");
		if (documentsToSign.isEmpty()) {
			throw new IllegalArgumentException("Documents to sign must not be empty.");
		}

		Objects.requireNonNull(token, "Signature token must not be null.");
		Objects.requireNonNull(keyEntry, "Key entry must not be null.");
		
		// Creates and sets signature parameters that should be used during
		// signing of a document.
		ASiCWithCAdESSignatureParameters parameters = new ASiCWithCAdESSignatureParameters();
		setSigningKey(parameters, keyEntry);
		if (tspSource == null) {
			parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
		} else {
			parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_T);
		}
		parameters.setSignaturePackaging(SignaturePackaging.DETACHED);
		// Uses the same container rule as the XAdES variant: a single ASiC-S ZIP document gives
		// ASiC-S, and anything else gives ASiC-E.
		parameters.aSiC().setContainerType(documentsToSign.size() == 1 && 
				documentsToSign.get(0).getMimeType().equals(BlobType.APPLICATION_VND_ETSI_ASIC_S_ZIP)
				? ASiCContainerType.ASiC_S : ASiCContainerType.ASiC_E);
		parameters.setEn319122(en319122);
		
		CertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);
		
		if (tspSource != null) service.setTspSource(tspSource);
		
		ToBeSigned dataToSign = service.getDataToSign(documentsToSign, parameters);
		SignatureValue signatureValue = token.sign(dataToSign, parameters.getDigestAlgorithm(), keyEntry);
		DSSDocument signedDocument = service.signDocument(documentsToSign, parameters, signatureValue);
		
		return signedDocument;
	}
}
