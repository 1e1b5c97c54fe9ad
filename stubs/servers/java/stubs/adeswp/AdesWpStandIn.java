// Stand-in for the SecuSign validation program (AdES_WP.jar), written from what ades.sw602's
// SecusignGetVersionCall and SecusignValidateCall send over stdin and parse from stdout. It validates
// for real with DSS against the trusted lists (TrustedListValidator and its settings), and answers with
// a signed XML report (ValidationReport of /ades/sw602/report.xsd) and a PDF report (DSS simple report
// through FOP).
package stubs.adeswp;

import com.meldetix.podpisuj.desktopapp.ades.dss.TrustedListValidator;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.ASiCManifest;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.Certificates;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.CertificateInfo;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.Coverage;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.DataObjectReferenceType;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.PdfByteRange;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.SigReferenceType;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.SignatureInfo;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.SignatureInfos;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.TimestampInfo;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.TimestampInfos;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.ValidationProperties;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.ValidationReport;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.XmlSignedReference;
import com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd.XmlSignedReferences;

import eu.europa.esig.dss.cades.validation.CAdESSignature;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TimestampWrapper;
import eu.europa.esig.dss.diagnostic.TrustServiceWrapper;
import eu.europa.esig.dss.diagnostic.jaxb.XmlDigestMatcher;
import eu.europa.esig.dss.enumerations.DigestMatcherType;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.TimestampQualification;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.simplereport.SimpleReportFacade;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.validation.XAdESSignature;
import eu.europa.esig.dss.xml.utils.DomUtils;

import jakarta.xml.bind.JAXBContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.w3c.dom.Document;

/**
 * One call per process: stdin is read to its end, stdout gets "Ready", the status line and the
 * length-prefixed answers. Its configuration is AdES_WP.properties next to its jar (or class
 * folder); every entry there becomes a system property unless the command line set it, so the
 * trusted-list settings (podpisujLotlUrl, podpisujLotlKeystore, ...) can live there. Per value of
 * -Denvironment it may hold &lt;environment&gt;.minimumVersion (a lower own version answers code
 * 2004), &lt;environment&gt;.validators (comma-separated users holding the validation role, others
 * get code 9999) and &lt;environment&gt;.validationLimit (validations per user, counted in
 * AdES_WP.counts; past it code 2003). An absent entry sets no such restriction.
 */
public class AdesWpStandIn {

	public static final String VERSION = "1.0.0";

	private static final String RESPONSE = "AdES_WP response|";

