// Stand-in for the central validation service's web page for checking signed (ZEP) documents:
// GET serves the upload form that ades.nases.CepValidationService scrapes, POST (multipart) answers
// with the HTML result rows it reads, computed from the uploaded file with DSS.
package stubs.cep;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import stubs.pki.TestPki;

/**
 * Serves every path on 127.0.0.1. The form carries a one-time __VIEWSTATE token that an upload must
 * send back (else 400). An upload DSS can read is answered with the file's name, size, SHA-256,
 * each signature (signer, issuer, signing time, level, DSS indication) and the time of the check;
 * any other upload with an error row and no time. With a PKI directory its ca.pem is trusted and
 * revocation is fetched online (OCSP, AIA).
 */
public class CepStandIn {

	private static final String BACK_BUTTON = "<input type=\"submit\" name=\"btnBack\" value=\"Späť\" id=\"btnBack\" class=\"button70\" />";

	private final HttpServer server;

	private final CertificateToken trustedCa;

	private final Set<String> viewStates = ConcurrentHashMap.newKeySet();

	/**
	 * Arguments: port (default 18087), optional PKI directory whose CA is trusted.
	 */
	public static void main(String[] args) throws Exception {
		// As the program does: the Xalan on the classpath refuses the secure attributes DSS sets
		System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18087;
		CepStandIn standIn = start(port, args.length > 1 ? Path.of(args[1]) : null);
		System.out.println("cep stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/Services/Zep/VerifyDocument.aspx");
	}

	public static CepStandIn start(int port, Path pkiDirectory) throws Exception {
		return new CepStandIn(port, pkiDirectory);
	}

	private CepStandIn(int port, Path pkiDirectory) throws Exception {
		this.trustedCa = pkiDirectory != null ? new CertificateToken(TestPki.loadCertificate(pkiDirectory.resolve("ca.pem"))) : null;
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
			int status = 200;
			String page;
			try {
				if ("POST".equals(exchange.getRequestMethod())) {
					Map<String, Part> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
					Part viewState = parts.get("__VIEWSTATE");
					// Each __VIEWSTATE here is a random UUID that is removed on first use, so one
					// form serves one upload and a repeated post gets 400. In ASP.NET, __VIEWSTATE
					// is serialized page state that posting back does not use up.
					if (viewState == null || !viewStates.remove(new String(viewState.content, StandardCharsets.UTF_8))) {
						status = 400;
						page = "<html><body>Invalid viewstate.</body></html>";
					} else {
						page = resultPage(parts.get("fileUpload"));
					}
				} else {
					page = formPage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				status = 500;
				page = "<html><body>Server error.</body></html>";
			}
			byte[] response = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(status, response.length);
			try (OutputStream outputStream = exchange.getResponseBody()) {
				outputStream.write(response);
			}
		}
	}

	private String formPage() {
		String viewState = UUID.randomUUID().toString();
		viewStates.add(viewState);
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Overenie dokumentu</title></head><body>\n"
				+ "<form method=\"post\" action=\"VerifyDocument.aspx\" enctype=\"multipart/form-data\" id=\"form1\">\n"
				+ "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />\n"
				+ "<label for=\"fileUpload\">Dokument:</label> <input type=\"file\" name=\"fileUpload\" id=\"fileUpload\" class=\"file\" />\n"
				+ "<input type=\"submit\" name=\"btnVerify\" value=\"Overiť\" id=\"btnVerify\" class=\"button70\" />\n"
				+ "</form></body></html>";
	}

