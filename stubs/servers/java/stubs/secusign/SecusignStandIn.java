// Stand-in for the SecuSign remote HSM signing service (SOAP 1.1 over HTTP), written from what
// crypto.SecusignSignatureToken sends and parses: ListCerts2 and SignHashEx with Basic auth and a
// per-certificate PIN. Keys and certificates come from the test PKI written by stubs.pki.TestPki.
package stubs.secusign;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.pki.TestPki;

/**
 * Serves every path on 127.0.0.1. Each certificate is listed under its file name in the PKI
 * directory as alias, status ENABLED, auth mode PIN. Results: 0 success, 3 wrong PIN, 1 unknown
 * certificate or method. A request without the right Basic credentials gets 401.
 */
public class SecusignStandIn {

	private static final String SECUSIGN_NAMESPACE = "http://software602.com/secusign/";

	private final HttpServer server;

	private final String authorization;

	private final String pin;

	private final Map<String, PrivateKey> keys = new LinkedHashMap<>();

	private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

	/**
	 * Arguments: PKI directory, port, username, password, PIN, comma-separated names of the
	 * &lt;name&gt;.pem/&lt;name&gt;.key.pem pairs to hold.
	 */
	public static void main(String[] args) throws Exception {
		Path pkiDirectory = Path.of(args.length > 0 ? args[0] : "target/pki");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18082;
		String username = args.length > 2 ? args[2] : "tester";
		String password = args.length > 3 ? args[3] : "secret";
		String pin = args.length > 4 ? args[4] : "1234";
		List<String> aliases = List.of((args.length > 5 ? args[5] : "signer").split(","));
		start(pkiDirectory, port, username, password, pin, aliases);
		System.out.println("secusign stand-in listening on http://127.0.0.1:" + port + "/");
	}

	public static SecusignStandIn start(Path pkiDirectory, int port, String username, String password, String pin) throws Exception {
		return start(pkiDirectory, port, username, password, pin, List.of("signer"));
	}

	public static SecusignStandIn start(Path pkiDirectory, int port, String username, String password, String pin, List<String> aliases) throws Exception {
		return new SecusignStandIn(pkiDirectory, port, username, password, pin, aliases);
	}

	private SecusignStandIn(Path pkiDirectory, int port, String username, String password, String pin, List<String> aliases) throws Exception {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.pin = pin;
		for (String alias : aliases) {
			this.certificates.put(alias, TestPki.loadCertificate(pkiDirectory.resolve(alias + ".pem")));
			this.keys.put(alias, TestPki.loadPrivateKey(pkiDirectory.resolve(alias + ".key.pem")));
		}
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// Only the single username and password pair given at start is accepted; there are no
			// separate accounts.
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SecuSign\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String response;
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilderFactory.setNamespaceAware(true);
				Document document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				Element call = (Element) document.getElementsByTagNameNS(SECUSIGN_NAMESPACE, "*").item(0);
				String method = call != null ? call.getLocalName() : "";
				response = switch (method) {
					case "ListCerts2" -> listCerts2();
					case "SignHashEx" -> signHashEx(call);
					// Only ListCerts2 and SignHashEx are served; every other call, whatever its
					// name, gets result 1 and Unknown method instead of its real answer.
					default -> envelope("<" + method + "Response xmlns=\"" + SECUSIGN_NAMESPACE + "\"><" + method + "Result>1</" + method + "Result><StatusMessage>Unknown method</StatusMessage></" + method + "Response>");
				};
			} catch (Exception ex) {
				ex.printStackTrace();
				// A body that is not well-formed XML, or any other failure, answers a bare 500
				// with no body, where SOAP 1.1 sends a Fault element with its 500.
				exchange.sendResponseHeaders(500, -1);
				return;
			}
			byte[] body = response.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream outputStream = exchange.getResponseBody()) {
				outputStream.write(body);
			}
		}
	}

	private String listCerts2() throws Exception {
		StringBuilder certList = new StringBuilder();
		for (Map.Entry<String, X509Certificate> entry : certificates.entrySet()) {
			certList.append("<CertInfo2><Alias>").append(entry.getKey()).append("</Alias>")
					.append("<X509CertData>").append(Base64.getEncoder().encodeToString(entry.getValue().getEncoded())).append("</X509CertData>")
					.append("<Status>ENABLED</Status><AuthMode>PIN</AuthMode></CertInfo2>");
		}
		return envelope("<ListCerts2Response xmlns=\"" + SECUSIGN_NAMESPACE + "\"><ListCerts2Result>0</ListCerts2Result><StatusMessage>OK</StatusMessage><CertList>" + certList + "</CertList></ListCerts2Response>");
	}

	/**
	 * Signs the given hash with PKCS#1 v1.5: NONEwithRSA over the DER DigestInfo of the hash and its
	 * algorithm OID.
	 */
	private String signHashEx(Element call) throws Exception {
		String certificateId = childText(call, "CertificateID");
		String result;
		String statusMessage;
		String signedData = "";
		if (!keys.containsKey(certificateId)) {
			result = "1";
			statusMessage = "Unknown certificate";
		} else if (!pin.equals(childText(call, "CertificatePIN"))) {
			result = "3";
			statusMessage = "Invalid PIN";
		} else {
			byte[] hash = Base64.getDecoder().decode(childText(call, "Hash"));
			DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(childText(call, "HashAlgOID")), DERNull.INSTANCE), hash);
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(keys.get(certificateId));
			signature.update(digestInfo.getEncoded(ASN1Encoding.DER));
			signedData = Base64.getEncoder().encodeToString(signature.sign());
			result = "0";
			statusMessage = "OK";
		}
		return envelope("<SignHashExResponse xmlns=\"" + SECUSIGN_NAMESPACE + "\"><SignHashExResult>" + result + "</SignHashExResult><StatusMessage>" + statusMessage + "</StatusMessage><SignedData>" + signedData + "</SignedData></SignHashExResponse>");
	}

	/**
	 * Text of a direct child element, or null when there is none.
	 */
	private static String childText(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName())) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	/**
	 * The envelope uses a default namespace, so the caller's namespace-unaware XPath
	 * (/Envelope/Body/...) matches the element names as written.
	 */
	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>" + body + "</Body></Envelope>";
	}
}
