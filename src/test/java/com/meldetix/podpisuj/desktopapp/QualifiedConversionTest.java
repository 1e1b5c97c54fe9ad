/*
 * Runs paper-to-electronic (P2E) and electronic-to-paper (E2P) qualified conversions against the
 * portal, the PKI and the validation service that the fixtures start. They run both through the
 * screens (the operation list, the form in a WebView, the authorize button) and by building
 * P2E_Operation and E2P_Operation directly. The screen tests log Anna into tenant 101 with a
 * stored EZZK profile, choose the signer key, fill the form by script and wait for the operation's
 * final state. The direct tests check when an operation is cancelled at construction, which clause
 * XML it accepts, and that a time stamp not later than the conversion fails it. Screen operations
 * record to the portal and records() reads them back, while direct ones use
 * ProFormaOperationRecorder. The @AfterEach method restores the main screen and logs out.
 */
package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.AppFixture.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetix.docusols.rest.api.client.dto.v1_5.EzzkProfile;
import com.meldetix.docusols.rest.api.client.dto.v1_5.TsaProfile;
import com.meldetix.docusols.rest.api.client.dto.v1_5.User;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureCreator;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.ConversionCertificateOfElectronicDocumentToPaperCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.E2P_Operation;
import com.meldetix.podpisuj.desktopapp.operation.blob.P2E_Operation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatFactory;
import com.meldetix.podpisuj.desktopapp.screen.MainController;
import com.meldetix.podpisuj.desktopapp.screen.qconv.E2P_PrepController;
import com.meldetix.podpisuj.desktopapp.screen.qconv.P2E_PrepController;

import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TestPki;

/**
 * Qualified conversion jobs on the tenant with QCSK and a qualified TSA, through the conversion
 * screens as the user drives them, and the rules the conversion operations rest on.
 */
class QualifiedConversionTest {

    /**
     * A fresh directory per test; inputs are written here, and the operations write their outputs
     * next to them.
     */
    @TempDir
    Path dir;

    /** The node of the shown screen (earlier screens stay hidden in the stack). */
    @SuppressWarnings("unchecked")
    static <T> T node(String id) throws Exception {
        // Conversion screens are stacked over earlier ones that stay hidden, so a node is taken
        // only if it and all its ancestors are visible. Returns null if none is visible; the
        // unchecked cast takes the caller's type.
        return fx(() -> (T) App.get().getPrimaryStage().getScene().getRoot().lookupAll("#" + id).stream().filter(node -> {
            for (Node n = node; n != null; n = n.getParent()) {
                if (!n.isVisible()) {
                    return false;
                }
            }
            return true;
        }).findFirst().orElse(null));
    }

    /** Anna on tenant 101, with an EZZK profile stored (the dialog itself is PortalTest's). */
    static void loginWithEzzkProfile() throws Exception {
        // The tenant is selected explicitly after login before the profile is posted for it.
        PortalTest.login(PortalTest.ANNA, "anna-heslo", false);
        PortalTest.selectTenant(101);
        EzzkProfile profile = new EzzkProfile();
        profile.setUsername("ezzk-obec");
        profile.setPassword("ezzk-heslo");
        // With the profile stored, an evidence number is issued without the EZZK dialog.
        ClientContext.getTenantResource().postTenantEzzkProfile(101L, profile);
    }

    static void selectSignerKey() throws Exception {
        // Uses the first key of SignedFixture's "signer" token.
        KeyStoreSignatureTokenConnection token = SignedFixture.token("signer");
        // @AfterEach clears this choice again with nulls.
        fx(() -> { App.get().setTokenKeyEntry(token, token.getKeys().get(0)); return null; });
    }

    static TsaProfile tsa(String url, boolean qualified) throws Exception {
        // Only url and qualified vary; the other profile fields are fixed in the JSON.
        return new ObjectMapper().readValue("{\"name\":\"TSA\",\"url\":\"" + url + "\",\"qualified\":" + qualified + ",\"custom\":false,\"billable\":false}", TsaProfile.class);
    }

