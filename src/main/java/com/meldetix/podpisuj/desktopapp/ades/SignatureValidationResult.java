package com.meldetix.podpisuj.desktopapp.ades;

import com.meldetix.podpisuj.desktopapp.io.Blob;

import eu.europa.esig.dss.diagnostic.jaxb.XmlPolicy;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustServiceProvider;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * This interface describes unified entry of the validation result supported by the 
 * application. There can be multiple signatures within the same document. The signature
 * identifiers are simple strings and can depend on the document format used (e.g. PDF,
 * XML, ZIP).
 * 
 * The provided information is grouped into four levels:
 * 
 * 	1) Instance level of validation
 *  -------------------------------
 *  \_ Aggregated information about the validation process.
 *  
 *  a. Basic information.
 *  b. Whether the given instance is qualified.
 * 
 *  2) Signatures and timestamps
 *  ----------------------------
 *  a. Signature identifiers and their count.
 *  b. Timestamp identifiers.
 *  c. The signer's certificate identifiers.
 *  
 *  3) Details about individual signatures and timestamps
 *  -----------------------------------------------------
 *  a. Signature state indication.
 *  b. Signature state sub-indication.
 *  c. Validation errors and warnings.
 *  d. Qualification.
 *  e. Timings.
 *  f. Signing certificate.
 *  g. Signature and timestamp object.
 *  
 *  4) Original document and reports
 *  --------------------------------
 *  a. Object to be validated.
 *  b. Validation reports.
 */
public interface SignatureValidationResult {
	
	/**
	 * Scope names and descriptions shared by implementations. As interface fields they are
	 * implicitly public, static and final.
	 */
	static final String SCOPE_NAME_FULL_PDF = "Full PDF";
	static final String SCOPE_NAME_PARTIAL_PDF = "Partial PDF";
	static final String SCOPE_DESCRIPTION_FULL_DOCUMENT = "Full document";
	static final String SCOPE_DESCRIPTION_THE_FULL_XML_WITH_TRANSFORMATIONS = "The full XML file with transformations.";
	
	/**
	 * Returns whether the underlying validation instance is qualified.
	 * 
	 * @return True if the validation of the document is qualified. Otherwise, returns false.
	 */
	boolean isQualified();
	
	/**
	 * The underlying input document object being subject to validation.
	 * 
	 * @return An input document subjected to validation.
	 */
	Blob getInput();
	
	/**
	 * Returns the time of validation (the validation moment).
	 * 
	 * @return Returns {@link Date} specifying the point in time of the validation process.
	 */
	Date getValidationTime();
	
	/**
	 * Returns a total number of signatures within the validated document.
	 * 
	 * @return Total number of signatures in the document.
	 */
	int getSignaturesCount();
	
	/**
	 * Returns the total number of failed signatures.
	 * 
	 * @return Total number of failed signatures.
	 */
	int getNumberOfFailedSignatures();
	
	/**
	 * Returns the total number of indeterminate signatures.
	 * 
	 * @return Total number of indeterminate signatures.
	 */
	int getNumberOfIndeterminateSignatures();
	
	/**
	 * Returns the total number of passed signatures.
	 * 
	 * @return Total number of passed signatures
	 */
	int getNumberOfPassedSignatures();
	
	/**
	 * Returns the total number of qualified signatures.
	 * 
	 * @return The total number of qualified signatures.
	 */
	int getNumberOfQualifiedSignatures();

	/**
	 * Returns a list of signature identifiers of the validated document. The identifiers 
	 * distinguish one signature from another one and are used to look up details of 
	 * individual signatures.
	 * 
	 * @return Returns a list of strings representing identifiers of the document signatures.
	 */
	List<String> getSignatureIds();
	
	/**
	 * Returns an array of the underlying signature raw representation based on the standard
	 * type. 
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Given signature representation associated with the given signature.
	 */
	byte[] getSignatureObject(String signatureId);
	
	/**
	 * Returns a byte array of a raw signature value.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Byte array representing signature value.
	 */
	byte[] getSignatureValue(String signatureId);
	
	/**
	 * Returns the signature form based on the signature type used, e.g. <b>PAdES</b>,
	 * <b>CAdES</b> or <b>XAdES</b>.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns signature form of the given signature with given id based on the type.
	 */
	SignatureForm getSignatureForm(String signatureId);
	
