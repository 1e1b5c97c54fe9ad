// Stand-in for a trust service provider's online services: the OCSP responder (RFC 6960), the
// caIssuers certificate download (AIA) and the time-stamping authority (RFC 3161), serving the
// test PKI written by TestPki.
package stubs.pki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Serves on 127.0.0.1: POST /ocsp, GET /ca.crt and POST /tsa.
 */
public class PkiServers {

	private static final ASN1ObjectIdentifier DEFAULT_TSA_POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

	private final HttpServer server;

	private final Path pkiDirectory;

	private final X509Certificate caCertificate;

	private final PrivateKey caKey;

	private final X509Certificate tsaCertificate;

	private final PrivateKey tsaKey;

	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		Path pkiDirectory = Path.of(args.length > 0 ? args[0] : "target/pki");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
		start(pkiDirectory, port);
		System.out.println("pki stand-in listening on http://127.0.0.1:" + port);
	}

	public static PkiServers start(Path pkiDirectory, int port) throws Exception {
		return new PkiServers(pkiDirectory, port);
	}

	private PkiServers(Path pkiDirectory, int port) throws Exception {
		this.pkiDirectory = pkiDirectory;
		this.caCertificate = TestPki.loadCertificate(pkiDirectory.resolve("ca.pem"));
		this.caKey = TestPki.loadPrivateKey(pkiDirectory.resolve("ca.key.pem"));
		this.tsaCertificate = TestPki.loadCertificate(pkiDirectory.resolve("tsa.pem"));
		this.tsaKey = TestPki.loadPrivateKey(pkiDirectory.resolve("tsa.key.pem"));
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/ocsp", exchange -> handle(exchange, "application/ocsp-response", () -> ocsp(exchange.getRequestBody().readAllBytes())));
		this.server.createContext("/ca.crt", exchange -> handle(exchange, "application/pkix-cert", caCertificate::getEncoded));
		this.server.createContext("/tsa", exchange -> handle(exchange, "application/timestamp-reply", () -> timestamp(exchange.getRequestBody().readAllBytes())));
		this.server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private interface Body {
		byte[] get() throws Exception;
	}

	private static void handle(HttpExchange exchange, String contentType, Body body) throws IOException {
		try (exchange) {
			byte[] response;
			try {
				response = body.get();
			} catch (Exception ex) {
				ex.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, response.length);
			try (OutputStream outputStream = exchange.getResponseBody()) {
				outputStream.write(response);
			}
		}
	}

	/**
	 * Answers each requested certificate: REVOKED for serials listed in revoked-serials.txt (revoked
	 * at the file's modification time), GOOD for other certificates of the test CA, UNKNOWN for
	 * certificates of other issuers. The response is signed by the CA key and echoes a nonce.
	 */
	private byte[] ocsp(byte[] requestBytes) throws Exception {
		OCSPReq request;
		try {
			request = new OCSPReq(requestBytes);
		} catch (IOException ex) {
			return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
		}
		Path revokedSerialsFile = pkiDirectory.resolve("revoked-serials.txt");
		Set<BigInteger> revokedSerials = Files.readAllLines(revokedSerialsFile, StandardCharsets.US_ASCII).stream()
				.map(String::trim)
				.filter(line -> !line.isEmpty())
				.map(line -> new BigInteger(line, 16))
				.collect(Collectors.toSet());
		// Every listed serial is reported with the same revocation time, taken from this file's
		// modification time, and always with reason keyCompromise. A real responder reports each
		// certificate's own recorded revocation time and reason.
		Date revocationTime = new Date(Files.getLastModifiedTime(revokedSerialsFile).toMillis());

		DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
		X509CertificateHolder caCertificateHolder = new JcaX509CertificateHolder(caCertificate);
		Date now = new Date();
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded())));
		for (Req req : request.getRequestList()) {
			CertificateStatus status;
			if (!req.getCertID().matchesIssuer(caCertificateHolder, digestCalculatorProvider)) {
				status = new UnknownStatus();
			} else if (revokedSerials.contains(req.getCertID().getSerialNumber())) {
				status = new RevokedStatus(revocationTime, CRLReason.keyCompromise);
			} else {
				status = CertificateStatus.GOOD;
			}
			builder.addResponse(req.getCertID(), status, now, new Date(now.getTime() + 24L * 60 * 60 * 1000));
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey), new X509CertificateHolder[] { caCertificateHolder }, now)).getEncoded();
	}

	/**
	 * Grants every well-formed request with a SHA-256 signed token of the TSA key, genTime in
	 * milliseconds. The requested policy is used, else 1.2.3.4.1. Basic auth is accepted but not
	 * required.
	 */
	private byte[] timestamp(byte[] requestBytes) throws Exception {
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCertificate),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				DEFAULT_TSA_POLICY);
		tokenGenerator.setResolution(TimeStampTokenGenerator.R_MILLISECONDS);
		tokenGenerator.addCertificates(new JcaCertStore(List.of(tsaCertificate, caCertificate)));
		TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		TimeStampRequest request;
		try {
			request = new TimeStampRequest(requestBytes);
		} catch (IOException ex) {
			return responseGenerator.generateRejectedResponse(ex).getEncoded();
		}
		return responseGenerator.generate(request, new BigInteger(63, random), new Date()).getEncoded();
	}
}
