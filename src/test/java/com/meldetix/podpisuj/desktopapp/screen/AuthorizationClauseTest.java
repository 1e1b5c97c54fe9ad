/*
 * Drives the authorization clause job end to end on the running application and checks the rules
 * the clause applies to its input. The main test signs a PDF and feeds it to the prep screen as
 * the file chooser would. It fills the identifier in the HTML form, submits, and then checks three
 * things: the XML written next to the input, the operation record at the local portal, and the
 * printable PDF left in the temp directory. A second test checks that a user without a job title
 * gets a dialog and stays on the main screen. The remaining tests build clause operations directly
 * through clause() and check refusals and how the name and identifier are derived. Every test logs
 * in first and logs out in a finally block, so later tests start with no session.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.AppFixture.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.SignedFixture;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureCreator;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.AuthorizationClauseOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.screen.authorizationclause.AuthorizationClausePrepController;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLInputElement;

/**
 * The authorization clause job from the main screen tile (validation, clause, form, saved XML,
 * portal record, print PDF), then the clause rules: suitable inputs and signatures, the document
 * name and identifier.
 */
class AuthorizationClauseTest {

    /**
     * Signs with the test PKI's key (signer or revoked) through the program's SignatureCreator:
     * PAdES for one PDF, otherwise an ASiC-E with XAdES.
     */
    static Blob sign(String key, String name, DSSDocument... documents) throws Exception {
        // The token is closed by the try block after signing, and the keystore's first key is
        // used. Only a single document whose name ends in .pdf gets PAdES; several documents, or a
        // single non-PDF, go into an ASiC-E with XAdES.
        try (KeyStoreSignatureTokenConnection token = SignedFixture.token(key)) {
            DSSDocument signed = documents.length == 1 && documents[0].getName().endsWith(".pdf")
                    ? SignatureCreator.createPAdES(documents[0], null, null, null, token, token.getKeys().get(0), false)
                    : SignatureCreator.createASiCwithXAdES(List.of(documents), null, token, token.getKeys().get(0), false);
            // The signed bytes are stored under the given name, which can differ from the names of
            // the signed documents; the name tests rely on that difference.
            return new MemoryBlob(signed.openStream(), name);
        }
    }

    static DSSDocument pdf(String name) throws Exception {
        // Every PDF has the same fixture content; only the name differs.
        return new InMemoryDocument(SignedFixture.pdf(), name);
    }

    static DSSDocument file(String name, String text) {
        return new InMemoryDocument(text.getBytes(StandardCharsets.UTF_8), name);
    }

    /**
     * Validates with DSS and builds the clause as the prep screen does.
     */
    static AuthorizationClauseOperation clause(Blob blob) throws Exception {
        // Validation runs synchronously on the calling thread, so the result is ready when get is
        // called. The clause operation is then constructed through fx, where these tests read all
        // worker state.
        ValidateSignatureOperation validation = new ValidateSignatureOperation(blob, SignatureValidator.class, null, null, new ProFormaOperationRecorder());
        validation.run();
        SignatureValidationResult result = validation.get();
        return fx(() -> new AuthorizationClauseOperation(result, null, new ProFormaOperationRecorder()));
    }

    /**
     * The node with the id on the shown screen (hidden screens stay in the scene).
     */
    static Node node(String id) throws Exception {
        // lookupAll also finds nodes of screens that are hidden but still in the scene. A match is
        // therefore kept only if it and every ancestor up to the root are visible; the first kept
        // match is returned, or null.
        return fx(() -> App.get().getPrimaryStage().getScene().getRoot().lookupAll("#" + id).stream().filter(node -> {
            for (Node parent = node; parent != null; parent = parent.getParent()) {
                if (!parent.isVisible()) {
                    return false;
                }
            }
            return true;
        }).findFirst().orElse(null));
    }