	public static void main(String[] args) throws Exception {
		// stdout carries the protocol alone and stderr is never read by the caller, so both are
		// silenced; the log goes to -Dclogpath when given.
		OutputStream out = new FileOutputStream(FileDescriptor.out);
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		System.setErr(System.out);
		LogManager.getLogManager().reset();
		if (System.getProperty("clogpath") != null) {
			FileHandler log = new FileHandler(System.getProperty("clogpath"), true);
			log.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(log);
		}
		Path home = Path.of(AdesWpStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		Properties config = new Properties();
		if (Files.isRegularFile(home.resolve("AdES_WP.properties"))) {
			try (Reader reader = Files.newBufferedReader(home.resolve("AdES_WP.properties"))) {
				config.load(reader);
			}
		}
		config.forEach(System.getProperties()::putIfAbsent);
		// DSS needs the JDK's XSLTC, not the Xalan on the class path (the program pins it the same way).
		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

		out.write("Ready\n".getBytes(StandardCharsets.UTF_8));
		InputStream in = new BufferedInputStream(System.in);
		List<byte[]> answers = new ArrayList<>();
		String status = "0|Succeeded";
		try {
			String command = readLine(in);
			if ("Secusign_getVersion".equals(command)) {
				answers.add(VERSION.getBytes(StandardCharsets.UTF_8));
			} else if ("AdES_WP_init".equals(command)) {
				validate(in, home, answers);
			} else {
				throw new IllegalArgumentException("Unknown command " + command);
			}
		} catch (StatusException ex) {
			status = ex.getMessage();
			answers.clear();
		} catch (Exception ex) {
			Logger.getLogger(AdesWpStandIn.class.getName()).log(java.util.logging.Level.SEVERE, "Call failed", ex);
			status = "1|" + String.valueOf(ex).replaceAll("\\s+", " ");
			answers.clear();
		}
		out.write((RESPONSE + status + "\n").getBytes(StandardCharsets.UTF_8));
		for (byte[] answer : answers) {
			out.write((answer.length + "\n").getBytes(StandardCharsets.UTF_8));
			out.write(answer);
		}
		out.flush();
		System.exit(0);
	}

	private static void validate(InputStream in, Path home, List<byte[]> answers) throws Exception {
		// The service account's client keystore must open with its password.
		byte[] keystore = Base64.getDecoder().decode(readLine(in));
		char[] password = new String(Base64.getDecoder().decode(readLine(in)), StandardCharsets.UTF_8).toCharArray();
		KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(keystore), password);
		for (int i = 0; i < 4; i++) {
			readLine(in);
		}
		// AdES_wrapper_validate|<docType>|||<options>|
		String[] fields = readLine(in).split("\\|", -1);
		Map<String, String> options = new HashMap<>();
		Matcher option = Pattern.compile("(\\w+)=(\"[^\"]*\"|[^;]*)").matcher(fields[4]);
		while (option.find()) {
			options.put(option.group(1), option.group(2).replaceAll("^\"|\"$", ""));
		}
		if (readFrame(in).length != 0) {
			throw new UnsupportedOperationException("External signatures are not handled.");
		}
		byte[] document = readFrame(in);

		String environment = System.getProperty("environment", "");
		String user = options.get("sa_email");
		if (compareVersions(VERSION, System.getProperty(environment + ".minimumVersion", "0")) < 0) {
			throw new StatusException("94| code 2004: Deprecated SecuSign version. Please upgrade.");
		}
		String validators = System.getProperty(environment + ".validators");
		if (validators != null && !Arrays.asList(validators.split("\\s*,\\s*")).contains(user)) {
			throw new StatusException("94|9999|code 9999: The role for validation not available.");
		}
		Properties counts = new Properties();
		Path countsFile = home.resolve("AdES_WP.counts");
		if (Files.isRegularFile(countsFile)) {
			try (Reader reader = Files.newBufferedReader(countsFile)) {
				counts.load(reader);
			}
		}
		int used = Integer.parseInt(counts.getProperty(environment + "." + user, "0"));
		String limit = System.getProperty(environment + ".validationLimit");
		if (limit != null && used >= Integer.parseInt(limit)) {
			throw new StatusException("94| code 2003: Validation limit has been reached.");
		}
		counts.setProperty(environment + "." + user, String.valueOf(used + 1));
		try (Writer writer = Files.newBufferedWriter(countsFile)) {
			counts.store(writer, "validations per environment.user");
		}

		TrustedListsCertificateSource trustedLists = new TrustedListsCertificateSource();
		TrustedListValidator.createValidationJob(trustedLists, new CommonsDataLoader(), home.resolve("AdES_WP-tl-cache").toFile(), 0, null, null).onlineRefresh();
		CommonCertificateVerifier verifier = new CommonCertificateVerifier();
		verifier.setTrustedCertSources(trustedLists);
		verifier.setOcspSource(new OnlineOCSPSource());
		verifier.setCrlSource(new OnlineCRLSource());
		verifier.setAIASource(new DefaultAIASource());
		SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(document, options.get("filename")));
		validator.setCertificateVerifier(verifier);
		validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_CERTIFICATES_ONLY);
		if (options.get("validationTime") != null) {
			validator.setValidationTime(Date.from(Instant.parse(options.get("validationTime"))));
		}
		Reports reports = validator.validateDocument();

		ValidationReport report = new ValidationReport();
		report.setCreationDate(time(new Date()));
		report.setDocumentName(options.get("filename"));
		report.setDocumentSize(document.length);
		report.setDocType(fields[1]);
		report.setValidationProperties(new ValidationProperties());
		report.getValidationProperties().setValidationDate(time(reports.getSimpleReport().getValidationTime()));
		report.getValidationProperties().setIsCustomValidationDate(options.get("validationTime") != null);
		report.setSigInfos(new SignatureInfos());
		for (String id : reports.getSimpleReport().getSignatureIdList()) {
			AdvancedSignature signature = validator.getSignatures().stream().filter(s -> s.getId().equals(id)).findFirst().orElse(null);
			report.getSigInfos().getSigInfo().add(signatureInfo(reports, id, signature, document.length));
		}
		answers.add(signedReport(report));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		SimpleReportFacade.newFacade().generatePdfReport(reports.getSimpleReportJaxb(),
				new SAXResult(FopFactory.newInstance(home.toUri()).newFop(MimeConstants.MIME_PDF, pdf).getDefaultHandler()));
		answers.add(pdf.toByteArray());
	}

	private static SignatureInfo signatureInfo(Reports reports, String id, AdvancedSignature signature, long documentSize) throws Exception {
		SimpleReport simple = reports.getSimpleReport();
		SignatureWrapper wrapper = reports.getDiagnosticData().getSignatureById(id);
		SignatureInfo info = new SignatureInfo();
		info.setUid(id);
		info.setStatusIndication(indication(simple.getIndication(id)));
		info.setStatusSubindication(simple.getSubIndication(id) != null ? simple.getSubIndication(id).name() : "OK");
		// A failed signature carries no qualification.
		String qualification = simple.getSignatureQualification(id).name().replace("INDETERMINATE_", "");
		qualification = Map.of("QESIG", "QUALIFIED_SIGNATURE", "QESEAL", "QUALIFIED_SEAL", "ADESIG_QC", "ACREDITED_SIGNATURE",
				"ADESEAL_QC", "ACREDITED_SEAL", "ADESIG", "ADVANCED_SIGNATURE", "ADESEAL", "ADVANCED_SEAL").getOrDefault(qualification, "UNKNOWN");
		info.setQualification(simple.getIndication(id) == Indication.TOTAL_FAILED ? "UNKNOWN" : qualification);
		info.setCertType(qualification.startsWith("QUALIFIED") || qualification.startsWith("ACREDITED") ? "QUALIFIED" : "NOT_QUALIFIED");
		List<String> errors = new ArrayList<>();
		simple.getAdESValidationErrors(id).forEach(message -> errors.add(message.getValue()));
		simple.getQualificationErrors(id).forEach(message -> errors.add(message.getValue()));
		info.setMessage(errors.isEmpty() ? null : String.join(" ", errors));
		// PAdES_BASELINE_B is written PADES_B_BASELINE, XAdES_C XADES_C, PKCS7_B PKCS7CMS.
		String level = simple.getSignatureFormat(id).name();
		info.setFormat(level.matches(".AdES_BASELINE_.+") ? level.replaceFirst("^(.)AdES_BASELINE_(.+)$", "$1ADES_$2_BASELINE").toUpperCase()
				: level.matches(".AdES_.+") ? level.toUpperCase() : level.equals("PKCS7_B") ? "PKCS7CMS" : level.equals("PKCS7_T") ? "PKCS7CMS_WITH_TST" : "UNKNOWN");
		info.setSigningTime(time(simple.getSigningTime(id)));
		info.setDecisiveMoment(time(simple.getBestSignatureTime(id)));
		info.setSignatureFilename(wrapper.getFilename());
		if (wrapper.getSigningCertificate() != null) {
			info.setSignCert(certificateInfo(wrapper.getSigningCertificate(), 0));
			info.setCertPath(certificates(wrapper.getCertificateChain()));
		}
		if (signature instanceof CAdESSignature cades) {
			info.setSignatureBase64(Base64.getEncoder().encodeToString(cades.getCMS().getEncoded()));
		} else if (signature instanceof XAdESSignature xades) {
			info.setSignatureBase64(Base64.getEncoder().encodeToString(DomUtils.serializeNode(xades.getSignatureElement())));
		}
		info.setTstInfos(new TimestampInfos());
		for (TimestampWrapper timestamp : wrapper.getTimestampList()) {
			TimestampInfo tst = new TimestampInfo();
			tst.setUid(timestamp.getId());
			tst.setQualification(simple.getTimestampQualification(timestamp.getId()) == TimestampQualification.QTSA ? "QUALIFIED_TIMESTAMP" : "NOT_QUALIFIED");
			tst.setStatusIndication(indication(simple.getIndication(timestamp.getId())));
			tst.setStatusSubindication(simple.getSubIndication(timestamp.getId()) != null ? simple.getSubIndication(timestamp.getId()).name() : "OK");
			tst.setFormat(timestamp.getType().name());
			tst.setGeneratedTime(time(timestamp.getProductionTime()));
			tst.setIsArchiveTimestamp(timestamp.getType().isArchivalTimestamp());
			if (timestamp.getSigningCertificate() != null) {
				tst.setSignCert(certificateInfo(timestamp.getSigningCertificate(), 0));
				tst.setCertPath(certificates(timestamp.getCertificateChain()));
			}
			info.getTstInfos().getTimestampInfo().add(tst);
		}

		Coverage coverage = new Coverage();
		info.setCoverage(coverage);
		if (wrapper.getPDFRevision() != null) {
			info.setSigLocation(wrapper.getPDFRevision().getLocation());
			info.setSigReason(wrapper.getPDFRevision().getReason());
			info.setSigContact(wrapper.getPDFRevision().getContactInfo());
			coverage.setPdfByteRange(new PdfByteRange());
			wrapper.getPDFRevision().getSignatureByteRange().forEach(value -> coverage.getPdfByteRange().getValue().add(value.longValue()));
			List<Long> range = coverage.getPdfByteRange().getValue();
			coverage.getPdfByteRange().setHasFurtherChanges(range.get(2) + range.get(3) < documentSize);
		}
		for (XmlDigestMatcher matcher : wrapper.getDigestMatchers()) {
			if (matcher.getType() == DigestMatcherType.REFERENCE && matcher.getUri() != null) {
				XmlSignedReference reference = new XmlSignedReference();
				reference.setId(matcher.getId());
				reference.setUri(matcher.getUri());
				reference.setDigAlg(matcher.getDigestMethod().getUri());
				reference.setDigest(Base64.getEncoder().encodeToString(matcher.getDigestValue()));
				if (coverage.getXmlSignedReferences() == null) {
					coverage.setXmlSignedReferences(new XmlSignedReferences());
				}
				coverage.getXmlSignedReferences().getXmlSignedReference().add(reference);
			} else if (matcher.getType() == DigestMatcherType.MANIFEST_ENTRY) {
				DataObjectReferenceType reference = new DataObjectReferenceType();
				reference.setUri(matcher.getUri());
				reference.setDigestMethodAlgorithm(matcher.getDigestMethod().getUri());
				reference.setDigestValue(Base64.getEncoder().encodeToString(matcher.getDigestValue()));
				if (coverage.getAsicManifest() == null) {
					coverage.setAsicManifest(new ASiCManifest());
					coverage.getAsicManifest().setSigReference(new SigReferenceType());
					coverage.getAsicManifest().getSigReference().setUri(wrapper.getFilename());
				}
				coverage.getAsicManifest().getDataObjectReference().add(reference);
			}
		}
		return info;
	}

	private static Certificates certificates(List<CertificateWrapper> chain) {
		Certificates certificates = new Certificates();
		for (CertificateWrapper certificate : chain) {
			certificates.getCertificateInfo().add(certificateInfo(certificate, certificates.getCertificateInfo().size()));
		}
		return certificates;
	}

	/**
	 * A certificate found in a trusted list is an anchor and carries the trust service it identifies
	 * (else its first one).
	 */
	private static CertificateInfo certificateInfo(CertificateWrapper certificate, int order) {
		CertificateInfo info = new CertificateInfo();
		info.setUid(certificate.getId());
		info.setOrder(order);
		info.setSource(certificate.getSources().toString());
		info.setCommonName(certificate.getCommonName());
		info.setSubject(certificate.getCertificateDN());
		info.setIssuer(certificate.getCertificateIssuerDN());
		info.setSerial(certificate.getSerialNumber());
		info.setNotBefore(time(certificate.getNotBefore()));
		info.setNotAfter(time(certificate.getNotAfter()));
		info.setData(certificate.getBinaries());
		info.setIsAnchor(certificate.isTrusted());
		if (certificate.isTrusted() && !certificate.getTrustServices().isEmpty()) {
			TrustServiceWrapper service = certificate.getTrustServices().stream()
					.filter(trustService -> trustService.getServiceDigitalIdentifier() != null && certificate.getId().equals(trustService.getServiceDigitalIdentifier().getId()))
					.findFirst().orElse(certificate.getTrustServices().get(0));
			info.setServiceTypeUri(service.getType());
			info.setServiceStatusUri(service.getStatus());
			info.setTslSchemeTerritory(service.getTrustedList().getCountryCode());
			info.setTslSequenceNumber(service.getTrustedList().getSequenceNumber());
		}
		return info;
	}

	/**
	 * The report inside an enveloping XML signature (ds:Signature/ds:Object/ValidationReport), signed
	 * with a key made for this call.
	 */
	private static byte[] signedReport(ValidationReport report) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		Document reportDocument = documentBuilderFactory.newDocumentBuilder().newDocument();
		JAXBContext.newInstance(ObjectFactory.class).createMarshaller().marshal(new ObjectFactory().createValidationReport(report), reportDocument);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		Document signed = documentBuilderFactory.newDocumentBuilder().newDocument();
		factory.newXMLSignature(
				factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
						List.of(factory.newReference("#report", factory.newDigestMethod(DigestMethod.SHA256, null)))),
				keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newKeyValue(keyPair.getPublic()))),
				List.of(factory.newXMLObject(List.of(new DOMStructure(reportDocument.getDocumentElement())), "report", null, null)),
				null, null).sign(new DOMSignContext(keyPair.getPrivate(), signed));
		return DomUtils.serializeNode(signed);
	}

	private static String indication(Indication indication) {
		return indication == Indication.TOTAL_PASSED || indication == Indication.PASSED ? "VALID"
				: indication == Indication.INDETERMINATE ? "INDETERMINATE" : "INVALID";
	}

	private static XMLGregorianCalendar time(Date date) {
		if (date == null) {
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(calendar);
	}

	private static int compareVersions(String version, String other) {
		String[] parts = version.split("\\."), otherParts = other.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int difference = new BigInteger(i < parts.length ? parts[i] : "0").compareTo(new BigInteger(i < otherParts.length ? otherParts[i] : "0"));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static byte[] readFrame(InputStream in) throws Exception {
		return in.readNBytes(Integer.parseInt(readLine(in).trim()));
	}

	private static class StatusException extends Exception {
		StatusException(String status) {
			super(status);
		}
	}
}
