/*
 * Shows an authorization clause as an editable form in a WebView and writes what the user types
 * back into the operation. The operation's XML is run through a bundled XSLT into HTML and loaded
 * into the web engine. When loading succeeds, the first two value cells are replaced by text
 * inputs prefilled from the operation. Each keystroke copies both inputs back into the operation
 * and re-checks whether submit is allowed. Pressing submit sets a read-only flag for other code to
 * observe. Load or DOM errors show an error dialog and, except on a failed resource read, return
 * to the preparation screen.
 */
package com.meldetix.podpisuj.desktopapp.screen.authorizationclause;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.AuthorizationClauseOperation;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.DragEvent;
import javafx.scene.web.WebView;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLInputElement;

public class AuthorizationClauseFormController {
    /**
     * The anonymous subclass's enclosing class is this controller, so the logger gets this class
     * without naming it.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * The schema identifier has its scheme prefix stripped so it becomes nested folders under
     * /eforms/ that lead to the XSLT resource.
     */
    private static final String FORM_XSLT_RESOURCE_PATH = "/eforms/"
            + "http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4".replace("http://", "").replace("https://", "")
            + "/AuthorizationClause/Content/AuthorizationClause.sk.html.xslt";

    @FXML
    private URL location;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Hyperlink linkName;

    @FXML
    private Hyperlink linkLocation;

    @FXML
    private WebView webView;

    @FXML
    private Button buttonSubmit;

    /**
     * Set to true only by the submit button and never reset here; the wrapper exposes a read-only
     * view so outside code can observe the flag but not change it.
     */
    private final ReadOnlyBooleanWrapper formSubmitted = new ReadOnlyBooleanWrapper(false);
    public final ReadOnlyBooleanProperty formSubmittedProperty() {
        return formSubmitted.getReadOnlyProperty();
    }

    @FXML
    private void goBack(ActionEvent event) {
        // The event is not used, so internal callers pass null to leave this form for the
        // preparation screen.
        Object controller = App.get().getMainController().getScreenController(AuthorizationClausePrepController.class);
        App.get().getMainController().showScreen(controller);
    }

    private AuthorizationClauseOperation operation;

    public AuthorizationClauseFormController(AuthorizationClauseOperation operation) {
        // Fails fast, because initialize and every handler dereference the operation without
        // further checks.
        Objects.requireNonNull(operation, "Operation must not be null.");
        this.operation = operation;
    }

