// Stand-in for the EU list of trusted lists (LOTL) and the Slovak national trusted list: serves both,
// signed for real with DSS (XAdES enveloped) by the test CA key, naming the test CA as a granted
// CA/QC service and the test TSA as a granted qualified TSA service.
package stubs.tl;

import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;
import eu.europa.esig.dss.xades.tsl.TrustedListV5SignatureParametersBuilder;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;

import stubs.pki.TestPki;

/**
 * Serves on 127.0.0.1: GET /lotl.xml (the LOTL, pointing to /SK.xml) and GET /SK.xml. Writes the
 * LOTL signer's certificate (the test CA) into lotl.p12 (PKCS12, password "lotl") in the PKI
 * directory, the keystore the program's podpisujLotlKeystore setting names.
 */
public class TrustedListStandIn {

	public static final String KEYSTORE_FILE = "lotl.p12";

	public static final String KEYSTORE_PASSWORD = "lotl";

	private static final String LOTL_TEMPLATE = """
			<tsl:TrustServiceStatusList xmlns:tsl="http://uri.etsi.org/02231/v2#" xmlns:ds="http://www.w3.org/2000/09/xmldsig#" Id="TSL" TSLTag="http://uri.etsi.org/19612/TSLTag">
			<tsl:SchemeInformation>
			<tsl:TSLVersionIdentifier>5</tsl:TSLVersionIdentifier>
			<tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>
			<tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists</tsl:TSLType>
			%OPERATOR%
			<tsl:SchemeName><tsl:Name xml:lang="en">EU:Test list of trusted lists</tsl:Name></tsl:SchemeName>
			<tsl:SchemeInformationURI><tsl:URI xml:lang="en">%BASE%/</tsl:URI></tsl:SchemeInformationURI>
			<tsl:StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/EUlistofthelists</tsl:StatusDeterminationApproach>
			<tsl:SchemeTypeCommunityRules><tsl:URI xml:lang="en">http://uri.etsi.org/TrstSvc/TrustedList/schemerules/EUlistofthelists</tsl:URI></tsl:SchemeTypeCommunityRules>
			<tsl:SchemeTerritory>EU</tsl:SchemeTerritory>
			<tsl:PolicyOrLegalNotice><tsl:TSLLegalNotice xml:lang="en">Test list.</tsl:TSLLegalNotice></tsl:PolicyOrLegalNotice>
			<tsl:HistoricalInformationPeriod>65535</tsl:HistoricalInformationPeriod>
			<tsl:PointersToOtherTSL><tsl:OtherTSLPointer>
			<tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>%SIGNER%</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity></tsl:ServiceDigitalIdentities>
			<tsl:TSLLocation>%BASE%/SK.xml</tsl:TSLLocation>
			<tsl:AdditionalInformation>
			<tsl:OtherInformation><tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</tsl:TSLType></tsl:OtherInformation>
			<tsl:OtherInformation><tsl:SchemeOperatorName><tsl:Name xml:lang="en">Test Slovak supervisory body</tsl:Name></tsl:SchemeOperatorName></tsl:OtherInformation>
			<tsl:OtherInformation><tsl:SchemeTypeCommunityRules><tsl:URI xml:lang="en">http://uri.etsi.org/TrstSvc/TrustedList/schemerules/EUcommon</tsl:URI></tsl:SchemeTypeCommunityRules></tsl:OtherInformation>
			<tsl:OtherInformation><tsl:SchemeTerritory>SK</tsl:SchemeTerritory></tsl:OtherInformation>
			<tsl:OtherInformation><ns3:MimeType xmlns:ns3="http://uri.etsi.org/02231/v2/additionaltypes#">application/vnd.etsi.tsl+xml</ns3:MimeType></tsl:OtherInformation>
			</tsl:AdditionalInformation>
			</tsl:OtherTSLPointer></tsl:PointersToOtherTSL>
			%DATES%
			<tsl:DistributionPoints><tsl:URI>%BASE%/lotl.xml</tsl:URI></tsl:DistributionPoints>
			</tsl:SchemeInformation>
			</tsl:TrustServiceStatusList>
			""";

