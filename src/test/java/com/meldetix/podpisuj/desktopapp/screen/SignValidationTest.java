/*
 * Drives the validation screen through the primary stage. open() starts the app and shows a
 * SignValidationController with the given blobs. node(id) searches only the subtree of the visible
 * screen, and finished() polls until a list item is a succeeded ValidateSignatureOperation that a
 * predicate accepts. Because items get replaced on revalidation or timestamping, tests tell the
 * new operation apart by its input or validation time. Portal records are counted before and
 * after, and state changed on the App or the login is restored in finally blocks.
 */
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
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.SignedFixture;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The validation screen: results per signature, file data, reports, "prepare for signing", the
 * document limit, revalidation, and adding (archive) timestamps recorded at the portal.
 */
class SignValidationTest {

    /**
     * A node of the visible screen (the screens of other controllers stay in the scene).
     */
    @SuppressWarnings("unchecked")
    private static <T> T node(String id) throws Exception {
        // The visible screen's root is the first node in the scene whose userData is the visible
        // controller; orElseThrow fails if none matches. The id lookup then runs only inside that
        // root, so same-id controls of hidden screens are ignored.
        return fx(() -> {
            Object controller = App.get().getMainController().getVisibleScreenController();
            return (T) App.get().getPrimaryStage().getScene().getRoot().lookupAll("*").stream()
                    .filter(node -> node.getUserData() == controller).findFirst().orElseThrow().lookup("#" + id);
        });
    }

    /**
     * The lookup runs on the FX thread; the cast is unchecked, and a missing id gives null.
     */
    private static <T> T node(Node parent, String id) throws Exception {
        return fx(() -> (T) parent.lookup("#" + id));
    }

    private static String text(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    /**
     * AppFixture.start() is called here because this class has no setup method, so every test gets
     * a started app before its screen is shown.
     */
    private static ListView<BlobOperation<?>> open(List<Blob> blobs) throws Exception {
        AppFixture.start();
        fx(() -> { App.get().getMainController().showScreen(new SignValidationController(blobs)); return null; });
        return node("listView");
    }

    /**
     * Waits until the list's item at the index is a finished validation that the predicate accepts.
     */
    private static ValidateSignatureOperation finished(ListView<BlobOperation<?>> list, int index, Predicate<ValidateSignatureOperation> predicate) throws Exception {
        // The item is re-read by index on each poll because revalidation and added timestamps
        // replace the operation at that index; the predicate tells the new one apart.
        waitFx(() -> list.getItems().get(index) instanceof ValidateSignatureOperation operation
                && operation.getState() == Worker.State.SUCCEEDED && predicate.test(operation));
        return fx(() -> (ValidateSignatureOperation) list.getItems().get(index));
    }

    /**
     * Only the first signature's level is read; get() is used after finished() has seen the
     * operation succeed.
     */
    private static String level(ValidateSignatureOperation operation) throws Exception {
        SignatureValidationResult result = operation.get();
        return result.getSignatureLevel(result.getSignatureIds().get(0)).name();
    }

    @Test
    void validationShowsSignatureFileDataAndWritesTheReportsZip() throws Exception {
        // The fixture file is an ASiC-E whose signature is expected at XAdES_BASELINE_T with a TSA
        // timestamp.
        FileBlob signed = SignedFixture.sign("asice", "signer", true);
        ListView<BlobOperation<?>> list = open(List.of(signed));
        finished(list, 0, operation -> true);

        assertEquals("1", fx(() -> ((Label) node("labelValidSignaturesCount")).getText()));
        TitledPane signature = fx(() -> ((Accordion) node("accordionSignatures")).getPanes().get(0));
        Node pane = signature.getContent();
        assertTrue(fx(signature::getText).startsWith("Tester Signer ("));
        assertEquals(text("signaturedata.validation_result.indication.total_passed") + " (" + text("dss.signature_qualification.QESIG") + ")",
                fx(() -> ((Label) node(pane, "labelvalidationResult")).getText()));
        assertTrue(fx(() -> ((Label) node(pane, "labelFormat")).getText()).startsWith("XAdES_BASELINE_T ("));
        // Two scope entries match the container's two documents, which are listed in the file data
        // tree below.
        assertEquals(2, fx(() -> ((VBox) node(pane, "vBoxScope")).getChildren().size()));
        assertEquals("Tester Signer", fx(() -> ((Label) ((VBox) node(pane, "vBoxUsedCertificates")).getChildren().get(0)).getText()));
        assertTrue(fx(() -> ((Label) ((VBox) node(pane, "vBoxTimestamps")).getChildren().get(0)).getText()).startsWith("Test TSA\n("));

        // file data: the container and its two documents
        TreeView<Blob> tree = node("treeViewContainerEntries");
        assertEquals(List.of("dokument.txt", "dokument.pdf"), fx(() -> tree.getRoot().getChildren().get(0).getChildren().stream().map(item -> item.getValue().getName()).toList()));
        assertEquals(signed.getName(), fx(() -> ((Hyperlink) node("linkName")).getText()));
        assertEquals("application/vnd.etsi.asic-e+zip", fx(() -> ((Label) node("labelMediaType")).getText()));

        Button report = node("buttonShowReport");
        // The report button is triggered by a primary-button single-click MouseEvent rather than
        // fire().
        fx(() -> { Event.fireEvent(report, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)); return null; });
        // The reports are zipped next to the signed file, and no unzipped reports folder is left
        // behind.
        File zip = new File(signed.getFile().getParentFile(), signed.getName() + ".validation-reports.zip");
        assertTrue(zip.isFile());
        assertFalse(new File(signed.getFile().getParentFile(), signed.getName() + ".validation-reports").exists());
        try (ZipFile entries = new ZipFile(zip)) {
            // Entry names lose any folder prefix, folder entries become empty and are dropped, and
            // the rest are sorted, so the check ignores the zip's layout and order.
            assertEquals(List.of("detailed-report.xml", "detailed-report.xml.pdf", "diagnostic-data.xml", "etsi-report.xml", "simple-report.xml", "simple-report.xml.pdf"),
                    entries.stream().map(ZipEntry::getName).map(name -> name.replaceFirst(".*/", "")).filter(name -> !name.isEmpty()).sorted().toList());
        }
    }