    /**
     * Depth-first search that returns the first node whose node value equals the given value, or
     * null if none matches. Element nodes have a null value, so in practice only text-like nodes
     * can match.
     */
    private Node getNodeByValue(Node node, String value) {
        if (node.getNodeValue() != null && node.getNodeValue().equals(value)) {
            return node;
        }

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node result = getNodeByValue(childNodes.item(i), value);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private HTMLInputElement createHTMLInputElement(Document document, String id, String value, String title, int maxLength) {
        HTMLInputElement htmlInputElement = (HTMLInputElement)document.createElement("input");
        htmlInputElement.setId(id);
        htmlInputElement.setTitle(title);
        htmlInputElement.setValue(value);
        htmlInputElement.setSize("50");// visible length
        // The size only sets the visible width; the max length caps how many characters can be
        // typed.
        htmlInputElement.setMaxLength(maxLength);
        return htmlInputElement;
    }

    /**
     * Created lazily on first access and then reused, so later calls return the same input instead
     * of adding another.
     */
    HTMLInputElement documentNameElement;

    HTMLInputElement getDocumentNameElement(Document document) throws XPathExpressionException {
        if (documentNameElement == null) {
            // Matches every element whose class is exactly colValue, in document order; the first
            // is used for the name. If there is none, item returns null and the next call throws,
            // which the callers catch and report.
            NodeList cells = (NodeList)XPathFactory.newInstance().newXPath()
                    .evaluate("//*[@class='colValue']", document.getDocumentElement(), XPathConstants.NODESET);
            Node node = cells.item(0);
            // Clears the text the XSLT rendered in the cell before the input is appended.
            node.setTextContent("");
            // A random UUID as the id keeps it from clashing with ids already in the generated
            // page.
            documentNameElement = this.createHTMLInputElement(document, UUID.randomUUID().toString(), "", "Názov:", 255);
            node.appendChild(documentNameElement);
        }
        return documentNameElement;
    }

    HTMLInputElement documentIdentifierElement;

    HTMLInputElement getDocumentIdentifierElement(Document document) throws XPathExpressionException {
        if (documentIdentifierElement == null) {
            NodeList cells = (NodeList)XPathFactory.newInstance().newXPath()
                    .evaluate("//*[@class='colValue']", document.getDocumentElement(), XPathConstants.NODESET);
            // The second colValue cell holds the identifier; a page with only one such cell makes
            // this access fail the same way.
            Node node = cells.item(1);
            node.setTextContent("");
            documentIdentifierElement = this.createHTMLInputElement(document, UUID.randomUUID().toString(), "", "Identifikátor:", 255);
            node.appendChild(documentIdentifierElement);
        }
        return documentIdentifierElement;
    }

    public void initialize() throws Exception {
        linkName.setText(Utils.getDisplayString(operation.getFirstInput().getName()));
        linkName.setOnAction(event -> {
            linkName.setVisited(false);
            FileViewer.show(operation.getFirstInput());
        });

        // Only a FileBlob has a location on disk; any other input is reported as held in memory.
        String blobLocation = operation.getFirstInput() instanceof FileBlob ? ((FileBlob)operation.getFirstInput()).getLocation() : null;
        if (blobLocation == null) {
            linkLocation.setText(resources.getString("blobdata.location.memory"));
        } else if (blobLocation.startsWith(System.getProperty("java.io.tmpdir"))) {
            linkLocation.setText(resources.getString("blobdata.location.temporary_directory"));
        } else {
            linkLocation.setText(Utils.getDisplayString(blobLocation));
        }
        linkLocation.setOnAction(event -> {
            linkLocation.setVisited(false);
            FileViewer.showInManager(operation.getFirstInput());
        });

        // Registered before loadContent at the end of initialize, so the SUCCEEDED state from that
        // load is seen.
        webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                try {
                    // A null name or identifier is shown as an empty field.
                    getDocumentNameElement(webView.getEngine().getDocument())
                            .setValue(operation.getDocumentName() != null ? operation.getDocumentName() : "");
                    getDocumentIdentifierElement(webView.getEngine().getDocument())
                            .setValue(operation.getDocumentIdentifier() != null ? operation.getDocumentIdentifier() : "");
                } catch (Exception e) {
                    logger.error("Exception caught", e);
                    CustomDialog.showErrorAlert(e);
                    goBack(null);
                }
            } else if (newState == Worker.State.FAILED) {
                Throwable exception = webView.getEngine().getLoadWorker().getException();
                if (exception != null) {
                    logger.error("Could not load the attestation clause form.", exception);
                } else {
                    logger.error("Could not load the attestation clause form.");
                }
                CustomDialog.showErrorAlert(exception);
                goBack(null);
            }
        });

        // runLater defers reading the inputs until after the current key event has been handled.
        webView.setOnKeyTyped(event -> Platform.runLater(() -> {
            if (webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                try {
                    operation.setDocumentName(getDocumentNameElement(webView.getEngine().getDocument()).getValue());
                    operation.setDocumentIdentifier(getDocumentIdentifierElement(webView.getEngine().getDocument()).getValue());
                } catch (Exception e) {
                    logger.error("Exception caught", e);
                    CustomDialog.showErrorAlert(e);
                }
            }

            // Submit stays disabled until the page is loaded and both fields have text; for
            // example, a name "Zmluva" with an empty identifier keeps it disabled.
            buttonSubmit.setDisable(webView.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED
                    || operation.getDocumentName().isEmpty()
                    || operation.getDocumentIdentifier().isEmpty());
        }));

        buttonSubmit.setOnAction(event -> formSubmitted.set(true));

        // Drops on the web view are consumed so they go no further.
        webView.setOnDragDropped(DragEvent::consume);

        // The stream is closed by try-with-resources. Only an IOException is handled here; other
        // exceptions escape initialize. Loading the HTML string starts the load worker that drives
        // the state listener.
        try (InputStream stream = getClass().getResourceAsStream(FORM_XSLT_RESOURCE_PATH)) {
            byte[] html = XmlUtils.transformXmlUsingXslt(operation.getAuthorizationClauseXml(), stream);
            String content = new String(html, StandardCharsets.UTF_8);
            webView.getEngine().loadContent(content);
        } catch (IOException e) {
            logger.error("Could not load the attestation clause form from resource", e);
            CustomDialog.showErrorAlert(e);
        }
    }
}