	/**
	 * Returns the signature level based on the signature itself.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns a signature level of the given signature object.
	 */
	SignatureLevel getSignatureLevel(String signatureId);
	
	
	/**
	 * Returns whether the given signature meets the requirements of the baseline profile.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns true if the given signature form is a baseline. Otherwise, returns false.
	 */
	boolean isSignatureBaseline(String signatureId);
	
	
	/**
	 * Returns whether the given signature is a seal.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns true if the given signature represents a signature seal. Otherwise, returns false.
	 */
	boolean isSignatureSeal(String signatureId);
	
	/**
	 * Returns signature indication (main status) based on the validation process outcome.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns the status of the signature based on the given signature validation.
	 */
	Indication getSignatureIndication(String signatureId);
	
	/**
	 * Returns signature sub-indication that specifies the main status in more detail.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns sub-indication of the indication concerning the validation 
	 * of a signatureId.
	 */
	SubIndication getSignatureSubIndication(String signatureId);

	
	/**
	 * Returns a list of errors from validation of a given signature with certain 
	 * id. One validation can result in more than one error.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns a list of strings that represents errors of the validation.
	 */
	List<String> getValidationErrors(String signatureId);
	
	/**
	 * Returns a list of warnings from validation of a given signature with certain 
	 * id. One validation can result in more than one warning.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns a list of strings that represents warnings of the validation.
	 */
	List<String> getValidationWarnings(String signatureId);
	
	/**
	 * Returns the qualification of the signature.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns the qualification of the signature with given id.
	 */
	SignatureQualification getSignatureQualification(String signatureId);
	
	
	/**
	 * Returns the signing time claimed by the signature.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Signing time of the signature with given id.
	 */
	Date getSigningTime(String signatureId);
	
	/**
	 * Returns the best found time of the signature. The best found time can be derived,
	 * e.g. from a timestamp, if available, or signing time.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns the best found time of the signature with given id.
	 */
	Date getBestSignatureTime(String signatureId);
	
	
	/**
	 * Returns the policy for a given signature with given id.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns an optional {@link XmlPolicy} describing the policy of the signature.
	 */
	Optional<XmlPolicy> getSignaturePolicy(String signatureId);
	
	/**
	 * Returns a list of signature scopes for a given signature with a specific id. Each signature 
	 * scope defines what was signed by the signature, e.g. a full document or a signed part.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns the scopes of the signature.
	 */	
	List<XmlSignatureScope> getSignatureScopes(String signatureId);

	/**
	 * Returns signature location from underlying signature.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Information about a signature location.
	 */
	String getSignatureLocation(String signatureId);
	
	
	/**
	 * Returns revision of the document covered by the given signature with given id. 
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Revision related to the signature.
	 */
	SignatureRevision getSignatureRevision(String signatureId);
	
	/**
	 * Returns a list of identifiers of a certificate chain related to a given signature with 
	 * a given id.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Identifiers of the certificates in the chain.
	 */
	List<String> getSignatureCertificateChainIds(String signatureId);
	
	/**
	 * Returns the identifier of the signing certificate of the given signature.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Returns a string identifying a certificate to be used to look up 
	 * further details.
	 */
	String getSigningCertificateId(String signatureId);

	/**
	 * Returns a list of trust service providers associated with the signing certificate 
	 * of the given signature.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Trust service providers of the signing certificate.
	 */
	List<XmlTrustServiceProvider> getSigningCertificateTrustServiceProviders(String signatureId);

	/**
	 * Returns true if the signing certificate of the given signature is qualified.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return True if the signing certificate is qualified. Otherwise, returns false.
	 */
	boolean isSigningCertificateQualified(String signatureId);
	
	/**
	 * Returns the certificate used for the given signature.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Certificate used for the signature.
	 */
	X509Certificate getUsedCertificate(String signatureId);
	
	
	/**
	 * Returns a list of timestamp identifiers related to a given signature with a given 
	 * signature identifier.
	 * 
	 * @param signatureId Identifier of a signature to be examined.
	 * @return Identifiers of the timestamps of the signature.
	 */
	List<String> getTimestampIds(String signatureId);
	
	/**
	 * Returns indication of a given timestamp with given timestamp identifier.
	 * 
	 * @param timestampId Identifier of a timestamp to be examined.
	 * @return Indication of the timestamp.
	 */
	Indication getTimestampIndication(String timestampId);
	
	/**
	 * Returns subindication related to the timestamp indication.
	 * 
	 * @param timestampId Identifier of a timestamp to be examined.
	 * @return Sub-indication of the timestamp.
	 */
	SubIndication getTimestampSubIndication(String timestampId);
	