    /** An RFC 3161 responder with the PKI's TSA key whose clock is an hour late. */
    static HttpServer lateTsa() throws Exception {
        // The responder signs with the PKI's own TSA certificate and key, so its tokens differ
        // from the PKI's responder only in their time.
        X509Certificate certificate = TestPki.loadCertificate(PkiFixture.PKI.resolve("tsa.pem"));
        PrivateKey key = TestPki.loadPrivateKey(PkiFixture.PKI.resolve("tsa.key.pem"));
        // Port 0 lets the system pick a free loopback port; callers read it back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tsa", exchange -> {
            // try-with-resources closes the exchange once the reply is written.
            try (exchange) {
                TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, certificate),
                        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4.1"));
                generator.addCertificates(new JcaCertStore(List.of(certificate)));
                // The token's generation time is 3,600,000 ms, one hour, before now, with serial
                // number 1, so the time stamp precedes any conversion time the operation has just
                // taken.
                byte[] reply = new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED).generate(new TimeStampRequest(exchange.getRequestBody().readAllBytes()),
                        BigInteger.ONE, new Date(System.currentTimeMillis() - 3_600_000)).getEncoded();
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (Exception ex) {
                // Failures are rethrown as IOException, which the handler method allows.
                throw new IOException(ex);
            }
        });
        server.start();
        return server;
    }

    static String records(long tenantId) throws Exception {
        // Reads a tenant's records over HTTP with Anna's Basic credentials, independent of
        // ClientContext.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppFixture.portal.getPort() + "/api/v1/tenants/" + tenantId + "/operations"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@example.test:anna-heslo".getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    File png(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // A 20×30 RGB image left all black, written as PNG, is the smallest input the P2E
        // operation accepts.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Shows the form of the selected operation: confirms the "no mandate" question, waits for the filled form. */
    static WebView showForm(String screen) throws Exception {
        // The button is enabled only once the operation is ready.
        Button showForm = node("buttonShowForm");
        waitFx(() -> !showForm.isDisabled());
        // runLater, because firing opens the no-mandate question that the test thread must answer
        // while the FX thread waits.
        Platform.runLater(showForm::fire);
        // The question's header key is built from the screen's prefix, for example
        // p2e_prep.alert.certificate_has_no_mandate.header; YES continues to the form.
        PortalTest.press(PortalTest.dialog(text(screen + ".alert.certificate_has_no_mandate.header")), ButtonBar.ButtonData.YES);
        // The form counts as filled once its script has hidden the buttonsPlaceholder element.
        waitFx(() -> node("webView") instanceof WebView view
                && Boolean.TRUE.equals(view.getEngine().executeScript("document.getElementById('buttonsPlaceholder') != null"
                        + " && document.getElementById('buttonsPlaceholder').style.display == 'none'")));
        return node("webView");
    }

    /** Back to the main screen, dropping the conversion screens (later tests look nodes up scene-wide). */
    @AfterEach
    void logout() throws Exception {
        // Runs on the FX thread: clears the key, shows the main screen, removes every other screen
        // (those whose user data is not the main controller) and logs out, so later tests find no
        // stale nodes.
        fx(() -> {
            App.get().setTokenKeyEntry(null, null);
            App.get().getMainController().showScreen(App.get().getMainController());
            ((Pane) App.get().getPrimaryStage().getScene().lookup("#stackPaneScreens")).getChildren()
                    .removeIf(screen -> screen.getUserData() != App.get().getMainController());
            ClientContext.logout();
            return null;
        });
    }

    @Test
    void paperToElectronicSignsDocumentWithCertificateAndRecordsIt() throws Exception {
        AppFixture.start();
        // The PKI provides the TSA the operation time-stamps with.
        PkiFixture.start();
        loginWithEzzkProfile();
        selectSignerKey();
        // a plain PDF: standardized automatically into PDF/A first
        File input = dir.resolve("scan.pdf").toFile();
        // A three-page PDF with blank pages, saved without PDF/A conformance.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(input);
        }
        fx(() -> { App.get().getMainController().showScreen(new P2E_PrepController(List.of(new FileBlob(input)), true)); return null; });
        ListView<BlobOperation> list = node("listView");
        // The first row becomes a P2E_Operation in READY only after the automatic standardization
        // into PDF/A.
        waitFx(() -> list.getItems().get(0) instanceof P2E_Operation op && op.getState() == Worker.State.READY);
        P2E_Operation operation = fx(() -> (P2E_Operation) list.getItems().get(0));

        WebView form = showForm("p2e_prep");
        assertEquals("2", fx(() -> form.getEngine().executeScript("el('OriginalDocumentPageCount').value")));
        // The form fields are reached through the page's own el() function.
        fx(() -> form.getEngine().executeScript("el('OriginalDocumentNonEmptyPageCount_1').value = '3';"));
        fx(() -> { ((Button) node("buttonAuthorize")).fire(); return null; });
        // Authorizing runs the operation; the test waits until it has succeeded, failed or been
        // cancelled.
        waitFx(operation::isInFinalState);

        // On failure, the operation's message becomes the assertion text.
        assertEquals(Worker.State.SUCCEEDED, fx(operation::getState), fx(operation::getMessage));
        File output = ((FileBlob) fx(operation::getValue)).getFile();
        // The output name is the input name, plus ".pdf" from standardization, plus ".asice":
        // scan.pdf becomes scan.pdf.pdf.asice.
        assertEquals(new File(dir.toFile(), "scan.pdf.pdf.asice"), output);
        try (ZipFile zip = new ZipFile(output)) {
            // The container must hold the standardized PDF and a clause entry ending in .xml.xdcf,
            // and its signature must carry a signature time stamp.
            assertTrue(zip.getEntry("scan.pdf.pdf") != null, zip.stream().toList().toString());
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".xml.xdcf")), zip.stream().toList().toString());
            String signature = new String(zip.getInputStream(zip.getEntry("META-INF/signatures001.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(signature.contains("SignatureTimeStamp"), signature);
        }
        // The screen operation records to the portal under tenant 101 with its class name as
        // title.
        String records = records(101);
        assertTrue(records.contains("\"id\":\"" + operation.getId() + "\"") && records.contains("\"title\":\"P2E_Operation\""), records);
    }

    /** An ASiC-E with texts and a PNG, signed (XAdES-B) with the PKI's qualified signer. */
    File signedContainer(String name, String... texts) throws Exception {
        // Each text becomes a "<text>.txt" document, plus podpis.png. For example, ("zmluva")
        // yields zmluva.txt and podpis.png, two signed documents.
        KeyStoreSignatureTokenConnection token = SignedFixture.token("signer");
        List<DSSDocument> documents = new ArrayList<>();
        for (String text : texts) {
            documents.add(new MemoryBlob(text.getBytes(StandardCharsets.UTF_8), text + ".txt"));
        }
        documents.add(new FileBlob(png("podpis.png")));
        File file = dir.resolve(name).toFile();
        SignatureCreator.createASiCwithXAdES(documents, null, token, token.getKeys().get(0), false).save(file.getPath());
        return file;
    }

    static SignatureValidationResult qualifiedValidation(File signed) throws Exception {
        // SW602ValidationService is the service counted as qualified here.
        return validation(signed, SW602ValidationService.class);
    }

    static SignatureValidationResult validation(File signed, Class<? extends SignatureValidationService> service) throws Exception {
        // Only the SW602 service gets the tenant's validation service profile; other services get
        // null. run() then get() return the result in this thread.
        ValidateSignatureOperation validation = new ValidateSignatureOperation(new FileBlob(signed), service,
                service == SW602ValidationService.class ? ClientContext.getTenant().getValidationServiceProfile() : null, null, new ProFormaOperationRecorder());
        validation.run();
        return validation.get();
    }

    E2P_Operation e2p(SignatureValidationResult result, TsaProfile tsa) throws Exception {
        // Built on the FX thread with a fixed ico 12345678, the tenant's name and the converting
        // person's name and position, which the clause must later repeat.
        return fx(() -> new E2P_Operation(result, dir.toFile(), "12345678", "Obec Príklad", tsa, "Anna", "Nováková", "referentka", new ProFormaOperationRecorder()));
    }

    @Test
    void electronicToPaperValidatesQualifiedAndSignsRecord() throws Exception {
        AppFixture.start();
        AdesWpFixture.start();
        try {
            loginWithEzzkProfile();
            selectSignerKey();
            File input = signedContainer("zmluva.asice", "zmluva");
            // E2P_PrepController first validates the container, then puts the conversion in the
            // list.
            fx(() -> { App.get().getMainController().showScreen(new E2P_PrepController(List.of(new FileBlob(input)))); return null; });
            ListView<BlobOperation> list = node("listView");
            waitFx(() -> list.getItems().get(0) instanceof E2P_Operation);
            E2P_Operation operation = fx(() -> (E2P_Operation) list.getItems().get(0));
            // The operation must be READY, with its message as the failure text otherwise.
            assertEquals(Worker.State.READY, fx(operation::getState), fx(operation::getMessage));
            // the validation's row was replaced by the conversion's: the user selects it
            fx(() -> { list.getSelectionModel().clearAndSelect(0); return null; });

            WebView form = showForm("e2p_prep");
            // Authorize is enabled only once the form and the operation are ready.
            waitFx(() -> !((Button) node("buttonAuthorize")).isDisabled());
            fx(() -> {
                // Every text field in the scene, the per-document description fields included,
                // gets "zmluva o dielo".
                App.get().getPrimaryStage().getScene().getRoot().lookupAll(".text-field").forEach(field -> ((TextField) field).setText("zmluva o dielo"));
                // Page counts are set by script before authorizing, and the clause assertion below
                // finds NewDocumentNonEmptyPageCount 2.
                return form.getEngine().executeScript("el('NewDocumentPageCount').value = '1'; el('NewDocumentNonEmptyPageCount').value = '2';"
                        + " el('NewDocumentPageCount_1').value = '1';");
            });
            fx(() -> { ((Button) node("buttonAuthorize")).fire(); return null; });
            waitFx(operation::isInFinalState);

            assertEquals(Worker.State.SUCCEEDED, fx(operation::getState), fx(operation::getMessage));
            File output = ((FileBlob) fx(operation::getValue)).getFile();
            // The E2P output is the clause XML named after the input plus ".xml".
            assertEquals(new File(dir.toFile(), "zmluva.asice.xml"), output);
            String clause = Files.readString(output.toPath());
            // The clause names the signed text document and carries the non-empty page count from
            // the form.
            assertTrue(clause.contains("<AuthorizedDocumentName>zmluva.txt</AuthorizedDocumentName>") && clause.contains("<NewDocumentNonEmptyPageCount>2<"), clause);
            String records = records(101);
            assertTrue(records.contains("\"id\":\"" + operation.getId() + "\"") && records.contains("\"title\":\"E2P_Operation\""), records);
        } finally {
            AdesWpFixture.stop();
        }
    }

    static String codelist(String code, String item) {
        // Builds a codelist element with the item used both as ItemCode and as Slovak ItemName,
        // for example codelist("53", "PNG").
        return "<Codelist><CodelistCode>" + code + "</CodelistCode><CodelistItem><ItemCode>" + item + "</ItemCode><ItemName Language=\"sk\">" + item + "</ItemName></CodelistItem></Codelist>";
    }

    /** A P2E clause as the form gives it, for a PNG input. */
    static String p2eClause(Blob input, String evidenceNumber) {
        // The clause matches what p2e() sets up: the input's name, PNG format, SHA-256 digest of
        // the input, the evidence number after CRN_URI_PREFIX and ico 12345678 after
        // ICO_URI_PREFIX. Its execution time is replaced by the operation's own conversion time.
        return "<ConversionCertificateOfPaperToElectronicDocument xmlns=\"" + P2E_Operation.FORM_NAMESPACE + "\"><OriginalDocumentInfo>"
                + "<OriginalDocumentName>scan</OriginalDocumentName><OriginalDocumentNumberOfSheets>1</OriginalDocumentNumberOfSheets>"
                + "<OriginalDocumentNonEmptyPageCount>1</OriginalDocumentNonEmptyPageCount><OriginalDocumentPaperSize><PaperSize>" + codelist("12", "A4")
                + "</PaperSize><PaperSizeNumberOfSheets>1</PaperSizeNumberOfSheets></OriginalDocumentPaperSize></OriginalDocumentInfo>"
                + "<NewDocumentInfo><NewDocumentName>" + input.getName() + "</NewDocumentName><NewDocumentFormat>" + codelist("53", "PNG") + "</NewDocumentFormat>"
                + "<ElectronicFingerprintValue>" + input.getDigest(DigestAlgorithm.SHA256).getBase64Value() + "</ElectronicFingerprintValue>"
                + "<ElectronicFingerprintCalculationMethod>" + codelist("14", "SHA-256") + "</ElectronicFingerprintCalculationMethod></NewDocumentInfo>"
                + "<ConversionRecordEvidenceNumber>" + P2E_Operation.CRN_URI_PREFIX + evidenceNumber + "</ConversionRecordEvidenceNumber>"
                + "<ConversionExecutionDateTime>2020-01-01T00:00:00</ConversionExecutionDateTime><PersonPerformingConversion><PersonData><PhysicalPerson>"
                + "<PersonName><GivenName>Anna</GivenName><FamilyName>Nováková</FamilyName></PersonName><Position>referentka</Position></PhysicalPerson>"
                + "<LegalSubject><Name>Obec Príklad</Name></LegalSubject><ID><IdentifierType>" + codelist("4001", "7") + "</IdentifierType>"
                + "<IdentifierValue>" + P2E_Operation.ICO_URI_PREFIX + "12345678</IdentifierValue></ID></PersonData></PersonPerformingConversion>"
                + "</ConversionCertificateOfPaperToElectronicDocument>";
    }

    P2E_Operation p2e(Blob input, TsaProfile tsa) throws Exception {
        // Built on the FX thread; a construction failure therefore reaches callers wrapped in
        // ExecutionException.
        return fx(() -> new P2E_Operation(input, dir.toFile(), "12345678", tsa, new ProFormaOperationRecorder()));
    }

    static String text(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    @Test
    void paperToElectronicTakesOnlyStandardizedInputsWithServerTimeAndQualifiedTsa() throws Exception {
        AppFixture.start();
        String tsa = TestPki.BASE_URL + "/tsa";
        // A PNG is accepted as is: the operation reports ready.
        assertEquals(text("p2e_operation.ready"), fx(p2e(new FileBlob(png("a.png")), tsa(tsa, true))::getMessage));
        // XML can be neither converted nor transformed, so the operation is cancelled at
        // construction.
        P2E_Operation xml = p2e(new MemoryBlob("<a/>".getBytes(StandardCharsets.UTF_8), "a.xml"), tsa(tsa, true));
        assertEquals(Worker.State.CANCELLED, fx(xml::getState));
        assertEquals(text("p2e_operation.input_not_convertible"), fx(xml::getMessage));
        P2E_Operation txt = p2e(new MemoryBlob("text".getBytes(StandardCharsets.UTF_8), "a.txt"), tsa(tsa, true));
        // A text file gets a different message: it can be transformed first.
        assertEquals(text("p2e_operation.input_not_convertible_but_transformable"), fx(txt::getMessage));
        // A non-qualified TSA is refused with IllegalArgumentException; the ExecutionException
        // from fx is unwrapped so assertThrows sees the cause.
        assertThrows(IllegalArgumentException.class, () -> { try { p2e(new FileBlob(png("b.png")), tsa(tsa, false)); } catch (ExecutionException ex) { throw ex.getCause(); } });

        // With the portal's home page off, no server time can be read and the operation is
        // cancelled; the finally block turns the page back on for other tests.
        AppFixture.portal.setHomePageAvailable(false);
        try {
            P2E_Operation noTime = p2e(new FileBlob(png("c.png")), tsa(tsa, true));
            assertEquals(Worker.State.CANCELLED, fx(noTime::getState));
            assertEquals(text("p2e_operation.server_time_not_available"), fx(noTime::getMessage));
        } finally {
            AppFixture.portal.setHomePageAvailable(true);
        }
    }

    @Test
    void paperToElectronicClauseMustDescribeTheInputAndGetsTheServerTime() throws Exception {
        AppFixture.start();
        Blob input = new FileBlob(png("scan.png"));
        P2E_Operation operation = p2e(input, tsa(TestPki.BASE_URL + "/tsa", true));
        String clause = p2eClause(input, "KZ-1");
        // A clause is refused with IllegalStateException until its evidence number is set.
        assertThrows(IllegalStateException.class, () -> operation.setAttestationClauseXml(clause));
        operation.setAttestationClauseId("KZ-1");
        // Each variant changes one detail: the name, the format, the digest, the evidence number,
        // the ico or the digest method. Every one must be refused and leave no clause set.
        for (String wrong : new String[]{clause.replace(">scan.png<", ">other.png<"), clause.replace(">PNG<", ">PDFA2<"),
                clause.replace(input.getDigest(DigestAlgorithm.SHA256).getBase64Value(), "AAAA"), clause.replace("/KZ-1<", "/KZ-2<"),
                clause.replace("/12345678<", "/87654321<"), clause.replace(">SHA-256<", ">SHA-1<")}) {
            assertThrows(IllegalArgumentException.class, () -> operation.setAttestationClauseXml(wrong));
            assertNull(operation.getAttestationClauseXml());
        }
        operation.setAttestationClauseXml(clause);
        // The accepted clause's execution time is replaced by the operation's conversion time in
        // central-European ISO 8601 form.
        assertTrue(operation.getAttestationClauseXml().contains("<ConversionExecutionDateTime>"
                + FormatFactory.getISO8601DateCentralEurope(operation.getConversionTime()) + "<"));
    }

    @Test
    void paperToElectronicFailsWhenTheTimestampIsNotLaterThanTheConversion() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        HttpServer tsa = lateTsa();
        try {
            Blob input = new FileBlob(png("scan.png"));
            // The operation time-stamps with lateTsa, whose token time is an hour before the
            // conversion.
            P2E_Operation operation = p2e(input, tsa("http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa", true));
            KeyStoreSignatureTokenConnection token = SignedFixture.token("signer");
            operation.setToken(token);
            operation.setKeyEntry(token.getKeys().get(0));
            operation.setOriginalDocumentDescription("scan");
            operation.setAttestationClauseId("KZ-1");
            operation.setAttestationClauseXml(p2eClause(input, "KZ-1"));
            // run() goes through signing to the time stamp, and the late token fails it with
            // IllegalStateException.
            operation.run();
            ExecutionException failure = assertThrows(ExecutionException.class, operation::get);
            assertInstanceOf(IllegalStateException.class, failure.getCause());
            assertTrue(failure.getCause().getMessage().startsWith("Conversion execution time"), failure.getCause().getMessage());
            // The failed run leaves no scan.png.asice in the directory.
            assertFalse(new File(dir.toFile(), "scan.png.asice").exists());
        } finally {
            tsa.stop(0);
        }
    }

    @Test
    void conversionScreensNeedTheUsersJobTitle() throws Exception {
        AppFixture.start();
        PortalTest.login(PortalTest.ANNA, "anna-heslo", false);
        PortalTest.selectTenant(101);
        Field jobTitle = User.class.getDeclaredField("jobTitle");
        jobTitle.setAccessible(true);
        // A blank job title, set by reflection on the logged-in User, counts as missing.
        jobTitle.set(ClientContext.getUser(), " ");
        MainController main = App.get().getMainController();
        for (String key : new String[]{"main.p2e", "main.e2p"}) {
            // The tiles' buttons are found by their localized texts.
            Button button = fx(() -> (Button) App.get().getPrimaryStage().getScene().getRoot().lookupAll(".button").stream()
                    .filter(node -> node instanceof Button b && text(key).equals(b.getText())).findFirst().orElseThrow());
            // runLater, because the button opens an alert the test must answer.
            Platform.runLater(button::fire);
            PortalTest.press(PortalTest.dialog(text("main.jobtitle_is_empty.header")), ButtonBar.ButtonData.OK_DONE);
            // After the alert the conversion screen is not opened; the main screen stays.
            assertSame(main, fx(main::getVisibleScreenController));
        }
    }

    @Test
    void electronicToPaperNeedsQualifiedValidationServerTimeAndAtMostTenDocuments() throws Exception {
        AppFixture.start();
        AdesWpFixture.start();
        try {
            PortalTest.login(PortalTest.ANNA, "anna-heslo", false);
            PortalTest.selectTenant(101);
            String tsa = TestPki.BASE_URL + "/tsa";
            // Ten texts plus podpis.png make eleven documents, one over the limit, so the
            // operation is cancelled at construction.
            E2P_Operation eleven = e2p(qualifiedValidation(signedContainer("11.asice", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10")), tsa(tsa, true));
            assertEquals(Worker.State.CANCELLED, fx(eleven::getState));
            assertEquals(text("e2p_operation.too_many_documents"), fx(eleven::getMessage));

            // Nine texts plus podpis.png make exactly ten documents, which is accepted.
            File tenDocuments = signedContainer("10.asice", "1", "2", "3", "4", "5", "6", "7", "8", "9");
            SignatureValidationResult ten = qualifiedValidation(tenDocuments);
            assertEquals(Worker.State.READY, fx(e2p(ten, tsa(tsa, true))::getState));
            // The same container validated by SignatureValidator is not a qualified validation and
            // cancels the conversion.
            E2P_Operation notQualified = e2p(validation(tenDocuments, SignatureValidator.class), tsa(tsa, true));
            assertEquals(Worker.State.CANCELLED, fx(notQualified::getState));
            assertTrue(fx(notQualified::getMessage).startsWith("Od 1.3.2022 je potrebné na výkon konverzie použiť kvalifikovanú službu overenia."));
            // Without server time the conversion is cancelled even with a qualified validation;
            // the finally block restores the home page.
            AppFixture.portal.setHomePageAvailable(false);
            try {
                E2P_Operation noTime = e2p(ten, tsa(tsa, true));
                assertEquals(Worker.State.CANCELLED, fx(noTime::getState));
                assertEquals(text("e2p_operation.server_time_not_available"), fx(noTime::getMessage));
            } finally {
                AppFixture.portal.setHomePageAvailable(true);
            }
        } finally {
            AdesWpFixture.stop();
        }
    }

    @Test
    void electronicToPaperClauseMustDescribeEachInputAndItsRecordIsTimestampedAfterTheConversion() throws Exception {
        AppFixture.start();
        AdesWpFixture.start();
        HttpServer tsa = lateTsa();
        try {
            PortalTest.login(PortalTest.ANNA, "anna-heslo", false);
            PortalTest.selectTenant(101);
            SignatureValidationResult result = qualifiedValidation(signedContainer("zmluva.asice", "zmluva"));
            E2P_Operation operation = e2p(result, tsa("http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa", true));
            KeyStoreSignatureTokenConnection token = SignedFixture.token("signer");
            operation.setToken(token);
            operation.setKeyEntry(token.getKeys().get(0));
            operation.setAttestationClauseId("KZ-1");
            // The clause is generated from the operation's own initial clause, so it describes
            // every input correctly and only the altered copies below are wrong.
            String clause = XmlUtils.marshalObject(new ObjectFactory().createConversionCertificateOfElectronicDocumentToPaper(operation.createInitialAttestationClause()),
                    ConversionCertificateOfElectronicDocumentToPaperCType.class);
            // The second input's digest checks that every input is compared, not only the first.
            String second = operation.getInput().get(1).getDigest(DigestAlgorithm.SHA256).getBase64Value();
            for (String wrong : new String[]{clause.replace(">zmluva.txt<", ">ina.txt<"), clause.replace(second, "AAAA"), clause.replace("/KZ-1<", "/KZ-2<"),
                    clause.replace("/12345678<", "/87654321<")}) {
                assertThrows(IllegalArgumentException.class, () -> operation.setAttestationClauseXml(wrong));
            }
            operation.setAttestationClauseXml(clause);
            assertTrue(operation.getAttestationClauseXml().contains("<ConversionExecutionDateTime>"
                    + FormatFactory.getISO8601DateCentralEurope(operation.getConversionTime()) + "<"));

            // Every input needs a description before run().
            operation.getInput().forEach(document -> operation.setOriginalDocumentDescription(document, "zmluva"));
            // run() reaches the time stamp; the late token fails the operation with
            // IllegalStateException.
            operation.run();
            ExecutionException failure = assertThrows(ExecutionException.class, operation::get);
            assertInstanceOf(IllegalStateException.class, failure.getCause());
            assertTrue(failure.getCause().getMessage().startsWith("Conversion execution time"), failure.getCause().getMessage());
        } finally {
            tsa.stop(0);
            AdesWpFixture.stop();
        }
    }
}
