/*
 * Validates signed documents through an external validation call and adapts its report to the
 * SignatureValidationService and SignatureValidationResult interfaces. The service keeps the
 * paths, credentials and proxy settings given to its constructor. validate picks a document type
 * string from the kind of blob, runs a SecusignValidateCall and wraps the returned XML and PDF
 * reports in a Result. Result pulls the ValidationReport element out of the XML report, checks it
 * against a bundled XSD and unmarshals it with JAXB. It then answers the per-signature,
 * per-certificate and per-timestamp queries by looking up report entries by UID, so callers should
 * pass IDs obtained from getSignatureIds and getTimestampIds.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602;

import com.meldetix.podpisuj.desktopapp.ades.SignatureRevision;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.CertificateInfo;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.DataObjectReferenceType;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.SignatureInfo;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.TimestampInfo;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.ValidationReport;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.XmlSignedReference;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.XmlTransform;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;

import eu.europa.esig.dss.diagnostic.jaxb.XmlDigestAlgoAndValue;
import eu.europa.esig.dss.diagnostic.jaxb.XmlPolicy;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignerData;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustService;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustServiceProvider;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustedList;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SignatureScopeType;
import eu.europa.esig.dss.enumerations.SubIndication;
import eu.europa.esig.dss.pades.validation.ByteRange;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.validation.process.qualification.trust.ServiceTypeIdentifier;
import eu.europa.esig.dss.validation.process.qualification.trust.TrustServiceStatus;
import eu.europa.esig.dss.xml.utils.DomUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SW602ValidationService implements SignatureValidationService {

	/**
	 * The anonymous Object subclass's enclosing class is SW602ValidationService, so the logger is
	 * named after this class without the class literal being written out.
	 */
	private final static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	private final String javaPath;
	private final String secusignAppPath;
	private final String environment;
	/**
	 * Public constant for callers. getPolicyId returns the policyId passed to the constructor, not
	 * this value.
	 */
	public static final String PODPISUJ_VALIDATION_POLICY_ID = "sk-20220215";
	private final String policyId;
	private final String logDir;
	private final byte[] authCertKeystore;
	private final String authCertKeystorePassword;
	private final String saEmail;
	private final String saPassword;
	private final ProxyConfig proxyConfig;
	/**
	 * Caches the version string. The key is the Long that canBoostrap returned when the version
	 * was fetched, and getVersion reuses the cached value only while that Long stays the same.
	 */
	private Map.Entry<Long,String> version;

	/**
	 * Only environment, the keystore bytes, the keystore password and the user credentials are
	 * null-checked. The Java path, app path, policy, log directory and proxy may be null and are
	 * passed on unchanged to each call object built later.
	 */
	public SW602ValidationService(String javaPath,
								  String secusignAppPath,
								  String environment,
								  String policyId,
								  String logDir,
								  byte[] authCertKeystore,
								  String authCertKeystorePassword,
								  String saEmail,
								  String saPassword,
								  ProxyConfig proxyConfig) {
		Objects.requireNonNull(environment, "Environment must not be null.");
		Objects.requireNonNull(authCertKeystore, "Auth cert keystore must not be null.");
		Objects.requireNonNull(authCertKeystorePassword, "Auth cert keystore password must not be null.");
		Objects.requireNonNull(saEmail, "Username/email must not be null.");
		Objects.requireNonNull(saPassword, "User password must not be null.");
		this.javaPath = javaPath;
		this.secusignAppPath = secusignAppPath;
		this.environment = environment;
		this.policyId = policyId;
		this.logDir = logDir;
		this.authCertKeystore = authCertKeystore;
		this.authCertKeystorePassword = authCertKeystorePassword;
		this.saEmail = saEmail;
		this.saPassword = saPassword;
		this.proxyConfig = proxyConfig;
	}

	/**
	 * Delegates to the full constructor with null paths, policy, log directory and proxy, and with
	 * empty non-null values for the required arguments so its null checks pass.
	 */
	public SW602ValidationService() {
		this(null, null, "", null, null, "".getBytes(StandardCharsets.UTF_8),
				"", "", "", null);
	}

	@Override
	public boolean canBootstrap() {
		// Builds a throwaway anonymous SecusignBaseCall from the stored settings just to probe it.
		// Any non-null result means true, and any exception is swallowed and reported as false
		// rather than propagated.
		try {
			return new SecusignBaseCall(javaPath, secusignAppPath, environment, logDir, proxyConfig) {}
					.canBoostrap() != null;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public String getEnvironment() {
		return environment;
	}

	@Override
	public String getPolicyId() {
		return policyId;
	}

	@Override
	public String getVersion() {
		try {
			// The probe's result is treated as a change marker for the cached version. If it is
			// null, the version is fetched again on every call and never cached.
			Long lastModified = new SecusignBaseCall(javaPath, secusignAppPath, environment, logDir, proxyConfig) {}
					.canBoostrap();
			// Cache hit only when a version was cached before and the probe still returns the same
			// Long it returned then.
			if (version != null && lastModified != null && lastModified.equals(version.getKey())) {
				return version.getValue();
			}
			SecusignGetVersionCall call = new SecusignGetVersionCall(javaPath, secusignAppPath, environment, logDir);
			String currentVersion = call.run();
			// The freshly fetched version is stored only when there is a marker to key it by.
			// Without one, the next call fetches again.
			if (lastModified != null) {
				version = Map.entry(lastModified, currentVersion);
			}
			return currentVersion;
		} catch (Exception ex) {
			// Unchecked exceptions pass through unchanged, and checked ones are wrapped so the
			// method needs no throws clause. validate uses the same pattern.
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean isQualified() {
		return true;
	}

	@Override
	public SignatureValidationResult validate(Blob input, Date validationTime) {
		Objects.requireNonNull(input, "Blob to validate must not be null.");
		// The whole document is read into memory, because the validate call takes a byte array
		// rather than a stream.
		try (InputStream documentStream = input.openStream()) {
			byte[] documentBytes = documentStream.readAllBytes();
			// Maps the blob kind to the document type string the validate call expects, and the
			// order of the checks decides the result. For example, an ASiC-E container holding
			// CAdES signatures gives "ASiC_E_CAdES_Tst". A PKCS#7 signature is recognised only by
			// its MIME type, after the PDF, XML and ASiC checks have all failed.
			String docType = null;
			if (input.isPdf()) {
				docType = "PDF";
			} else if (input.isXml()) {
				docType = "XML";
			} else if (input.isAsics()) {
				if (input.isAsicWithCades()) {
					docType = "ASiC_S_CAdES";
				} else if (input.isAsicWithXades()) {
					docType = "ASiC_S_XAdES";
				}
			} else if (input.isAsice()) {
				if (input.isAsicWithCades()) {
					docType = "ASiC_E_CAdES_Tst";
				} else if (input.isAsicWithXades()) {
					docType = "ASiC_E_XAdES";
				}
			} else if (input.getMimeType().getMimeTypeString().equals("application/pkcs7-signature")) {
				docType = "CMSPKCS7";
			}
			// Reached when no branch matched, including an ASiC-S or ASiC-E container whose blob
			// reports neither CAdES nor XAdES content.
			if (docType == null) {
				logger.warn("Unexpected blob type \"" + input.getMimeType().getMimeTypeString() + "\" on input.");
				throw new UnsupportedOperationException("Document format not recognized/handled");
			}
			// A new call object is built for each validation. The keystore password is converted
			// to UTF-8 bytes because the call takes it in that form.
			SecusignValidateCall call = new SecusignValidateCall(javaPath, secusignAppPath, environment, policyId, logDir,
					authCertKeystore, authCertKeystorePassword.getBytes(StandardCharsets.UTF_8), saEmail, saPassword, proxyConfig);
			// The requested validation time is passed through here. The time the Result later
			// reports is read back from the report itself.
			SecusignValidateCall.Output callOutput = call.run(documentBytes, input.getName(), null, null, docType, validationTime);
			return new Result(input, callOutput.xmlReport, callOutput.pdfReport);
		} catch (Exception ex) {
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Read-only view of one validation run. It holds the input blob, the two raw report blobs and
	 * the unmarshalled ValidationReport, and derives every answer about signatures, certificates
	 * and timestamps from that report on demand.
	 */
	public static class Result implements SignatureValidationResult {

		private final Blob input;
		private final List<Blob> blobReports;
		private final ValidationReport validationReport;

		Result(Blob input, byte[] xmlReport, byte[] pdfReport)
				throws JAXBException, IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
			this.input = input;
			// The stored report blobs are the raw bytes as received. The XML blob is the full
			// document, including the wrapping Signature, not the extracted ValidationReport.
			this.blobReports = List.of(new MemoryBlob(xmlReport, "validation-report.xml"),
					new MemoryBlob(pdfReport, "validation-report.pdf"));
			try (InputStream xmlReportStream = new ByteArrayInputStream(xmlReport)) {
				Document xmlReportDocument = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder().parse(xmlReportStream);
				// The received XML wraps the report in Signature/Object. local-name() matches the
				// elements whatever their namespace or prefix, and the first matching
				// ValidationReport is taken.
				Node sourceNode = (Node)XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='Signature']/*[local-name()='Object']/*[local-name()='ValidationReport']", xmlReportDocument,
						XPathConstants.NODE);
				// The report node is deep-copied into a new document as its root so it can be
				// serialized and schema-checked on its own, without the enclosing signature.
				Document reportDocument = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
				Node importedNode = reportDocument.importNode(sourceNode, true);
				reportDocument.appendChild(importedNode);
				byte[] xmlValidationReport;
				try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
					DomUtils.getSecureTransformerFactory().newTransformer().transform(new DOMSource(reportDocument.getDocumentElement()), new StreamResult(outputStream));
					xmlValidationReport = outputStream.toByteArray();
				}
				// Schema validation runs on the extracted bytes before unmarshalling. A report
				// that does not fit the bundled report.xsd throws SAXException here instead of
				// yielding a partly filled ValidationReport.
				try (
					InputStream reportStream = new ByteArrayInputStream(xmlValidationReport);
					InputStream xsdStream = this.getClass().getResourceAsStream("/ades/sw602/report.xsd")
					) {
					SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
					Source schemaFile = new StreamSource(xsdStream);
					Schema schema = schemaFactory.newSchema(schemaFile);
					Validator validator = schema.newValidator();
					validator.validate(new StreamSource(reportStream));
				}
				// A fresh stream over the same bytes is needed because the validator has already
				// consumed the first one.
				try (InputStream reportStream = new ByteArrayInputStream(xmlValidationReport)) {
					JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
					Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
					// The unmarshaller returns the root wrapped in a JAXBElement, and the
					// ValidationReport is its value.
					validationReport = (ValidationReport)((JAXBElement<?>)jaxbUnmarshaller.unmarshal(reportStream)).getValue();
				}
			}
		}

		@Override
		public boolean isQualified() {
			return true;
		}

		@Override
		public Blob getInput() {
			return input;
		}

		@Override
		public Date getValidationTime() {
			// Comes from the report's validation properties, not from the time passed to validate.
			return validationReport.getValidationProperties().getValidationDate().toGregorianCalendar().getTime();
		}

		@Override
		public int getSignaturesCount() {
			return getSignatureIds().size();
		}

		/**
		 * With the mapping in getSignatureIndication, this counts exactly the signatures whose
		 * status maps to TOTAL_FAILED, which is every status other than "VALID" or
		 * "INDETERMINATE".
		 */
		@Override
		public int getNumberOfFailedSignatures() {
			return (int)getSignatureIds().stream()
					.filter(signatureId -> getSignatureIndication(signatureId) != Indication.TOTAL_PASSED && getSignatureIndication(signatureId) != Indication.INDETERMINATE)
					.count();
		}

		@Override
		public int getNumberOfIndeterminateSignatures() {
			return (int)getSignatureIds().stream()
					.filter(signatureId -> getSignatureIndication(signatureId) == Indication.INDETERMINATE)
					.count();
		}

		@Override
		public int getNumberOfPassedSignatures() {
			return (int)getSignatureIds().stream()
					.filter(signatureId -> getSignatureIndication(signatureId) == Indication.TOTAL_PASSED)
					.count();
		}

		@Override
		public int getNumberOfQualifiedSignatures() {
			// Only fully passed qualified signatures and seals are counted. An
			// INDETERMINATE_QESIG, for example, does not count.
			return (int)getSignatureIds().stream()
					.filter(signatureId -> getSignatureQualification(signatureId) == SignatureQualification.QESIG
							|| getSignatureQualification(signatureId) == SignatureQualification.QESEAL)
					.count();
		}

		@Override
		public List<String> getSignatureIds() {
			List<String> ids = new ArrayList<>();
			for (SignatureInfo signatureInfo : validationReport.getSigInfos().getSigInfo()) {
				// An entry without a UID is normally skipped. It is kept only when the report's
				// validation message is exactly "Signed content not available.", in which case it
				// is given a UID made from its list position; the third entry, for example,
				// becomes "S-2".
				if (signatureInfo.getUid() == null) {
					logger.warn("UID for signature " + validationReport.getSigInfos().getSigInfo().indexOf(signatureInfo) + " " +
							"is missing in report (" + validationReport.getValidationMessage() + ").");
					if (validationReport.getValidationMessage() == null || !validationReport.getValidationMessage().equals("Signed content not available.")) {
						continue;
					}
					// This writes the UID into the unmarshalled report, so later calls and the
					// lookups in getSignatureInfo and getTimestampInfo see the same generated ID.
					signatureInfo.setUid("S-" + validationReport.getSigInfos().getSigInfo().indexOf(signatureInfo));
				}
				if (signatureInfo.getUid().startsWith("S-")) {
					ids.add(signatureInfo.getUid());
				}
			}
			return ids;
		}

		/**
		 * Returns null for an ID not listed by getSignatureIds. Public methods that dereference
		 * its result then throw NullPointerException for unknown IDs.
		 */
		private SignatureInfo getSignatureInfo(String signatureId) {
			if (getSignatureIds().contains(signatureId)) {
				Optional<SignatureInfo> optionalSignatureInfo = validationReport.getSigInfos().getSigInfo().stream()
						.filter(signatureInfo -> signatureId.equals(signatureInfo.getUid()))
						.findFirst();
				return optionalSignatureInfo.orElse(null);
			}
			return null;
		}

		@Override
		public byte[] getSignatureObject(String signatureId) {
			// The report carries each signature as Base64 text, and this returns the decoded raw
			// signature (CMS bytes or XML, depending on the form).
			return Base64.getDecoder().decode(getSignatureInfo(signatureId).getSignatureBase64().getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public byte[] getSignatureValue(String signatureId) {
			SignatureForm signatureForm = getSignatureForm(signatureId);
			byte[] signatureValue;
			// The signature form is derived from the level in getSignatureLevel, so it depends on
			// the report's format string.
			switch (signatureForm) {
				case CAdES:
				case PAdES:
					// CAdES and PAdES objects are parsed as CMS and must contain exactly one
					// signer. The signer-count exception is itself caught by the catch below and
					// rethrown wrapped as a RuntimeException.
					try {
						CMSSignedData cmsSignedData = new CMSSignedData(getSignatureObject(signatureId));
						Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
						if (signers.size() != 1) {
							throw new IllegalArgumentException("Illegal number of signers in CmsSignedData. Expected 1, got " + signers.size() + ".");
						}
						signatureValue = signers.iterator().next().getSignature();
						break;
					} catch (Exception ex) {
						throw new RuntimeException("Could not parse CMSSignedData", ex);
					}
				case XAdES:
					try (InputStream inputStream = new ByteArrayInputStream(getSignatureObject(signatureId))) {
						Document document = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);
						// Reads the text of the SignatureValue child of the root Signature
						// element. All whitespace is removed because the Base64 value may be
						// line-wrapped in XML, and the basic Base64 decoder rejects whitespace.
						String signatureValueBase64 = ((String)XPathFactory.newInstance().newXPath().evaluate(
								"/*[local-name()='Signature']/*[local-name()='SignatureValue']", document,
								XPathConstants.STRING)).replaceAll("\\s","");
						signatureValue = Base64.getDecoder().decode(signatureValueBase64);
					} catch (XPathExpressionException | ParserConfigurationException | IOException | SAXException ex) {
						throw new IllegalArgumentException("Could not parse xml", ex);
					}
					break;
				// Every form other than CAdES, PAdES and XAdES ends here.
				default:
					throw new IllegalArgumentException();
			}
			return signatureValue;
		}

		@Override
		public SignatureForm getSignatureForm(String signatureId) {
			SignatureForm signatureForm = getSignatureLevel(signatureId).getSignatureForm();
			return signatureForm;
		}

		@Override
		public SignatureLevel getSignatureLevel(String signatureId) {
			SignatureInfo signatureInfo = getSignatureInfo(signatureId);
			SignatureLevel signatureLevel;
			try {
				// matches() needs the whole string to fit, so a prefix-only match falls through to
				// the generic CADES_/PADES_/XADES_ branches, which map to the NOT_ETSI levels.
				if (signatureInfo.getFormat().matches("(C|P|X)ADES_(B|T|LT|LTA)_BASELINE")) {
					signatureLevel = SignatureLevel.valueOf(signatureInfo.getFormat().replaceFirst("^(.)ADES_([A-Z]+).*", "$1AdES_BASELINE_$2"));
				} else if (signatureInfo.getFormat().matches("(C|X)ADES_(C|X|XL|A)")) {
					signatureLevel = SignatureLevel.valueOf(signatureInfo.getFormat().replaceFirst("^(.)ADES_([A-Z]+)", "$1AdES_$2"));
				} else if (signatureInfo.getFormat().startsWith("CADES_")) {
					signatureLevel = SignatureLevel.CMS_NOT_ETSI;
				} else if (signatureInfo.getFormat().startsWith("PADES_")) {
					signatureLevel = SignatureLevel.PDF_NOT_ETSI;
				} else if (signatureInfo.getFormat().startsWith("XADES_") || signatureInfo.getFormat().startsWith("XMLDSIG")) {
					signatureLevel = SignatureLevel.XML_NOT_ETSI;
				} else {
					if (signatureInfo.getFormat().equals("PKCS7CMS")) {
						signatureLevel = SignatureLevel.PKCS7_B;
					} else if (signatureInfo.getFormat().equals("PKCS7CMS_WITH_TST")) {
						signatureLevel = SignatureLevel.PKCS7_T;
					} else if (signatureInfo.getFormat().equals("UNKNOWN") && validationReport.getDocType().equals("CMSPKCS7")) {
						signatureLevel = SignatureLevel.CMS_NOT_ETSI;
					} else {
						signatureLevel = SignatureLevel.UNKNOWN;
					}
				}
			} catch (Exception ex) {
				logger.warn("Could not determine baseline signature level for document type " + validationReport.getDocType() + ", format " + signatureInfo.getFormat() + ".");
				signatureLevel = SignatureLevel.UNKNOWN;
			}
			return signatureLevel;
		}

		@Override
		public boolean isSignatureBaseline(String signatureId) {
			// Skips the first character of the level name and checks for "AdES_BASELINE_", so
			// "CAdES_BASELINE_T" and "XAdES_BASELINE_B" are baseline, while "CAdES_XL" and
			// "PKCS7_B" are not.
			return getSignatureLevel(signatureId).name().startsWith("AdES_BASELINE_", 1);
		}

		@Override
		public boolean isSignatureSeal(String signatureId) {
			// True for any qualification whose name contains "SEAL", whether it passed or is
			// indeterminate. NA counts as not a seal.
			return getSignatureQualification(signatureId).name().contains("SEAL");
		}

		@Override
		public Indication getSignatureIndication(String signatureId) {
			SignatureInfo signatureInfo = getSignatureInfo(signatureId);
			Indication indication;
			if ("VALID".equals(signatureInfo.getStatusIndication())) {
				indication = Indication.TOTAL_PASSED;
			} else if ("INDETERMINATE".equals(signatureInfo.getStatusIndication())) {
				indication = Indication.INDETERMINATE;
			} else {
				indication = Indication.TOTAL_FAILED;
			}
			return indication;
		}

		@Override
		public SubIndication getSignatureSubIndication(String signatureId) {
			SignatureInfo signatureInfo = getSignatureInfo(signatureId);
			try {
				// "OK" means no sub-indication. Any other text must be the exact name of a
				// SubIndication constant; otherwise the failure, or a missing value, is logged and
				// null is returned.
				SubIndication subIndication = signatureInfo.getStatusSubindication().equals("OK") ? null : SubIndication.valueOf(signatureInfo.getStatusSubindication());
				return subIndication;
			} catch (Exception ex) {
				logger.warn("Could not map sub indication value: " + signatureInfo.getStatusSubindication());
				return null;
			}
		}

		@Override
		public List<String> getValidationErrors(String signatureId) {
			// The report holds at most one message per signature, so the list has either that
			// message or nothing. A blank message gives an empty list.
			return getSignatureInfo(signatureId).getMessage() != null && !getSignatureInfo(signatureId).getMessage().isBlank() ?
					List.of(getSignatureInfo(signatureId).getMessage()) : new ArrayList<>();
		}

		@Override
		public List<String> getValidationWarnings(String signatureId) {
			return new ArrayList<>();
		}

		@Override
		public SignatureQualification getSignatureQualification(String signatureId) {
			Indication si = getSignatureIndication(signatureId);
			String sq = getSignatureInfo(signatureId).getQualification();
			if (si == Indication.TOTAL_FAILED) {
				if (sq.equals("UNKNOWN")) return SignatureQualification.NA;
				else throw new IllegalStateException("Unexpected qualification " + sq + " for a FAILED signature.");
			} else if (sq.equals("QUALIFIED_SIGNATURE")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.QESIG : SignatureQualification.INDETERMINATE_QESIG;
			} else if (sq.equals("QUALIFIED_SEAL")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.QESEAL : SignatureQualification.INDETERMINATE_QESEAL;
			} else if (sq.equals("ACREDITED_SIGNATURE")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.ADESIG_QC : SignatureQualification.INDETERMINATE_ADESIG_QC;
			} else if (sq.equals("ACREDITED_SEAL")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.ADESEAL_QC : SignatureQualification.INDETERMINATE_ADESEAL_QC;
			} else if (sq.equals("ADVANCED_SIGNATURE")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.ADESIG : SignatureQualification.INDETERMINATE_ADESIG;
			} else if (sq.equals("ADVANCED_SEAL")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.ADESEAL : SignatureQualification.INDETERMINATE_ADESEAL;
			}  else if (sq.equals("TRUSTED_SEAL")) {
				return (si == Indication.TOTAL_PASSED) ? SignatureQualification.ADESEAL : SignatureQualification.INDETERMINATE_ADESEAL;
			} else {
				return SignatureQualification.NA;
			}
		}

		@Override
		public Date getSigningTime(String signatureId) {
			XMLGregorianCalendar signingTime = getSignatureInfo(signatureId).getSigningTime();
			return signingTime != null ? signingTime.toGregorianCalendar().getTime() :  null;
		}

		@Override
		public Date getBestSignatureTime(String signatureId) {
			// Uses the report's decisive moment. Like the signing time, it is null when the report
			// leaves it out.
			XMLGregorianCalendar bestSignatureTime = getSignatureInfo(signatureId).getDecisiveMoment();
			return bestSignatureTime != null ? bestSignatureTime.toGregorianCalendar().getTime() :  null;
		}

		@Override
		public Optional<XmlPolicy> getSignaturePolicy(String signatureId) {
			return null;
		}

		@Override
		public List<XmlSignatureScope> getSignatureScopes(String signatureId) {
			SignatureForm signatureForm = getSignatureForm(signatureId);
			List<XmlSignatureScope> scopes = new ArrayList<>();
			if (signatureForm == SignatureForm.PAdES) {
				SignatureRevision signatureRevision = getSignatureRevision(signatureId);
				XmlSignatureScope scope = new XmlSignatureScope();
				// Full coverage means the sum of the second part's start and getSecondPartEnd
				// equals the document size. For example, 9000 and 500 with a 9500-byte document
				// give FULL, while the same range in a 12000-byte document gives PARTIAL.
				if (signatureRevision.getByteRange().getSecondPartStart() + signatureRevision.getByteRange().getSecondPartEnd() == validationReport.getDocumentSize()) {
					scope.setScope(SignatureScopeType.FULL);
					scope.setName("Full PDF");
				} else {
					scope.setScope(SignatureScopeType.PARTIAL);
					scope.setName("Partial PDF");
				}
				scope.setDescription("The document ByteRange : " + signatureRevision.getByteRange());
				scope.setSignerData(null);
				scope.setTransformations(null);
				scopes.add(scope);
			} else if (signatureForm == SignatureForm.XAdES) {
				// A XAdES signature without a signed-reference list yields no scopes.
				List<XmlSignedReference> xmlSignedReferences = getSignatureInfo(signatureId).getCoverage().getXmlSignedReferences() != null ?
						getSignatureInfo(signatureId).getCoverage().getXmlSignedReferences().getXmlSignedReference() : new ArrayList<>();
				for (XmlSignedReference xmlSignedReference : xmlSignedReferences) {
					if (xmlSignedReference.getUri().isEmpty() || xmlSignedReference.getUri().startsWith("#")) {
						continue; // ignore internal references
					}
					XmlSignatureScope scope = new XmlSignatureScope();
					scope.setScope(SignatureScopeType.FULL);
					// The decoded URI becomes the scope name and is also the key used to find the
					// matching contained blob.
					scope.setName(DSSUtils.decodeURI(xmlSignedReference.getUri()));
					if (xmlSignedReference.getTransforms() != null) {
						for (XmlTransform xmlTransform : xmlSignedReference.getTransforms().getXmlTransform()) {
							scope.getTransformations().add(xmlTransform.getAlgorithm());
						}
					}
					scope.setSignerData(new XmlSignerData());
					scope.getSignerData().setReferencedName(scope.getName());
					scope.getSignerData().setDigestAlgoAndValue(new XmlDigestAlgoAndValue());
					scope.getSignerData().getDigestAlgoAndValue().setDigestMethod(DigestAlgorithm.forXML(xmlSignedReference.getDigAlg()));
					// The reference's digest is stored decoded, but the match check below compares
					// Base64 strings, so both sides must use the same encoding.
					scope.getSignerData().getDigestAlgoAndValue().setDigestValue(Base64.getDecoder().decode(xmlSignedReference.getDigest()));
					Blob referencedBlob = getInput().getContainedBlobs() != null ? getInput().getContainedBlobs().stream()
							.filter(blob -> blob.getName().equals(scope.getName()))
							.findFirst().orElse(null) : null;
					// A digest match is recorded only for untransformed references whose blob was
					// found by name. Otherwise the match flag is left unset, because a digest over
					// transformed content cannot be compared with the raw file.
					if (scope.getTransformations().isEmpty()) {
						scope.setDescription("Full document");
						if (referencedBlob != null) {
							DigestAlgorithm digestAlgorithm = DigestAlgorithm.forXML(xmlSignedReference.getDigAlg());
							String referencedBlobDigest = referencedBlob.getDigest(digestAlgorithm).getBase64Value();
							scope.getSignerData().getDigestAlgoAndValue().setMatch(referencedBlobDigest.equals(xmlSignedReference.getDigest()));
						}
					} else {
						scope.setDescription("The full XML file with transformations.");
					}
					scopes.add(scope);
				}
			} else if (signatureForm == SignatureForm.CAdES) {
				// CAdES inside ASiC with a manifest gets one scope per manifest entry, each with
				// its digest checked against the contained blob of the same name.
				if (getSignatureInfo(signatureId).getCoverage().getAsicManifest() != null) {
					for (DataObjectReferenceType dataObjectReference : getSignatureInfo(signatureId).getCoverage().getAsicManifest().getDataObjectReference()) {
						XmlSignatureScope scope = new XmlSignatureScope();
						scope.setScope(SignatureScopeType.FULL);
						scope.setName(DSSUtils.decodeURI(dataObjectReference.getUri()));
						scope.setDescription("Full document");
						scope.setSignerData(new XmlSignerData());
						scope.getSignerData().setReferencedName(scope.getName());
						scope.getSignerData().setDigestAlgoAndValue(new XmlDigestAlgoAndValue());
						scope.getSignerData().getDigestAlgoAndValue().setDigestMethod(DigestAlgorithm.forXML(dataObjectReference.getDigestMethodAlgorithm()));
						scope.getSignerData().getDigestAlgoAndValue().setDigestValue(Base64.getDecoder().decode(dataObjectReference.getDigestValue()));
						Blob referencedBlob = getInput().getContainedBlobs().stream()
								.filter(blob -> blob.getName().equals(scope.getName()))
								.findFirst().orElse(null);
						if (referencedBlob != null) {
							DigestAlgorithm digestAlgorithm = DigestAlgorithm.forXML(dataObjectReference.getDigestMethodAlgorithm());
							String referencedBlobDigest = referencedBlob.getDigest(digestAlgorithm).getBase64Value();
							scope.getSignerData().getDigestAlgoAndValue().setMatch(referencedBlobDigest.equals(dataObjectReference.getDigestValue()));
						}
						scopes.add(scope);
					}
				} else {
					// Without a manifest, a scope is made only for an ASiC-S container with
					// exactly one contained blob and no report-level validation message. That
					// scope carries no signer data or digest, and every other case yields an empty
					// list.
					if (getInput().isAsics() && getInput().getContainedBlobs().size() == 1 && validationReport.getValidationMessage() == null) {
						XmlSignatureScope scope = new XmlSignatureScope();
						scope.setScope(SignatureScopeType.FULL);
						scope.setName(getInput().getContainedBlobs().get(0).getName());
						scope.setDescription("Full document");
						scopes.add(scope);
					}
				}
			} else {
				throw new IllegalStateException("Unexpected signature form " + signatureForm + " for document type " + validationReport.getDocType() + ".");
			}
			return scopes;
		}

		@Override
		public String getSignatureLocation(String signatureId) {
			// An empty location string is reported as null, the same as a missing one.
			String location = getSignatureInfo(signatureId).getSigLocation() != null && !getSignatureInfo(signatureId).getSigLocation().isEmpty() ?
					getSignatureInfo(signatureId).getSigLocation() : null;
			return location;
		}

		@Override
		public SignatureRevision getSignatureRevision(String signatureId) {
			// Only PAdES signatures have a revision, and every other form gets null.
			// getSignatureScopes depends on this for its PAdES branch.
			if (getSignatureForm(signatureId) == SignatureForm.PAdES) {
				SignatureInfo signatureInfo = getSignatureInfo(signatureId);
				// The report's PDF byte range must hold at least four values. Each is narrowed to
				// int for DSS's ByteRange.
				ByteRange byteRange = new ByteRange(new int[] {
						signatureInfo.getCoverage().getPdfByteRange().getValue().get(0).intValue(),
						signatureInfo.getCoverage().getPdfByteRange().getValue().get(1).intValue(),
						signatureInfo.getCoverage().getPdfByteRange().getValue().get(2).intValue(),
						signatureInfo.getCoverage().getPdfByteRange().getValue().get(3).intValue()});
				byteRange.validate(); // throw if illegal
				return new SignatureRevision() {
					@Override
					public ByteRange getByteRange() {
						return byteRange;
					}

					@Override
					public Boolean hasFurtherChanges() {
						// Taken directly from the report's flag on the byte range.
						return signatureInfo.getCoverage().getPdfByteRange().isHasFurtherChanges();
					}

					@Override
					public Object getSignatureRevisionRepresentation() {
						return null;
					}
				};
			}
			return null;
		}

		/**
		 * The signing certificate comes first, followed by the report's certificate path with
		 * byte-identical duplicates removed, so the signing certificate is not listed twice. If
		 * there is no signing certificate, the result is empty even when a path exists.
		 */
		private List<CertificateInfo> getSignatureCertificateChain(String signatureId) {
			List<CertificateInfo> chain = new ArrayList<>();
			SignatureInfo signatureInfo = getSignatureInfo(signatureId);
			if (signatureInfo.getSignCert() != null) {
				chain.add(signatureInfo.getSignCert());
				if (signatureInfo.getCertPath() != null) {
					for (CertificateInfo certificateInfo : signatureInfo.getCertPath().getCertificateInfo()) {
						if (chain.stream().noneMatch(entry -> Arrays.equals(entry.getData(), certificateInfo.getData()))) {
							chain.add(certificateInfo);
						}
					}
				}
			}
			return chain;
		}

		@Override
		public List<String> getSignatureCertificateChainIds(String signatureId) {
			List<String> chain = new ArrayList<>();
			for (CertificateInfo certificateInfo : getSignatureCertificateChain(signatureId)) {
				chain.add(certificateInfo.getUid());
			}
			return chain;
		}

		@Override
		public String getSigningCertificateId(String signatureId) {
			List<String> chain = getSignatureCertificateChainIds(signatureId);
			// The signing certificate's ID is the first chain entry, or null when the report has
			// no signing certificate.
			return chain.isEmpty() ? null : chain.get(0);
		}

		@Override
		public List<XmlTrustServiceProvider> getSigningCertificateTrustServiceProviders(String signatureId) {
			// Builds one provider, holding one service and its trusted list, for each anchor
			// certificate in the chain. The service type, status, country code and sequence number
			// all come from the report's certificate entry.
			List<XmlTrustServiceProvider> trustServiceProviderList = new ArrayList<>();
			List<CertificateInfo> tlCertificates = getSignatureCertificateChain(signatureId).stream()
					.filter(certificateInfo -> Boolean.TRUE.equals(certificateInfo.isIsAnchor()))
					.collect(Collectors.toList());
			for (CertificateInfo tlCertificate : tlCertificates) {
				XmlTrustService trustService = new XmlTrustService();
				trustService.setServiceType(tlCertificate.getServiceTypeUri());
				trustService.setStatus(tlCertificate.getServiceStatusUri());
				XmlTrustedList trustedList = new XmlTrustedList();
				// Country codes are upper-cased, so a lower-case territory in the report is
				// normalised.
				trustedList.setCountryCode(tlCertificate.getTslSchemeTerritory().toUpperCase());
				trustedList.setSequenceNumber(tlCertificate.getTslSequenceNumber());
				XmlTrustServiceProvider trustServiceProvider = new XmlTrustServiceProvider();
				trustServiceProvider.getTrustServices().add(trustService);
				trustServiceProvider.setTL(trustedList);
				trustServiceProviderList.add(trustServiceProvider);
			}
			return trustServiceProviderList;
		}

		@Override
		public boolean isSigningCertificateQualified(String signatureId) {
			// Requires agreement between two checks. The first is the report's overall certificate
			// type. The second needs at least two chain entries, a signing certificate that
			// X509Utils finds qualified, and a second entry that is an anchor for a CA/QC service
			// with granted status. A disagreement is only logged, and both checks must be true for
			// the result to be true.
			boolean overallConclusion = "QUALIFIED".equals(getSignatureInfo(signatureId).getCertType());
			List<CertificateInfo> certificateChain = getSignatureCertificateChain(signatureId);
			boolean perpartesConclusion =
					(certificateChain.size() > 1)
							&& X509Utils.isQualified(SignatureValidationResult.loadCertificate(certificateChain.get(0).getData()))
							&& Boolean.TRUE.equals(certificateChain.get(1).isIsAnchor())
							&& ServiceTypeIdentifier.CA_QC.getUri().equals(certificateChain.get(1).getServiceTypeUri())
							&& TrustServiceStatus.GRANTED.getUri().equals(certificateChain.get(1).getServiceStatusUri());
			if (overallConclusion != perpartesConclusion) {
				logger.warn("Signing certificate qualification overall conclusion (" + overallConclusion + ") differs from per-partes conclusion (" + perpartesConclusion + ").");
			}
			return overallConclusion && perpartesConclusion;
		}

		@Override
		public X509Certificate getUsedCertificate(String certificateId) {
			// Searches the chains of all signatures in report order and returns the first
			// certificate whose UID matches. Null means no chain contains it.
			for (String signatureId : getSignatureIds()) {
				for (CertificateInfo certificateInfo : getSignatureCertificateChain(signatureId)) {
					if (certificateInfo.getUid().equals(certificateId)) {
						return SignatureValidationResult.loadCertificate(certificateInfo.getData());
					}
				}
			}
			return null;
		}

		@Override
		public List<String> getTimestampIds(String signatureId) {
			List<String> ids = new ArrayList<>();
			SignatureInfo signatureInfo = getSignatureInfo(signatureId);
			if (signatureInfo.getTstInfos() != null) {
				for (TimestampInfo timestampInfo : signatureInfo.getTstInfos().getTimestampInfo()) {
					ids.add(timestampInfo.getUid());
				}
			}
			return ids;
		}

		private TimestampInfo getTimestampInfo(String timestampId) {
			// Searches the timestamps of all "S-" signatures and returns the first UID match. Null
			// means none matched, and the timestamp methods below then throw when they dereference
			// it.
			for (SignatureInfo signatureInfo : validationReport.getSigInfos().getSigInfo()) {
				if (signatureInfo.getUid() != null && signatureInfo.getUid().startsWith("S-") && signatureInfo.getTstInfos() != null) {
					for (TimestampInfo timestampInfo : signatureInfo.getTstInfos().getTimestampInfo()) {
						if (timestampInfo.getUid().equals(timestampId)) {
							return timestampInfo;
						}
					}
				}
			}
			for (SignatureInfo signatureInfo : validationReport.getSigInfos().getSigInfo()) {
				if (timestampId.equals(signatureInfo.getUid())) { // timestamp counter-signature not supported
				}
			}
			return null;
		}

		@Override
		public Indication getTimestampIndication(String timestampId) {
			TimestampInfo timestampInfo = getTimestampInfo(timestampId);
			Indication indication;
			// The same status strings as for signatures, but mapped to the non-TOTAL indications
			// PASSED, INDETERMINATE and FAILED.
			if ("VALID".equals(timestampInfo.getStatusIndication())) {
				indication = Indication.PASSED;
			} else if ("INDETERMINATE".equals(timestampInfo.getStatusIndication())) {
				indication = Indication.INDETERMINATE;
			} else {
				indication = Indication.FAILED;
			}
			return indication;
		}

		@Override
		public SubIndication getTimestampSubIndication(String timestampId) {
			TimestampInfo timestampInfo = getTimestampInfo(timestampId);
			try {
				// Same mapping rule as getSignatureSubIndication: "OK" gives null, exact enum
				// names map directly, and anything else is logged and returns null.
				SubIndication subIndication = timestampInfo.getStatusSubindication().equals("OK") ? null : SubIndication.valueOf(timestampInfo.getStatusSubindication());
				return subIndication;
			} catch (Exception ex) {
				logger.warn("Could not map sub indication value: " + timestampInfo.getStatusSubindication());
				return null;
			}
		}

		@Override
		public Date getTimestampProductionTime(String timestampId) {
			TimestampInfo timestampInfo = getTimestampInfo(timestampId);
			// Assumes the report always provides a generation time for a timestamp it lists.
			return timestampInfo.getGeneratedTime().toGregorianCalendar().getTime();
		}

		@Override
		public X509Certificate getTimestampCertificate(String timestampId) {
			TimestampInfo timestampInfo = getTimestampInfo(timestampId);
			return SignatureValidationResult.loadCertificate(timestampInfo.getSignCert().getData());
		}

		@Override
		public boolean isTimestampQualified(String timestampId) {
			// As for signing certificates, both the report's "QUALIFIED_TIMESTAMP" verdict and a
			// local check must hold. Here the local check accepts an anchor anywhere in the
			// timestamp's signing certificate plus path, as long as it is for a TSA/QTST service
			// with granted status.
			boolean overallConclusion = getTimestampInfo(timestampId).getQualification().equals("QUALIFIED_TIMESTAMP");
			List<CertificateInfo> e2eCertPath = new ArrayList<>();
			e2eCertPath.add(getTimestampInfo(timestampId).getSignCert());
			if (getTimestampInfo(timestampId).getCertPath() != null) {
				e2eCertPath.addAll(getTimestampInfo(timestampId).getCertPath().getCertificateInfo());
			}
			boolean perpartesConclusion = e2eCertPath.stream().anyMatch(certificateInfo ->
					Boolean.TRUE.equals(certificateInfo.isIsAnchor())
							&& ServiceTypeIdentifier.TSA_QTST.getUri().equals(certificateInfo.getServiceTypeUri())
							&& TrustServiceStatus.GRANTED.getUri().equals(certificateInfo.getServiceStatusUri()));
			if (overallConclusion != perpartesConclusion) {
				logger.warn("Timestamp qualification overall conclusion (" + overallConclusion + ") differs from per-partes conclusion (" + perpartesConclusion + ").");
			}
			return overallConclusion && perpartesConclusion;
		}

		@Override
		public boolean isTimestampArchive(String timestampId) {
			// Read directly from the report's archive-timestamp flag.
			return getTimestampInfo(timestampId).isIsArchiveTimestamp();
		}

		@Override
		public List<Blob> getReports() {
			// Always two blobs, the raw XML report followed by the PDF report.
			return blobReports;
		}

	}

}
