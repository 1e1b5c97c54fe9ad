package com.meldetix.podpisuj.desktopapp.screen;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.AppFixture.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.PkiFixture;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignaturePosition;
import com.meldetix.podpisuj.desktopapp.crypto.TokenRemovedException;
import com.meldetix.podpisuj.desktopapp.crypto.UserTypeAwarePasswordInputCallback;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.QueryKeyStoreOperation;
import com.meldetix.podpisuj.desktopapp.operation.SecusignKeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.SmartCardKeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.SignOperation;

import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.cades.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.concurrent.Worker.State;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.secusign.SecusignStandIn;

/**
 * Signing from the sign screen (SignPrep, then SignExec as the program joins them) with the smart
 * card stand-in or the SecuSign stand-in as key; each output is checked by DSS's own validator.
 */
class SignTest {

    /**
     * All inputs and outputs live here, and start() deletes the directory before every test, so
     * asserted output names such as contract.1.pdf or "(2).asice" are reached from an empty
     * folder.
     */
    static final Path DIR = Path.of("target/sign-test");

    /** What a finished sign operation left, read on the FX thread. */
    record Done(State state, String message, Blob value) {
        /**
         * The value is cast to FileBlob, so this only works for an operation that succeeded with a
         * file result; on a failed operation it throws instead of returning a file.
         */
        File file() {
            return ((FileBlob) value).getFile();
        }
    }

    /**
     * PIN callback for the card query: it returns the same PIN for every user type, with 0 as the
     * second Result component, and a fresh char array on each call.
     */
    private record Pin(String pin) implements UserTypeAwarePasswordInputCallback {
        @Override
        public Result getPassword(long userType) {
            return new Result(pin.toCharArray(), 0);
        }

        @Override
        public char[] getPassword() {
            return pin.toCharArray();
        }
    }

    /**
     * Started lazily by useHsmKey and kept in this static field; nothing in this class stops it,
     * so later tests reuse the same instance and port.
     */
    private static SecusignStandIn hsm;

    /**
     * Runs the query synchronously on the caller's thread and takes the first token with its key
     * list; an empty result would make next() throw NoSuchElementException.
     */
    private static Map.Entry<SignatureTokenConnection, List<DSSPrivateKeyEntry>> open(QueryKeyStoreOperation query) throws Exception {
        query.run();
        return query.get().entrySet().iterator().next();
    }

    /** The card's key, chosen as the select-key screen does. */
    static DSSPrivateKeyEntry useCardKey() throws Exception {
        // The card is addressed by reader name, ATR and PKCS#11 module path, and its PIN is
        // supplied through Pin, so no dialog appears when the card key is used.
        Map.Entry<SignatureTokenConnection, List<DSSPrivateKeyEntry>> token = open(new QueryKeyStoreOperation(new SmartCardKeyStoreMetadata(
                "Test Card Reader 00 00", "3B88800154455354434152440B", "/usr/local/lib/test-smartcard/libp11shim.so"), new Pin("1234")));
        // The token and its first key are set on the FX thread; the same first key is returned so
        // a test can sign with it directly.
        fx(() -> { App.get().setTokenKeyEntry(token.getKey(), token.getValue().get(0)); return null; });
        return token.getValue().get(0);
    }

    /** The SecuSign HSM's key; its PIN is asked by the program's PIN dialog at signing. */
    private static void useHsmKey() throws Exception {
        // Started only once, with the fixture PKI and the same user, password and PIN that the
        // metadata and the tests below repeat.
        if (hsm == null) {
            hsm = SecusignStandIn.start(PkiFixture.PKI, 0, "tester", "secret", "1234");
        }
        Map.Entry<SignatureTokenConnection, List<DSSPrivateKeyEntry>> token = open(new QueryKeyStoreOperation(
                new SecusignKeyStoreMetadata("http://127.0.0.1:" + hsm.getPort() + "/", "tester", "secret", null, null), new DialogPasswordInputCallback()));
        fx(() -> { App.get().setTokenKeyEntry(token.getKey(), token.getValue().get(0)); return null; });
    }