    @Test
    void clauseIsCompletedInTheFormSavedRecordedAndPrinted() throws Exception {
        AppFixture.start();
        ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
        try {
            Path dir = Files.createTempDirectory("clause");
            File input = dir.resolve("Kúpna zmluva.pdf").toFile();
            // The input is named without an identifier prefix, so the clause cannot be completed
            // until the form supplies one.
            sign("signer", input.getName(), pdf(input.getName())).save(input.getAbsolutePath());
            // The start time bounds the later temp-directory search, so a PDF left by an earlier
            // run cannot satisfy it.
            long started = System.currentTimeMillis();

            // the main screen tile opens the prep screen; the files come as from the file chooser
            AuthorizationClausePrepController prep = fx(() -> {
                App.get().getMainController().showScreen(App.get().getMainController());
                ((Button) ((VBox) node("vBoxAuthorizationClause")).getChildren().get(0)).fire();
                return (AuthorizationClausePrepController) App.get().getMainController().getVisibleScreenController();
            });
            // addFilesToList is private, so reflection calls it with the list the file chooser
            // would have returned.
            Method addFiles = AuthorizationClausePrepController.class.getDeclaredMethod("addFilesToList", List.class);
            addFiles.setAccessible(true);
            fx(() -> addFiles.invoke(prep, List.of(input)));
            @SuppressWarnings("unchecked")
            ListView<BlobOperation> listView = (ListView<BlobOperation>) node("listView");
            // The list item becomes an AuthorizationClauseOperation only after validation finishes
            // in the background, so the test waits on the item's type.
            waitFx(() -> listView.getItems().get(0) instanceof AuthorizationClauseOperation);
            AuthorizationClauseOperation operation = (AuthorizationClauseOperation) listView.getItems().get(0);
            // no identifier in the file name: the clause waits for the form
            assertEquals(Worker.State.READY, fx(operation::getState), fx(operation::getMessage));
            assertNull(operation.getDocumentIdentifier());

            // The form is HTML in a WebView. It is ready when its document has two inputs: the
            // name taken from the file, and the empty identifier.
            fx(() -> { listView.getSelectionModel().select(0); ((Button) node("buttonShowForm")).fire(); return null; });
            WebView webView = (WebView) node("webView");
            waitFx(() -> webView.getEngine().getDocument() != null
                    && webView.getEngine().getDocument().getElementsByTagName("input").getLength() == 2);
            fx(() -> {
                NodeList inputs = webView.getEngine().getDocument().getElementsByTagName("input");
                assertEquals("Kúpna zmluva", ((HTMLInputElement) inputs.item(0)).getValue());
                ((HTMLInputElement) inputs.item(1)).setValue("ZML-2024/7");
                // Setting the value through the DOM produces no keyboard input, so a key-typed
                // event is fired at the WebView as typing would; the test then waits for Submit to
                // become enabled.
                Event.fireEvent(webView, new KeyEvent(KeyEvent.KEY_TYPED, "7", "", KeyCode.UNDEFINED, false, false, false, false));
                return null;
            });
            Button submit = (Button) node("buttonSubmit");
            waitFx(() -> !submit.isDisabled());
            fx(() -> { submit.fire(); return null; });
            waitFx(operation::isInFinalState);
            assertEquals(Worker.State.SUCCEEDED, fx(operation::getState), fx(operation::getMessage));

            // <input>.xml next to the input, valid against the bundled schema
            File output = dir.resolve("Kúpna zmluva.pdf.xml").toFile();
            XmlUtils.validateXml(new FileBlob(output));
            String xml = Files.readString(output.toPath());
            // These values come from the form, from the signer's certificate, and from the
            // logged-in user's and tenant's profile.
            for (String value : List.of("<Subject>Kúpna zmluva</Subject>", "<Identifier>ZML-2024/7</Identifier>", "Tester Signer",
                    "<CreatedBy>Anna Nováková</CreatedBy>", "<Position>referentka</Position>", "<FormattedName>Obec Príklad</FormattedName>",
                    "<IdentifierValue>12345678</IdentifierValue>")) {
                assertTrue(xml.contains(value), value);
            }

            // recorded at the portal for the current tenant
            HttpResponse<String> records = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppFixture.portal.getPort()
                            + "/api/v1/tenants/" + ClientContext.getTenant().getId() + "/operations"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@example.test:anna-heslo".getBytes(StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString());
            boolean recorded = false;
            for (JsonNode record : new ObjectMapper().readTree(records.body())) {
                // The |= operator keeps the flag true once any record matches both this
                // operation's id and the class name used as its title.
                recorded |= record.path("id").asText().equals(operation.getId().toString())
                        && record.path("title").asText().equals("AuthorizationClauseOperation");
            }
            assertTrue(recorded, records.body());

            // prepare for printing: the merged PDF is handed to the viewer as a temporary file
            fx(() -> { ((Button) node("buttonPrepareForPrinting")).fire(); return null; });
            Optional<Path> pdf;
            // The search goes two levels deep under java.io.tmpdir and accepts only files modified
            // since the start. The stream is closed by the try block because Files.find keeps
            // directories open.
            try (var files = Files.find(Path.of(System.getProperty("java.io.tmpdir")), 2,
                    (path, attributes) -> path.getFileName().toString().equals("AuthorizationClause(1).pdf") && attributes.lastModifiedTime().toMillis() >= started)) {
                pdf = files.findFirst();
            }
            assertTrue(pdf.isPresent());
            try (PDDocument document = Loader.loadPDF(pdf.get().toFile())) {
                String text = new PDFTextStripper().getText(document);
                assertTrue(text.contains("Kúpna zmluva") && text.contains("ZML-2024/7") && text.contains("Čas autorizácie"), text);
            }
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void tileRefusesAUserWithoutJobTitle() throws Exception {
        // This login is for a user whose profile has no job title, and the tile refuses such a
        // user.
        AppFixture.start();
        ClientContext.loginWithPassword("eva@example.test", "eva-heslo", false);
        try {
            fx(() -> {
                App.get().getMainController().showScreen(App.get().getMainController());
                Button tile = (Button) ((VBox) node("vBoxAuthorizationClause")).getChildren().get(0);
                // The fire is deferred with runLater so that this fx call returns at once and the
                // dialog can then be found and closed from the test thread.
                Platform.runLater(tile::fire);
                return null;
            });
            String header = App.get().getResourceBundle().getString("main.jobtitle_is_empty.header");
            waitFx(() -> dialog(header) != null);
            fx(() -> { dialog(header).getScene().getWindow().hide(); return null; });
            // After the dialog closes, the main screen must still be the visible one, which shows
            // that the prep screen never opened.
            assertTrue(fx(() -> App.get().getMainController().getVisibleScreenController() instanceof MainController));
        } finally {
            ClientContext.logout();
        }
    }

    static DialogPane dialog(String header) {
        // Only showing windows whose root is a DialogPane with exactly this header text count. The
        // result is null when there is none, which lets waitFx poll on it.
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot()).filter(root -> root instanceof DialogPane).map(root -> (DialogPane) root)
                .filter(pane -> header.equals(pane.getHeaderText())).findFirst().orElse(null);
    }

    static void assertRefused(String messageKey, Blob blob) throws Exception {
        // A refused input is already CANCELLED right after construction, with the message under
        // the given resource key. The blob name labels the failing case.
        AuthorizationClauseOperation operation = clause(blob);
        assertEquals(Worker.State.CANCELLED, fx(operation::getState), blob.getName());
        assertEquals(App.get().getResourceBundle().getString(messageKey), fx(operation::getMessage));
    }

    @Test
    void unsignedUnqualifiedAndUnsupportedInputsAreRefused() throws Exception {
        AppFixture.start();
        ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
        try {
            // The fixture PDF is wrapped without any signature.
            assertRefused("authorizationclauseoperation.no_authorization", new MemoryBlob(pdf("a.pdf").openStream(), "a.pdf"));
            // The signature is made with the revoked key, so no signature qualifies for a clause.
            assertRefused("authorizationclauseoperation.authorization_issue.no_suitable_authorization", sign("revoked", "b.pdf", pdf("b.pdf")));
            // the signature is fine, but the container holds a format a clause cannot cover
            assertRefused("authorizationclauseoperation.input_not_convertible",
                    sign("signer", "c.asice", new InMemoryDocument(new byte[]{0, 1, 2, (byte) 0xff}, "c.bin")));
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void nameAndIdentifierComeFromMetadataOrTheFileName() throws Exception {
        AppFixture.start();
        ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
        try {
            // "<identifier> <name>": the identifier percent-decoded
            AuthorizationClauseOperation fromName = clause(sign("signer", "AB%2F7 Kúpna zmluva.pdf", pdf("x.pdf")));
            assertEquals("Kúpna zmluva", fromName.getDocumentName());
            assertEquals("AB/7", fromName.getDocumentIdentifier());

            // a container takes the first contained file's name
            AuthorizationClauseOperation fromContained = clause(sign("signer", "balik.asice", file("123 Zápisnica.txt", "text")));
            assertEquals(Worker.State.READY, fx(fromContained::getState));
            assertEquals("Zápisnica", fromContained.getDocumentName());
            assertEquals("123", fromContained.getDocumentIdentifier());

            // the external identifier wins over the file name, and goes on to the output
            Blob withMetadata = sign("signer", "AB7 Zmluva.pdf", pdf("y.pdf"));
            // The metadata is set before the clause is built. With an external identifier present,
            // the file name is not split: the name stays AB7 Zmluva and the identifier is EXT-1.
            withMetadata.getMetadata().put("pyExternalIdentifier", "EXT-1");
            AuthorizationClauseOperation fromMetadata = clause(withMetadata);
            assertEquals("AB7 Zmluva", fromMetadata.getDocumentName());
            assertEquals("EXT-1", fromMetadata.getDocumentIdentifier());
            // run is called directly on this thread; the result keeps the metadata and is named
            // after the input with .xml appended.
            fromMetadata.run();
            assertEquals("EXT-1", fromMetadata.get().getMetadata().get("pyExternalIdentifier"));
            assertEquals("AB7 Zmluva.pdf.xml", fromMetadata.get().getName());

            // no identifier: the name alone, and the clause cannot be made until one is given
            AuthorizationClauseOperation nameOnly = clause(sign("signer", "Zmluva.pdf", pdf("z.pdf")));
            assertEquals("Zmluva", nameOnly.getDocumentName());
            assertNull(nameOnly.getDocumentIdentifier());
            // Running without an identifier makes the task fail, so get wraps that failure in an
            // ExecutionException.
            nameOnly.run();
            assertThrows(ExecutionException.class, nameOnly::get);
        } finally {
            ClientContext.logout();
        }
    }
}