	/**
	 * Returns time of production of the timestamp.
	 * 
	 * @param timestampId Identifier of a timestamp to be examined.
	 * @return Production time of the timestamp.
	 */
	Date getTimestampProductionTime(String timestampId);
	
	/**
	 * Returns the {@link X509Certificate} of the timestamp.
	 * 
	 * @param timestampId Identifier of a timestamp to be examined.
	 * @return Certificate of the timestamp.
	 */
	X509Certificate getTimestampCertificate(String timestampId);
	
	/**
	 * Returns whether the timestamp is qualified. 
	 * 
	 * @param timestampId Identifier of a timestamp to be examined.
	 * @return True if the timestamp is qualified. Otherwise, returns false.
	 */
	boolean isTimestampQualified(String timestampId);
	
	/**
	 * Returns whether the timestamp is an archive timestamp.
	 *  
	 *  @param timestampId Identifier of a timestamp to be examined.
	 *  @return True if the timestamp is an archive timestamp. Otherwise, returns false.
	 */
	boolean isTimestampArchive(String timestampId);
	
	/**
	 * Returns a list of validation reports.
	 * 
	 * @return List of reports.
	 */
	List<Blob> getReports();

	/**
	 * Method returns document signature identifier, a Base64 encoded message imprint
	 * of the SHA-512 digest of the signature value.
	 * 
	 * @param signatureValue Raw signature byte array.
	 * @return Document signature identifier.
	 * @throws IOException If some problem occurs.
	 */
    public static String getDocumentSignatureIdentifier(byte[] signatureValue) throws IOException {
        // Fails with NullPointerException before the length check, so a null value never reaches
        // the digest.
        Objects.requireNonNull(signatureValue, "Signature value must not be null.");
        
        // Only signature values of 2048, 3072 or 4096 bit keys are accepted.
        if ((signatureValue.length != 256 && signatureValue.length != 384 && signatureValue.length != 512)) {
        	// Any other length is rejected, including an empty array, and the message reports the
        	// actual length. For example, a 255-byte value fails here.
        	throw new IllegalArgumentException("Illegal signature length on input (" + signatureValue.length + ").");
        }
        
        // The SHA-512 digest is always 64 bytes, whichever of the three accepted lengths came in.
        byte[] signatureValueDigestSha512 = DigestUtils.sha512(signatureValue);
        // The explicit DER NULL parameters are part of the encoded bytes. Leaving the parameters
        // absent would change the encoding and therefore every identifier produced.
        AlgorithmIdentifier algorithmIdentifierSha512 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE);
        // The imprint is a sequence of the algorithm identifier followed by the 64-byte digest as
        // an octet string.
        MessageImprint messageImprintDSId = new MessageImprint(algorithmIdentifierSha512, signatureValueDigestSha512);
        // The DER encoding is 83 bytes: a 2-byte sequence header, a 15-byte algorithm identifier
        // and a 66-byte octet string. In standard Base64 this is always 112 characters ending in
        // one '='. The same signature value always yields the same identifier.
        String DSId = Base64.getEncoder().encodeToString(messageImprintDSId.getEncoded());
        return DSId;
    }
    
    /**
     * Method loads a certificate from given encoded value.
     * 
     * @param encodedCertificate Encoded certificate.
     * @return Certificate.
     * @throws RuntimeException If the certificate cannot be read.
     */
    public static X509Certificate loadCertificate(byte[] encodedCertificate) {
        // Null input fails here with NullPointerException rather than inside the certificate
        // factory.
        Objects.requireNonNull(encodedCertificate, "Encoded certificate value must not be null.");
        
        // Declared outside the try block so it can be returned after the stream is closed.
        X509Certificate cert;
        
        // Try-with-resources closes the stream. IOException is caught because close() declares it,
        // even though a byte array stream does not fail on close.
        try (InputStream inputStream = new ByteArrayInputStream(encodedCertificate)) {
	        // A new factory is created on each call. The "X.509" type is one every Java platform
	        // must provide.
	        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	        // Reads only the first certificate in the input, in DER or Base64 form with BEGIN and
	        // END lines. Any bytes after it are ignored. The cast holds because an X.509 factory
	        // returns X509Certificate.
	        cert = (X509Certificate) certFactory.generateCertificate(inputStream);
        } catch (IOException | CertificateException ex) {
        	// Empty or malformed input ends here. The checked exception is wrapped unchanged as
        	// the cause of an unchecked one.
        	throw new RuntimeException(ex);
        }

        return cert;
    }
}