    /**
     * For a .pdf name a blank one-page PDF is written and the text is ignored, which is why
     * callers pass null; any other name gets the text as content. An existing file is overwritten.
     */
    static File file(String name, String text) throws Exception {
        Files.createDirectories(DIR);
        File file = DIR.resolve(name).toFile();
        if (name.endsWith(".pdf")) {
            try (PDDocument document = new PDDocument()) {
                document.addPage(new PDPage());
                document.save(file);
            }
        } else {
            Files.writeString(file.toPath(), text);
        }
        return file;
    }

    static List<Blob> blobs(File... files) {
        List<Blob> blobs = new ArrayList<>();
        for (File file : files) {
            blobs.add(new FileBlob(file));
        }
        return blobs;
    }

    /** The control injected into the screen controller's field of that name. */
    @SuppressWarnings("unchecked")
    static <T> T node(Object controller, String field) throws Exception {
        // getDeclaredField sees only fields declared on the controller's own class, and
        // setAccessible lets the test read private control fields; the cast is unchecked, so a
        // wrong T fails only where the caller uses it.
        java.lang.reflect.Field declared = controller.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        return (T) declared.get(controller);
    }

    /** Answers an open PIN dialog (null presses Cancel; the cache box is ticked); false while none is open. */
    private static boolean answerPin(String pin) {
        // Every open window is scanned for a dialog pane that holds a password field; alerts
        // without one are skipped, so answerPin and closeAlert don't take each other's dialogs.
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null && window.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane
                    && pane.lookup(".password-field") instanceof PasswordField field) {
                // Ticking the cache box makes the PIN stay cached for the caching period, which
                // the HSM test needs to see one prompt for two files.
                if (pane.lookup(".check-box") instanceof CheckBox cache) {
                    cache.setSelected(true);
                }
                // A null PIN leaves the field empty and fires Cancel, which the cancelled-PIN test
                // expects to end as CANCELLED.
                field.setText(pin != null ? pin : "");
                ((Button) pane.lookupButton(pin != null ? ButtonType.OK : ButtonType.CANCEL)).fire();
                // Only one dialog is answered per call; waitFx calls again on its next poll for
                // any further prompt.
                return true;
            }
        }
        return false;
    }

    /** Closes an open alert; false while none is open. */
    static boolean closeAlert() {
        // Matches only a window whose scene root is itself a dialog pane with an OK button, and
        // fires OK on the first such window.
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane && pane.lookupButton(ButtonType.OK) != null) {
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the sign screen with the files (as a drop on the sign tile does), applies the settings,
     * presses Sign, answers PIN dialogs with the PIN and waits for the sign exec screen's operations.
     */
    static List<Done> sign(SignPrepController prep, Consumer<SignPrepController> settings, String pin, AtomicInteger pinsAsked) throws Exception {
        // The settings run right after showScreen in the same FX task, so they act on the controls
        // of the screen now shown.
        fx(() -> { App.get().getMainController().showScreen(prep); settings.accept(prep); return null; });
        // Sign must switch to the exec screen within this FX task; the next call reads the visible
        // controller, and the assertion fails if it is not a SignExecController.
        fx(() -> { ((Button) node(prep, "buttonSign")).fire(); return null; });
        Object exec = fx(() -> App.get().getMainController().getVisibleScreenController());
        assertTrue(exec instanceof SignExecController);
        ListView<SignOperation> list = node(exec, "listView");
        // The items are copied once, so the wait below tracks exactly the operations that existed
        // when the exec screen opened.
        List<SignOperation> operations = fx(() -> new ArrayList<>(list.getItems()));
        // Each poll first answers any open PIN dialog and counts it, then reports done only when
        // every operation is in a final state; a prompt that is still open keeps the operations
        // from finishing.
        waitFx(() -> {
            if (answerPin(pin)) {
                pinsAsked.incrementAndGet();
            }
            return operations.stream().allMatch(o -> o.isInFinalState());
        });
        // State, message and value are read inside fx so they are taken on the FX thread after all
        // operations ended.
        return fx(() -> operations.stream().map(o -> new Done(o.getState(), o.getMessage(), o.getValue())).toList());
    }

    static List<Done> sign(List<Blob> blobs, Consumer<SignPrepController> settings) throws Exception {
        // With a null PIN any PIN dialog is cancelled, so this overload suits the card key, whose
        // PIN was given at query time.
        return sign(new SignPrepController(blobs, null, null, null, null), settings, null, new AtomicInteger());
    }

    @SuppressWarnings("unchecked")
    static <T extends BlobOperation> T listed(SignPrepController prep, int index) throws Exception {
        ListView<BlobOperation> list = node(prep, "listView");
        return (T) list.getItems().get(index);
    }

    /**
     * Only the fixture CA is trusted, and revocation data is fetched online through OCSP.
     */
    static SimpleReport validate(File file) throws Exception {
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(file));
        CommonCertificateVerifier verifier = new CommonCertificateVerifier();
        CommonTrustedCertificateSource trusted = new CommonTrustedCertificateSource();
        trusted.addCertificate(DSSUtils.loadCertificate(PkiFixture.PKI.resolve("ca.pem").toFile()));
        verifier.setTrustedCertSources(trusted);
        verifier.setOcspSource(new OnlineOCSPSource());
        validator.setCertificateVerifier(verifier);
        return validator.validateDocument().getSimpleReport();
    }

    /**
     * Every signature must have the expected level and TOTAL_PASSED; the sub-indication becomes
     * the failure message, and "" turns a null one into "null".
     */
    static void assertSigned(File file, SignatureLevel level, int signatures) throws Exception {
        SimpleReport report = validate(file);
        assertEquals(signatures, report.getSignaturesCount());
        for (String id : report.getSignatureIdList()) {
            assertEquals(level, report.getSignatureFormat(id));
            assertEquals(Indication.TOTAL_PASSED, report.getIndication(id), report.getSubIndication(id) + "");
        }
    }

    /**
     * The user argument is "name:password" in one string, sent as Basic authorization; the JSON
     * array that comes back is compared by size before and after signing.
     */
    static JsonNode records(long tenantId, String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppFixture.portal.getPort() + "/api/v1/tenants/" + tenantId + "/operations"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8))).build();
        return new ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    static String text(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    /**
     * The app and PKI fixtures start before DIR is wiped, so every test begins with an empty
     * working directory.
     */
    @BeforeEach
    void start() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        FileUtils.deleteDirectory(DIR.toFile());
    }

    @AfterEach
    void backToMainScreen() throws Exception {
        // Going back to the main screen and clearing the key on the FX thread means the next test
        // must choose its key again; the caching period goes back to 5 for tests that change it.
        fx(() -> { App.get().getMainController().showScreen(App.get().getMainController()); App.get().setTokenKeyEntry(null, null); return null; });
        ClientContext.logout();
        UserData.setSignaturePinCachingPeriod(5);
    }

    @Test
    void pdfIsSignedAsPAdESBWithAVisibleSignatureAndReasonNextToTheInput() throws Exception {
        useCardKey();
        File input = file("contract.pdf", null);
        // Consumer cannot throw checked exceptions, so reflection failures are wrapped in
        // IllegalStateException.
        List<Done> done = sign(blobs(input), prep -> {
            try {
                // what a click on the page thumbnail and the reason field set
                SignOperation listed = listed(prep, 0);
                assertFalse(listed.isCreateASiC());
                // Setting a position on the PDF operation makes the signature visible; the check
                // further down requires its widget to have a positive width.
                listed.setSignaturePosition(new SignaturePosition(0, 0.1, 0.1, 0.4, 0.1, "?", (byte[]) null));
                ((javafx.scene.control.TextField) node(prep, "textFieldSignatureReason")).setText("Schválené");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals(State.SUCCEEDED, done.get(0).state(), done.get(0).message());
        // The signed PDF is written beside the input, with ".1" put before the extension.
        assertEquals(DIR.resolve("contract.1.pdf").toFile().getAbsoluteFile(), done.get(0).file().getAbsoluteFile());
        assertSigned(done.get(0).file(), SignatureLevel.PAdES_BASELINE_B, 1);
        try (PDDocument signed = Loader.loadPDF(done.get(0).file())) {
            PDSignature signature = signed.getLastSignatureDictionary();
            assertEquals("Schválené", signature.getReason());
            assertTrue(signed.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth() > 0);
        }
    }

    @Test
    void xmlGoesIntoAsicEAtTLevelWithTheHsmKeyAskingThePinOnceAndIsRecorded() throws Exception {
        useHsmKey();
        // Logging in before counting makes the baseline count the same tenant's records that
        // signing will add to.
        ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
        int recorded = records(101, "anna@example.test:anna-heslo").size();
        // A 30 caching period lets the PIN given for the first file serve the second, so exactly
        // one prompt is expected.
        UserData.setSignaturePinCachingPeriod(30);
        AtomicInteger pinsAsked = new AtomicInteger();
        // Both XML files are signed separately with a timestamp, so each gives its own ASiC-E
        // named <input>.asice at XAdES_BASELINE_T.
        List<Done> done = sign(new SignPrepController(blobs(file("a.xml", "<a>1</a>"), file("b.xml", "<b>2</b>")), null, null, null, null),
                prep -> fxSelect(prep, "checkBoxAddTimestamp"), "1234", pinsAsked);
        assertEquals(1, pinsAsked.get());
        for (Done one : done) {
            assertEquals(State.SUCCEEDED, one.state(), one.message());
            assertTrue(one.file().getName().matches("[ab]\\.xml\\.asice"));
            assertSigned(one.file(), SignatureLevel.XAdES_BASELINE_T, 1);
            assertEquals(ASiCContainerType.ASiC_E, validate(one.file()).getContainerType());
        }
        JsonNode records = records(101, "anna@example.test:anna-heslo");
        // One record per file is added: the first new one is titled SignOperation, and its input
        // says a timestamp was used.
        assertEquals(recorded + 2, records.size());
        assertEquals("SignOperation", records.get(recorded).path("title").asText());
        assertTrue(records.get(recorded).at("/input/signatureParameters/useTimestamp").asBoolean());
    }

    @Test
    void filesAreSignedTogetherThenIntoTheExistingAsicEAndAnAsicSWithCAdESGetsCAdES() throws Exception {
        DSSPrivateKeyEntry key = useCardKey();
        // Signing together gives one container for both files, named from the
        // signprep.output_filename text followed by "(2).asice".
        List<Done> together = sign(blobs(file("a.txt", "a"), file("b.xml", "<b/>")), prep -> fxSelect(prep, "checkBoxSignTogether"));
        assertEquals(1, together.size());
        assertEquals(text("signprep.output_filename") + "(2).asice", together.get(0).file().getName());
        assertSigned(together.get(0).file(), SignatureLevel.XAdES_BASELINE_B, 1);

        // REUSE_ASIC adds c.txt into the container just made, so the output gets ".1" before
        // ".asice" and holds two signatures.
        List<Done> reused = sign(new SignPrepController(blobs(together.get(0).file(), file("c.txt", "c")), null, null, SignPrepController.MultipleFilesApproach.REUSE_ASIC, null),
                prep -> {}, null, new AtomicInteger());
        assertEquals(text("signprep.output_filename") + "(2).1.asice", reused.get(0).file().getName());
        assertSigned(reused.get(0).file(), SignatureLevel.XAdES_BASELINE_B, 2);

        // an ASiC-S with a CAdES signature made elsewhere
        ASiCWithCAdESSignatureParameters parameters = new ASiCWithCAdESSignatureParameters();
        parameters.aSiC().setContainerType(ASiCContainerType.ASiC_S);
        parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
        parameters.setSigningCertificate(key.getCertificate());
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        ASiCWithCAdESService service = new ASiCWithCAdESService(new CommonCertificateVerifier());
        DSSDocument content = new FileDocument(file("d.txt", "d"));
        ToBeSigned toBeSigned = service.getDataToSign(content, parameters);
        // The data to sign is signed through the token connection that useCardKey installed on the
        // App, with SHA-256 as in the parameters.
        DSSDocument asics = service.signDocument(content, parameters, App.get().getTokenKeyEntry().getKey().sign(toBeSigned, DigestAlgorithm.SHA256, key));
        asics.save(DIR.resolve("d.asics").toString());
        List<Done> cades = sign(blobs(DIR.resolve("d.asics").toFile()), prep -> {});
        assertEquals("d.1.asics", cades.get(0).file().getName());
        assertSigned(cades.get(0).file(), SignatureLevel.CAdES_BASELINE_B, 2);
    }

    @Test
    void outputGoesToTheOutputFolderAndTheInputToTheProcessedFolder() throws Exception {
        useCardKey();
        // The output and processed folders for esig are set here and reset in finally, so later
        // tests write beside their inputs again.
        File output = Files.createDirectories(DIR.resolve("out")).toFile();
        File processed = Files.createDirectories(DIR.resolve("done")).toFile();
        UserData.setOutputDir(AppFunction.esig, output.getAbsolutePath());
        UserData.setProcessedDir(AppFunction.esig, processed.getAbsolutePath());
        try {
            List<Done> done = sign(blobs(file("a.txt", "a")), prep -> {});
            assertEquals(new File(output, "a.txt.asice").getAbsoluteFile(), done.get(0).file().getAbsoluteFile());
            assertTrue(new File(processed, "a.txt").isFile());
            // The input is moved to the processed folder, not copied, so it is gone from DIR.
            assertFalse(DIR.resolve("a.txt").toFile().exists());
        } finally {
            UserData.setOutputDir(AppFunction.esig, null);
            UserData.setProcessedDir(AppFunction.esig, null);
        }
    }

    @Test
    void aRefusedRecordDeletesTheOutputAndStopsTheRest() throws Exception {
        useCardKey();
        // With this login the portal refuses the record, so the first operation fails with the
        // recording error and its output is deleted.
        ClientContext.loginWithPassword("jan@example.test", "jan-heslo", false);
        List<Done> done = sign(blobs(file("a.txt", "a"), file("b.txt", "b")), prep -> {});
        assertEquals(State.FAILED, done.get(0).state());
        assertEquals(text("operation.failed.recording_error"), done.get(0).message());
        // the next one is stopped: cancelled while queued, or interrupted while recording
        assertFalse(done.get(1).state() == State.SUCCEEDED);
        assertFalse(DIR.resolve("a.txt.asice").toFile().exists());
        assertFalse(DIR.resolve("b.txt.asice").toFile().exists());
    }

    @Test
    void wrongAndCancelledPinAndARemovedTokenShowTheirMessages() throws Exception {
        useHsmKey();
        UserData.setSignaturePinCachingPeriod(0);
        List<Done> wrong = sign(new SignPrepController(blobs(file("a.txt", "a")), null, null, null, null), prep -> {}, "9999", new AtomicInteger());
        assertEquals(State.FAILED, wrong.get(0).state());
        assertEquals(text("token.pin_incorrect"), wrong.get(0).message());
        // A null PIN presses Cancel in the dialog, giving CANCELLED with the user-cancel message.
        List<Done> cancelled = sign(new SignPrepController(blobs(file("a.txt", "a")), null, null, null, null), prep -> {}, null, new AtomicInteger());
        assertEquals(State.CANCELLED, cancelled.get(0).state());
        assertEquals(text("operation.cancelled.by_the_user"), cancelled.get(0).message());

        // a card pulled out answers the signature with the provider's removal error
        DSSPrivateKeyEntry key = useCardKey();
        // Every call on this proxy throws whatever tryConvert makes of a provider "Token has been
        // removed" error, so signing fails as with a pulled card.
        SignatureTokenConnection pulled = (SignatureTokenConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SignatureTokenConnection.class},
                (proxy, method, args) -> { throw TokenRemovedException.tryConvert(new DSSException(new ProviderException("Token has been removed"))); });
        // The key entry stays the real card's; only the connection is replaced.
        fx(() -> { App.get().setTokenKeyEntry(pulled, key); return null; });
        List<Done> removed = sign(blobs(file("a.txt", "a")), prep -> {});
        assertEquals(State.FAILED, removed.get(0).state());
        assertEquals(text("token.removed"), removed.get(0).message());
    }

    @Test
    void signScreenRulesForTimestampTypeAndTheAnonymousLimit() throws Exception {
        useCardKey();
        File pdf = file("a.pdf", null);
        // Four files are opened without login; the anonymous limit alert is closed and the list
        // keeps three. The PDF is not put into ASiC, the text files are, and the timestamp box is
        // disabled and cleared.
        SignPrepController prep = new SignPrepController(blobs(pdf, file("b.txt", "b"), file("c.txt", "c"), file("d.txt", "d")), null, null, null, null);
        fx(() -> { App.get().getMainController().showScreen(prep); return null; });
        waitFx(SignTest::closeAlert);
        CheckBox timestamp = node(prep, "checkBoxAddTimestamp");
        fx(() -> {
            assertEquals(3, ((ListView<?>) node(prep, "listView")).getItems().size());
            assertFalse(((SignOperation) listed(prep, 0)).isCreateASiC());
            assertTrue(((SignOperation) listed(prep, 1)).isCreateASiC());
            assertTrue(timestamp.isDisabled());
            assertFalse(timestamp.isSelected());
            return null;
        });

        // With T and ASiC preferred, logging in enables and ticks the timestamp box; switching to
        // the user's second tenant disables and clears it again. A new screen then puts even a PDF
        // into ASiC.
        UserData.setPreferredSignatureLevel("T");
        UserData.setPreferredSignatureType("ASiC");
        try {
            ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
            fx(() -> {
                assertFalse(timestamp.isDisabled());
                assertTrue(timestamp.isSelected());
                ClientContext.setTenant(ClientContext.getUser().getTenants()[1]);
                assertTrue(timestamp.isDisabled());
                assertFalse(timestamp.isSelected());
                return null;
            });
            SignPrepController preferAsic = new SignPrepController(blobs(pdf), null, null, null, null);
            fx(() -> { App.get().getMainController().showScreen(preferAsic); return null; });
            assertTrue(fx(() -> ((SignOperation) listed(preferAsic, 0)).isCreateASiC()));
        } finally {
            UserData.setPreferredSignatureLevel(null);
            UserData.setPreferredSignatureType(null);
        }
    }

    @Test
    void anImageIsStandardizedToPngOnTheSignScreenBeforeSigning() throws Exception {
        useCardKey();
        File jpg = DIR.resolve("scan.jpg").toFile();
        Files.createDirectories(DIR);
        // A 20×10 RGB JPEG is the input, so the standardize button has an image to convert.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        SignPrepController prep = new SignPrepController(blobs(jpg), null, null, null, null);
        fx(() -> { App.get().getMainController().showScreen(prep); ((Button) node(prep, "buttonStandardizeFormat")).fire(); return null; });
        // The list item at index 0 may be replaced, so it is re-read on each poll until it is a
        // SignOperation whose input is a PNG.
        waitFx(() -> listed(prep, 0) instanceof SignOperation sign && sign.getFirstInput().isPng());
        List<Done> done = sign(prep, p -> {}, null, new AtomicInteger());
        // The PNG keeps the original name with ".png" appended, and ".asice" follows.
        assertEquals("scan.jpg.png.asice", done.get(0).file().getName());
        assertSigned(done.get(0).file(), SignatureLevel.XAdES_BASELINE_B, 1);
    }

    /**
     * Wraps reflection exceptions so it can run inside Consumer settings; callers run it on the FX
     * thread, since sign applies settings within fx.
     */
    private static void fxSelect(Object controller, String checkBox) {
        try {
            ((CheckBox) node(controller, checkBox)).setSelected(true);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