	private String resultPage(Part file) throws Exception {
		StringBuilder rows = new StringBuilder();
		if (file == null || file.filename == null || file.filename.isEmpty()) {
			row(rows, "Chyba:", "Nebol vybraný žiadny dokument.");
		} else {
			row(rows, "Názov súboru:", file.filename);
			row(rows, "Veľkosť súboru:", file.content.length + " B");
			row(rows, "Odtlačok SHA-256:", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.content)));
			Reports reports = null;
			try {
				SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(file.content, file.filename));
				CommonCertificateVerifier verifier = new CommonCertificateVerifier();
				if (trustedCa != null) {
					CommonTrustedCertificateSource trusted = new CommonTrustedCertificateSource();
					trusted.addCertificate(trustedCa);
					verifier.setTrustedCertSources(trusted);
					verifier.setOcspSource(new OnlineOCSPSource());
					verifier.setAIASource(new DefaultAIASource());
				}
				validator.setCertificateVerifier(verifier);
				reports = validator.validateDocument();
			} catch (UnsupportedOperationException ex) {
				row(rows, "Chyba:", "Formát dokumentu nie je podporovaný.");
			}
			if (reports != null) {
				SimpleReport simpleReport = reports.getSimpleReport();
				row(rows, "Počet podpisov:", String.valueOf(simpleReport.getSignaturesCount()));
				int number = 0;
				for (String id : simpleReport.getSignatureIdList()) {
					String prefix = "Podpis č. " + ++number + " – ";
					SignatureWrapper signature = reports.getDiagnosticData().getSignatureById(id);
					CertificateWrapper certificate = signature.getSigningCertificate();
					row(rows, prefix + "podpisujúci subjekt:", certificate != null ? certificate.getReadableCertificateName() : "neznámy");
					row(rows, prefix + "vydavateľ certifikátu:", certificate != null ? certificate.getCertificateIssuerDN() : "neznámy");
					row(rows, prefix + "čas podpisu (UTC):", signature.getClaimedSigningTime() != null ? utc("dd.MM.yyyy HH:mm:ss", signature.getClaimedSigningTime()) : "neuvedený");
					row(rows, prefix + "formát:", String.valueOf(simpleReport.getSignatureFormat(id)));
					row(rows, prefix + "výsledok overenia:", simpleReport.getIndication(id) + (simpleReport.getSubIndication(id) != null ? " / " + simpleReport.getSubIndication(id) : ""));
				}
				row(rows, "Dátum a čas overenia (UTC):", utc("dd.MM.yyyy HH:mm", simpleReport.getValidationTime()));
			}
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Výsledok overenia</title></head><body>\n"
				+ "<form method=\"post\" action=\"VerifyDocument.aspx\" id=\"form1\">\n<div class=\"result\">\n" + rows + "</div>\n"
				+ BACK_BUTTON + "\n</form></body></html>";
	}

	private static void row(StringBuilder rows, String label, String value) {
		rows.append("<div><label>").append(escape(label)).append("</label><span>").append(escape(value)).append("</span></div>\n");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String utc(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private record Part(String filename, byte[] content) {
	}

	/**
	 * Splits a multipart/form-data body into its parts by name; headers are read as UTF-8.
	 */
	private static Map<String, Part> parseMultipart(String contentType, byte[] body) throws IOException {
		int boundaryStart = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (boundaryStart < 0 || !contentType.startsWith("multipart/form-data")) {
			throw new IOException("Not multipart/form-data: " + contentType);
		}
		String delimiter = "--" + contentType.substring(boundaryStart + 9).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new LinkedHashMap<>();
		for (int start = text.indexOf(delimiter); start >= 0 && !text.startsWith("--", start + delimiter.length()); ) {
			int headersStart = start + delimiter.length() + 2;
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			int next = text.indexOf("\r\n" + delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				throw new IOException("Malformed multipart body.");
			}
			String headers = new String(text.substring(headersStart, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			parts.put(parameter(headers, "name"), new Part(parameter(headers, "filename"), text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
			start = next + 2;
		}
		return parts;
	}

	private static String parameter(String headers, String name) {
		int start = headers.indexOf("; " + name + "=\"");
		return start < 0 ? null : headers.substring(start + name.length() + 4, headers.indexOf('"', start + name.length() + 4));
	}
}