    @Test
    void withoutLoginThreeFilesAreValidatedAndPrepareForSigningHandsThemOn() throws Exception {
        List<Blob> blobs = new ArrayList<>();
        // Four in-memory PDFs are one more than the three the anonymous user may validate.
        for (int i = 0; i < 4; i++) {
            blobs.add(new MemoryBlob(SignedFixture.pdf(), "dokument" + i + ".pdf"));
        }
        ListView<BlobOperation<?>> list = open(blobs);
        // Waits up to 10 seconds for the alert whose header is the anonymous limit text, then
        // presses its OK.
        AppFixture.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane pane
                && text("alert.anonymous_user_document_limit_reached.header").equals(pane.getHeaderText())), 10_000);
        fx(() -> {
            DialogPane pane = (DialogPane) Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(root -> root instanceof DialogPane).findFirst().orElseThrow();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        assertEquals(3, fx(() -> list.getItems().size()));
        for (int i = 0; i < 3; i++) {
            finished(list, i, operation -> true);
        }

        Button prepare = node("buttonPrepareForSigning");
        // The prepare button only becomes enabled after the validations; it hands over the three
        // accepted files in order.
        AppFixture.waitFor(() -> !prepare.isDisabled(), 10_000);
        fx(() -> { prepare.fire(); return null; });
        assertTrue(fx(() -> App.get().getMainController().getVisibleScreenController()) instanceof SignPrepController);
        ListView<BlobOperation<?>> toSign = node("listView");
        assertEquals(List.of("dokument0.pdf", "dokument1.pdf", "dokument2.pdf"), fx(() -> toSign.getItems().stream().map(o -> o.getFirstInput().getName()).toList()));
    }

    @Test
    void tryLaterResultIsValidatedAgainAtTheDeclaredSigningTime() throws Exception {
        FileBlob signed = SignedFixture.sign("pades", "signer", false);
        // The list starts empty; the operation is added by hand so it can use the proxy service.
        ListView<BlobOperation<?>> list = open(List.of());
        // a validation service whose result says: try later
        SignatureValidationService tryLater = (SignatureValidationService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SignatureValidationService.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("validate")) {
                        return method.invoke(new SignatureValidator(), args);
                    }
                    ValidateSignatureOperation real = new ValidateSignatureOperation(signed, SignatureValidator.class, null, null, new ProFormaOperationRecorder());
                    real.run();
                    SignatureValidationResult result = real.get();
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SignatureValidationResult.class},
                            (p, m, a) -> m.getName().equals("getSignatureIndication") ? Indication.INDETERMINATE
                                    : m.getName().equals("getSignatureSubIndication") ? SubIndication.TRY_LATER : m.invoke(result, a));
                });
        ValidateSignatureOperation operation = new ValidateSignatureOperation(signed, tryLater, null, new ProFormaOperationRecorder());
        fx(() -> { list.getItems().add(operation); list.getSelectionModel().select(0); return null; });
        // The operation is run synchronously on the test thread after it is added and selected, so
        // the screen then shows its TRY_LATER result with the revalidate button.
        operation.run();
        SignatureValidationResult result = operation.get();
        Button revalidate = node("buttonRevalidate");
        AppFixture.waitFor(revalidate::isVisible, 10_000);
        assertTrue(fx(revalidate::getText).startsWith(text("signvalidation.revalidate")));

        fx(() -> { revalidate.fire(); return null; });
        // The replacement operation is identified by being validated at a custom time, and that
        // time must equal the first signature's signing time.
        ValidateSignatureOperation again = finished(list, 0, ValidateSignatureOperation::atCustomValidationTime);
        assertEquals(result.getSigningTime(result.getSignatureIds().get(0)), again.get().getValidationTime());
        // Selecting again refreshes the details: the revalidate button is hidden and the
        // validation time is shown in dark orange.
        fx(() -> { list.getSelectionModel().clearAndSelect(0); return null; });
        assertFalse(fx(revalidate::isVisible));
        assertEquals(Color.DARKORANGE, fx(() -> ((Label) node("labelValidationTime")).getTextFill()));
    }

    private static JsonNode records(long tenantId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppFixture.portal.getPort() + "/api/v1/tenants/" + tenantId + "/operations"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@example.test:anna-heslo".getBytes(StandardCharsets.UTF_8))).build();
        return new ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void timestampAndArchiveTimestampAreAddedAndRecordedAtThePortal() throws Exception {
        FileBlob signed = SignedFixture.sign("pades", "signer", false);
        // The private App flag is set by reflection so the archive timestamp can be added; finally
        // sets it back to false.
        Field allowLta = App.class.getDeclaredField("allowLtaExtension");
        allowLta.setAccessible(true);
        allowLta.setBoolean(App.get(), true);
        ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
        try {
            long tenantId = ClientContext.getTenant().getId();
            // Records are counted before opening so that only this test's validations and
            // extensions are compared.
            int recorded = records(tenantId).size();
            ListView<BlobOperation<?>> list = open(List.of(signed));
            finished(list, 0, operation -> true);
            Button add = node("buttonAddTimestamp");
            assertEquals(text("signvalidation.add_timestamp"), fx(add::getText));
            AppFixture.waitFor(() -> !add.isDisabled(), 10_000);
            fx(() -> { add.fire(); return null; });
            // Adding a timestamp replaces the item with a validation of a new file, written beside
            // the input with ".1" before ".pdf".
            assertEquals("PAdES_BASELINE_T", level(finished(list, 0, operation -> operation.getFirstInput() != signed)));
            assertTrue(new File(signed.getFile().getParentFile(), signed.getName().replace(".pdf", ".1.pdf")).isFile());

            // The second menu item switches the add button to archive timestamp mode, as its
            // changed text shows.
            fx(() -> { list.getSelectionModel().select(0); ((MenuButton) node("menuButtonAddTimestamp")).getItems().get(1).fire(); return null; });
            assertEquals(text("signvalidation.add_archive_timestamp"), fx(add::getText));
            AppFixture.waitFor(() -> !add.isDisabled(), 10_000);
            fx(() -> { add.fire(); return null; });
            // The archive timestamp is added to the ".1" output, giving a ".2.pdf" at
            // PAdES_BASELINE_LTA.
            assertEquals("PAdES_BASELINE_LTA", level(finished(list, 0, operation -> operation.getFirstInput().getName().endsWith(".2.pdf"))));

            List<String> titles = new ArrayList<>();
            records(tenantId).forEach(record -> titles.add(record.path("title").asText()));
            // Five records follow the baseline: the first validation, then an extension and a
            // validation for each of the two timestamps.
            assertEquals(List.of("ValidateSignatureOperation", "ExtendSignatureOperation", "ValidateSignatureOperation", "ExtendSignatureOperation", "ValidateSignatureOperation"),
                    titles.subList(recorded, titles.size()));
        } finally {
            ClientContext.logout();
            allowLta.setBoolean(App.get(), false);
        }
    }
}
