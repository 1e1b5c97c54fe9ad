package com.meldetix.podpisuj.desktopapp.ades.nases;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.AppFixture.waitFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.PkiFixture;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.screen.SignValidationController;

import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.cep.CepStandIn;
import stubs.pki.TestPki;

/**
 * A legacy ZEP file validated in the validation screen through the service stand-in, then the
 * rules against a scripted service: the form scrape and the multipart upload, and the failure on an
 * answer without a readable verification time.
 */
class CepValidationTest {

    /**
     * Label of the verification-time row in a service answer; the validator reads the time from
     * the span after it, and the tests build their answers around it.
     */
    private static final String TIME_LABEL = "Dátum a čas overenia (UTC):";

    private static CepStandIn standIn;
    private static HttpServer service;
    private static String form;
    private static String answer;
    /**
     * One entry per request in the form "METHOD User-Agent Content-Type", where an absent header
     * appears as "null" through string concatenation; cleared before a scripted exchange so index
     * 0 is the GET and index 1 the POST.
     */
    private static final List<String> requests = new ArrayList<>();
    /**
     * Holds only the body of the latest request, so after an exchange it is the POST's upload, the
     * GET's empty body having been overwritten.
     */
    private static byte[] posted;

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        standIn = CepStandIn.start(0, PkiFixture.PKI);
        // Ephemeral loopback port with the default backlog; tests read the chosen port from
        // getAddress.
        service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            posted = exchange.getRequestBody().readAllBytes();
            // A GET gets the form page and any other method, such as the upload POST, gets the
            // answer; both fields are read per request, so a test can change them between calls.
            byte[] page = ("GET".equals(exchange.getRequestMethod()) ? form : answer).getBytes(StandardCharsets.UTF_8);
            // The known length makes the reply a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(page);
            }
        });
        service.start();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
        service.stop(0);
        // Clears the URL property so nothing run afterwards reaches a server that is now stopped.
        System.clearProperty("podpisujCepUrl");
    }

    private static void useService(int port) {
        System.setProperty("podpisujCepUrl", "http://127.0.0.1:" + port + "/Services/Zep/VerifyDocument.aspx");
    }

    private static String report(SignatureValidationResult result, int index) throws Exception {
        // Decodes the report at the given index as UTF-8; in these tests index 0 is the HTML
        // report with label and span markup and index 1 the plain-text report.
        return new String(result.getReports().get(index).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An enveloping XAdES signature by the test PKI's signer, saved as a legacy .zep file. */
    private static File signedZep() throws Exception {
        X509Certificate certificate = TestPki.loadCertificate(PkiFixture.PKI.resolve("signer.pem"));
        XAdESSignatureParameters parameters = new XAdESSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
        parameters.setSigningCertificate(new CertificateToken(certificate));
        XAdESService xades = new XAdESService(new CommonCertificateVerifier());
        DSSDocument document = new InMemoryDocument("<podanie>Žiadosť</podanie>".getBytes(StandardCharsets.UTF_8), "podanie.xml");
        // Signs the DSS data-to-sign bytes directly with the signer's private key, using the same
        // SHA-512 with RSA pair that the SignatureValue declares, so no token or signing service
        // is needed.
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(TestPki.loadPrivateKey(PkiFixture.PKI.resolve("signer.key.pem")));
        signature.update(xades.getDataToSign(document, parameters).getBytes());
        DSSDocument signed = xades.signDocument(document, parameters, new SignatureValue(SignatureAlgorithm.RSA_SHA512, signature.sign()));
        // A fresh temporary directory lets the fixed name podpis.zep, which the text report
        // echoes, never clash with an earlier run.
        File file = new File(Files.createTempDirectory("cep").toFile(), "podpis.zep");
        signed.save(file.getAbsolutePath());
        return file;
    }

    @Test
    void zepFileShowsLegacyResultWithServiceRows() throws Exception {
        App app = AppFixture.start();
        useService(standIn.getPort());
        File zep = signedZep();
        byte[] content = Files.readAllBytes(zep.toPath());
        // Taken before validation starts so the reported validation time can be bounded from
        // below.
        Instant before = Instant.now();
        SignValidationController controller = new SignValidationController(List.of(new FileBlob(zep)));
        try {
            fx(() -> { app.getMainController().showScreen(controller); return null; });
            @SuppressWarnings("unchecked")
            ListView<BlobOperation<?>> list = (ListView<BlobOperation<?>>) fx(() -> app.getPrimaryStage().getScene().lookup("#listView"));
            BlobOperation<?> operation = fx(() -> list.getItems().get(0));
            AppFixture.waitFor(() -> operation.isDone(), 60_000);
            // On failure the message shows the operation's exception, or "null" if there is none.
            assertEquals(Worker.State.SUCCEEDED, fx(operation::getState), String.valueOf(fx(operation::getException)));
            assertEquals(app.getResourceBundle().getString("validatesignatureoperation.finished.without_details"), fx(operation::getMessage));

            // A legacy result shows its own pane while the regular DSS result pane stays hidden.
            Node legacy = fx(() -> app.getPrimaryStage().getScene().lookup("#borderPaneLegacyValidationResults"));
            assertTrue(fx(legacy::isVisible));
            assertFalse(fx(() -> app.getPrimaryStage().getScene().lookup("#borderPaneValidationResults").isVisible()));
            WebView webView = (WebView) fx(() -> app.getPrimaryStage().getScene().lookup("#webViewValidationResults"));
            // Polls on the FX thread until the HTML report has loaded into the WebView and shows
            // the signer row.
            waitFx(() -> webView.getEngine().getDocument() != null && webView.getEngine().getDocument().getDocumentElement().getTextContent().contains("podpisujúci subjekt:"));

            SignatureValidationResult result = (SignatureValidationResult) fx(operation::getValue);
            // A legacy result reports -1 as its signature count, while the text report below still
            // states one signature.
            assertEquals(-1, result.getSignaturesCount());
            String text = report(result, 1);
            // The text report starts with "label:value" lines for the file name, the size in
            // bytes, the hex SHA-256 of the exact file bytes and the number of signatures.
            assertTrue(text.startsWith("Názov súboru:podpis.zep\nVeľkosť súboru:" + content.length + " B\nOdtlačok SHA-256:"
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)) + "\nPočet podpisov:1\n"), text);
            assertTrue(text.contains("Podpis č. 1 – formát:XAdES-BASELINE-B\n"), text);
            // The signer's subject appears only in the HTML report, not in the text one.
            assertFalse(text.contains("subjekt") || text.contains("Tester Signer"), text);
            assertTrue(report(result, 0).contains("podpisujúci subjekt:</label><span>Tester Signer<"), report(result, 0));
            // The time of the check, to the minute
            long time = result.getValidationTime().getTime();
            // A time cut to the minute can lie up to 59 seconds before the recorded start, which
            // is why the lower bound allows 60 000 ms.
            assertTrue(time > before.toEpochMilli() - 60_000 && time <= Instant.now().toEpochMilli(), result.getValidationTime().toString());
        } finally {
            // Returns to the main screen and closes the controller even when an assertion fails,
            // so later tests start from the main screen.
            fx(() -> { app.getMainController().showScreen(app.getMainController()); return null; });
            controller.close();
        }
    }

    @Test
    void formInputsArePostedBackAsMultipartWithTheDocument() throws Exception {
        AppFixture.start();
        useService(service.getAddress().getPort());
        // The form has a hidden, a text, a file and a submit input, so the test can show which of
        // them are sent back.
        form = "<form method=\"post\" enctype=\"multipart/form-data\">\n"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"vs/1+\" />\n"
                + "<input type=\"text\" name=\"note\" value=\"left out\" />\n"
                + "<input type=\"file\" name=\"upload\" id=\"upload\" class=\"file\" />\n"
                + "<input type=\"submit\" name=\"btnVerify\" value=\"Overiť\" id=\"btnVerify\" class=\"button70\" />\n</form>";
        answer = "<html><body><div><label>Subjekt:</label><span>Anna</span></div>"
                + "<div><label>" + TIME_LABEL + "</label><span>01.02.2024 10:30</span></div>"
                + "<input type=\"submit\" name=\"btnBack\" value=\"Späť\" id=\"btnBack\" class=\"button70\" /></body></html>";
        // The NUL, 0xff and CRLF bytes make the test prove the file part is sent as raw binary and
        // not re-encoded or line-converted.
        byte[] document = {'<', 'a', '/', '>', 0, (byte) 0xff, '\r', '\n'};
        requests.clear();

        SignatureValidationResult result = new CepValidationService().validate(new MemoryBlob(document, "zmluva č.1.zep"), null);

        // The form is fetched with User-Agent "Signer" and no Content-Type.
        assertEquals("GET Signer null", requests.get(0));
        String contentType = requests.get(1).substring("POST Signer ".length());
        assertTrue(contentType.startsWith("multipart/form-data; boundary="), contentType);
        // Takes the token after '=' and adds the leading dashes, so "multipart/form-data;
        // boundary=XYZ" yields the delimiter "--XYZ".
        String boundary = "--" + contentType.substring(contentType.indexOf('=') + 1);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Hidden and submit inputs go as UTF-8 text parts in form order and the file as a binary
        // octet-stream part named after the blob; the text input "note" is not posted.
        expected.writeBytes((boundary + "\r\nContent-Disposition: form-data; name=\"__VIEWSTATE\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nvs/1+\r\n"
                + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"zmluva č.1.zep\"\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        expected.writeBytes(document);
        expected.writeBytes(("\r\n" + boundary + "\r\nContent-Disposition: form-data; name=\"btnVerify\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nOveriť\r\n"
                + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Decoding both sides as ISO-8859-1 maps each byte to one character, so any byte
        // difference fails while the message stays readable.
        assertEquals(new String(expected.toByteArray(), StandardCharsets.ISO_8859_1), new String(posted, StandardCharsets.ISO_8859_1));

        // Read in UTC; the subject row is left out of the text report, the back button out of both
        assertEquals(Instant.parse("2024-02-01T10:30:00Z"), result.getValidationTime().toInstant());
        // The text report holds only the time row.
        assertEquals(TIME_LABEL + "01.02.2024 10:30\n", report(result, 1));
        assertFalse(report(result, 0).contains("btnBack"));
        // Called on the FX thread, it reads the same answer while the report's WebView loads
        assertEquals(result.getValidationTime(), fx(() -> new CepValidationService().validate(new MemoryBlob(document, "a.zep"), null)).getValidationTime());

        // A form with no file or hidden inputs to fill.
        form = "<form><input type=\"text\" name=\"q\" value=\"\" /></form>";
        requests.clear();
        RuntimeException noInputs = assertThrows(RuntimeException.class, () -> new CepValidationService().validate(new MemoryBlob(document, "a.zep"), null));
        // The structural failure is wrapped, so its message is on the cause.
        assertEquals("Upload form has unexpected structure.", noInputs.getCause().getMessage());
        // Only the GET was made; no upload is attempted once the form is rejected.
        assertEquals(1, requests.size());
    }

    /**
     * The documents inside the legacy containers: a line-wrapped base64 object and an indented XML
     * object of an XML ZEP (its verification data left out), and a ZEPf message in binary encoding.
     */
    @Test
    void legacyContainersGiveTheirDocuments() throws Exception {
        // The run of 80 '%' makes the payload long enough that its MIME base64 form wraps over
        // several lines.
        byte[] pdf = ("%PDF-1.7\n" + "%".repeat(80) + "\n").getBytes(StandardCharsets.ISO_8859_1);
        String xml = "<DataEnvelope>\n  <Object Id=\"zmluva\" Encoding=\"base64\">\n" + Base64.getMimeEncoder().encodeToString(pdf) + "\n  </Object>\n"
                + "  <Object Id=\"podanie\">\n    <podanie>Žiadosť</podanie>\n  </Object>\n"
                + "  <Object Id=\"overenie\">\n    <XMLVerificationDataReferences/>\n  </Object>\n</DataEnvelope>";
        List<Blob> entries = new MemoryBlob(xml.getBytes(StandardCharsets.UTF_8), "podanie.zep").getContainedBlobs();
        // Each object becomes an entry named from its Id with an extension matching its content,
        // and the verification-data object is left out.
        assertEquals(List.of("zmluva.pdf", "podanie.xml"), entries.stream().map(Blob::getName).toList());
        assertArrayEquals(pdf, entries.get(0).openStream().readAllBytes());
        assertTrue(new String(entries.get(1).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("<podanie>Žiadosť</podanie>"));

        // A ZEPf message: a ZIP holding an .eml whose headers give the content type, binary
        // transfer encoding and file name, followed by the raw bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipStream = new ZipOutputStream(zip)) {
            zipStream.putNextEntry(new ZipEntry("podanie.eml"));
            zipStream.write(("Content-Type: application/pdf\r\nContent-Transfer-Encoding: binary\r\nContent-Disposition: filename=\"zmluva.pdf\"\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            zipStream.write(pdf);
        }
        // The blob name is the same .zep as the XML case, so the container kind is told apart by
        // content.
        entries = new MemoryBlob(zip.toByteArray(), "podanie.zep").getContainedBlobs();
        assertEquals("zmluva.pdf", entries.get(0).getName());
        assertArrayEquals(pdf, entries.get(0).openStream().readAllBytes());
    }

    @Test
    void answerWithoutReadableVerificationTimeFails() throws Exception {
        App app = AppFixture.start();
        useService(service.getAddress().getPort());
        // A bare file input with no surrounding form element is enough for the upload to go ahead.
        form = "<input type=\"file\" name=\"upload\" class=\"file\" />";
        MemoryBlob blob = new MemoryBlob("<a/>".getBytes(StandardCharsets.UTF_8), "a.zep");

        // The answer carries only an error row and no verification-time row.
        answer = "<html><body><div><label>Chyba:</label><span>Formát dokumentu nie je podporovaný.</span></div></body></html>";
        ValidateSignatureOperation operation = new ValidateSignatureOperation(blob, CepValidationService.class, null, null, new ProFormaOperationRecorder());
        // Runs the whole operation on the test thread; the failure is stored in the task rather
        // than thrown.
        operation.run();
        // The stored failure comes back as an ExecutionException from get.
        assertThrows(ExecutionException.class, operation::get);
        // The user sees only the general error message, not the service's text.
        assertEquals(app.getResourceBundle().getString("validatesignatureoperation.error.general"), fx(operation::getMessage));

        // A row with whitespace around its label and span, or a time in another form, gives no time
        for (String row : List.of("<div> <label>" + TIME_LABEL + "</label><span>01.02.2024 10:30</span> </div>",
                "<div><label>" + TIME_LABEL + "</label><span>2024-02-01 10:30</span></div>")) {
            answer = "<html><body>" + row + "</body></html>";
            RuntimeException failure = assertThrows(RuntimeException.class, () -> new CepValidationService().validate(blob, null));
            // In both cases the time cannot be read, and the cause is a ParseException.
            assertInstanceOf(ParseException.class, failure.getCause());
        }
    }
}