	private static final String TL_TEMPLATE = """
			<tsl:TrustServiceStatusList xmlns:tsl="http://uri.etsi.org/02231/v2#" xmlns:ds="http://www.w3.org/2000/09/xmldsig#" Id="TSL" TSLTag="http://uri.etsi.org/19612/TSLTag">
			<tsl:SchemeInformation>
			<tsl:TSLVersionIdentifier>5</tsl:TSLVersionIdentifier>
			<tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>
			<tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</tsl:TSLType>
			%OPERATOR%
			<tsl:SchemeName><tsl:Name xml:lang="en">SK:Test trusted list</tsl:Name></tsl:SchemeName>
			<tsl:SchemeInformationURI><tsl:URI xml:lang="en">%BASE%/</tsl:URI></tsl:SchemeInformationURI>
			<tsl:StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/EUappropriate</tsl:StatusDeterminationApproach>
			<tsl:SchemeTypeCommunityRules><tsl:URI xml:lang="en">http://uri.etsi.org/TrstSvc/TrustedList/schemerules/EUcommon</tsl:URI></tsl:SchemeTypeCommunityRules>
			<tsl:SchemeTerritory>SK</tsl:SchemeTerritory>
			<tsl:PolicyOrLegalNotice><tsl:TSLLegalNotice xml:lang="en">Test list.</tsl:TSLLegalNotice></tsl:PolicyOrLegalNotice>
			<tsl:HistoricalInformationPeriod>65535</tsl:HistoricalInformationPeriod>
			%DATES%
			<tsl:DistributionPoints><tsl:URI>%BASE%/SK.xml</tsl:URI></tsl:DistributionPoints>
			</tsl:SchemeInformation>
			<tsl:TrustServiceProviderList><tsl:TrustServiceProvider>
			<tsl:TSPInformation>
			<tsl:TSPName><tsl:Name xml:lang="en">Test Trust Services</tsl:Name></tsl:TSPName>
			%TSPADDRESS%
			<tsl:TSPInformationURI><tsl:URI xml:lang="en">%BASE%/</tsl:URI></tsl:TSPInformationURI>
			</tsl:TSPInformation>
			<tsl:TSPServices>
			%CA%
			%TSA%
			</tsl:TSPServices>
			</tsl:TrustServiceProvider></tsl:TrustServiceProviderList>
			</tsl:TrustServiceStatusList>
			""";

	private static final String SERVICE_TEMPLATE = """
			<tsl:TSPService><tsl:ServiceInformation>
			<tsl:ServiceTypeIdentifier>%TYPE%</tsl:ServiceTypeIdentifier>
			<tsl:ServiceName><tsl:Name xml:lang="en">%NAME%</tsl:Name></tsl:ServiceName>
			<tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>%CERT%</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity>
			<tsl:ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</tsl:ServiceStatus>
			<tsl:StatusStartingTime>%START%</tsl:StatusStartingTime>
			%EXTENSIONS%
			</tsl:ServiceInformation></tsl:TSPService>
			""";

	private static final String ADDRESS = """
			<tsl:PostalAddresses><tsl:PostalAddress xml:lang="en"><tsl:StreetAddress>Testovacia 1</tsl:StreetAddress><tsl:Locality>Bratislava</tsl:Locality><tsl:CountryName>SK</tsl:CountryName></tsl:PostalAddress></tsl:PostalAddresses>
			<tsl:ElectronicAddress><tsl:URI xml:lang="en">mailto:tl@example.test</tsl:URI></tsl:ElectronicAddress>
			""";

	private final HttpServer server;

	private final Map<String, byte[]> lists;

	public static void main(String[] args) throws Exception {
		Path pkiDirectory = Path.of(args.length > 0 ? args[0] : "target/pki");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18084;
		TrustedListStandIn standIn = start(pkiDirectory, port);
		System.out.println("trusted list stand-in listening on " + standIn.getLotlUrl() + ", keystore "
				+ pkiDirectory.resolve(KEYSTORE_FILE) + " (password " + KEYSTORE_PASSWORD + ")");
	}

	public static TrustedListStandIn start(Path pkiDirectory, int port) throws Exception {
		// DSS needs the JDK's XSLTC, not the Xalan on the class path (the program pins it the same way).
		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		return new TrustedListStandIn(pkiDirectory, port);
	}

	private TrustedListStandIn(Path pkiDirectory, int port) throws Exception {
		X509Certificate caCertificate = TestPki.loadCertificate(pkiDirectory.resolve("ca.pem"));
		PrivateKey caKey = TestPki.loadPrivateKey(pkiDirectory.resolve("ca.key.pem"));
		X509Certificate tsaCertificate = TestPki.loadCertificate(pkiDirectory.resolve("tsa.pem"));
		writeKeystore(pkiDirectory.resolve(KEYSTORE_FILE), caCertificate);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		String dates = "<tsl:ListIssueDateTime>" + now + "</tsl:ListIssueDateTime><tsl:NextUpdate><tsl:dateTime>"
				+ now.plus(Duration.ofDays(180)) + "</tsl:dateTime></tsl:NextUpdate>";
		String operator = "<tsl:SchemeOperatorName><tsl:Name xml:lang=\"en\">Test Trust Services</tsl:Name></tsl:SchemeOperatorName><tsl:SchemeOperatorAddress>"
				+ ADDRESS + "</tsl:SchemeOperatorAddress>";
		String start = caCertificate.getNotBefore().toInstant().toString();
		String ca = service("http://uri.etsi.org/TrstSvc/Svctype/CA/QC", "Test Qualified CA", caCertificate, start,
				"<tsl:ServiceInformationExtensions><tsl:Extension Critical=\"false\"><tsl:AdditionalServiceInformation><tsl:URI xml:lang=\"en\">http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures</tsl:URI></tsl:AdditionalServiceInformation></tsl:Extension></tsl:ServiceInformationExtensions>");
		String tsa = service("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST", "Test TSA", tsaCertificate, start, "");
		// This LOTL points to one list only, /SK.xml, and is signed by the test CA, which the SK
		// list also names as its CA/QC service. The real LOTL points to every member state's list
		// and is signed with the European Commission's own keys.
		String lotl = LOTL_TEMPLATE.replace("%SIGNER%", base64(caCertificate));
		// The SK list holds one trust service provider with just two services, the test CA and the
		// test TSA, both granted from the CA certificate's notBefore. It has no history of earlier
		// statuses.
		String tl = TL_TEMPLATE.replace("%TSPADDRESS%", "<tsl:TSPAddress>" + ADDRESS + "</tsl:TSPAddress>").replace("%CA%", ca).replace("%TSA%", tsa);
		lists = Map.of(
				"/lotl.xml", sign(lotl.replace("%OPERATOR%", operator).replace("%DATES%", dates).replace("%BASE%", base), caCertificate, caKey),
				"/SK.xml", sign(tl.replace("%OPERATOR%", operator).replace("%DATES%", dates).replace("%BASE%", base), caCertificate, caKey));
		server.createContext("/", exchange -> {
			try (exchange) {
				byte[] body = lists.get(exchange.getRequestURI().getPath());
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.etsi.tsl+xml");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream outputStream = exchange.getResponseBody()) {
					outputStream.write(body);
				}
			}
		});
		server.start();
	}

	public String getLotlUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/lotl.xml";
	}

	public void stop() {
		server.stop(0);
	}

	private static String service(String type, String name, X509Certificate certificate, String start, String extensions) throws Exception {
		return SERVICE_TEMPLATE.replace("%TYPE%", type).replace("%NAME%", name).replace("%CERT%", base64(certificate))
				.replace("%START%", start).replace("%EXTENSIONS%", extensions);
	}

	private static String base64(X509Certificate certificate) throws Exception {
		return Base64.getEncoder().encodeToString(certificate.getEncoded());
	}

	/**
	 * Signs the list with the enveloped XAdES-B signature trusted lists carry (ETSI TS 119 612).
	 */
	private static byte[] sign(String xml, X509Certificate certificate, PrivateKey key) throws Exception {
		DSSDocument document = new InMemoryDocument(xml.getBytes(StandardCharsets.UTF_8));
		XAdESSignatureParameters parameters = new TrustedListV5SignatureParametersBuilder(new CertificateToken(certificate), document).build();
		XAdESService service = new XAdESService(new CommonCertificateVerifier());
		ToBeSigned dataToSign = service.getDataToSign(document, parameters);
		Signature signature = Signature.getInstance(parameters.getSignatureAlgorithm().getJCEId());
		signature.initSign(key);
		signature.update(dataToSign.getBytes());
		SignatureValue signatureValue = new SignatureValue(parameters.getSignatureAlgorithm(), signature.sign());
		return service.signDocument(document, parameters, signatureValue).openStream().readAllBytes();
	}

	/**
	 * Written to a temporary file first, so a program reading the keystore never sees half of it.
	 */
	private static void writeKeystore(Path file, X509Certificate certificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setCertificateEntry("lotl-signer", certificate);
		Path temporary = Files.createTempFile(file.getParent(), KEYSTORE_FILE, ".tmp");
		try (OutputStream outputStream = Files.newOutputStream(temporary)) {
			keyStore.store(outputStream, KEYSTORE_PASSWORD.toCharArray());
		}
		Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
