/*
 * Provides the JavaFX screen for filling in the attestation clause of an electronic-to-paper
 * conversion, driven by an E2P_Operation passed to the constructor. initialize builds one grid row
 * per input document (name link, location link, description field), loads a bundled HTML form into
 * the WebView and, once loading succeeds, fills it through the form's own JavaScript with XML
 * marshalled from the operation's initial clause, then locks the prefilled fields and hides the
 * form's buttons. Validate and Authorize are enabled only after that fill. doAuthorize writes the
 * descriptions and the form's GetData() XML back into the same operation and then raises
 * formSubmitted. Load or fill failures log, show an alert and return to the prep screen.
 */
package com.meldetix.podpisuj.desktopapp.screen.qconv;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.ConversionCertificateOfElectronicDocumentToPaperCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.E2P_Operation;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;
import com.sun.javafx.scene.web.Debugger;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLSelectElement;

public class E2P_FormController {

    /**
     * The anonymous class's enclosing class resolves to this controller, so the logger gets its
     * name without a class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * The scheme is stripped from the namespace so it becomes a folder path, giving
     * "/eforms/schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2/ConversionCertificateOfElectronicDocumentToPaper/Content/form.1.html".
     */
    private static final String FORM_HTML_RESOURCE_PATH = "/eforms/"
            + "http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2".replace("http://", "").replace("https://", "")
            + "/ConversionCertificateOfElectronicDocumentToPaper/Content/form.1.html";

    @FXML
    private URL location;

    @FXML
    private ResourceBundle resources;

    @FXML
    private GridPane gridPaneOriginalDocumentData;

    @FXML
    private WebView webView;
    /**
     * Null when reflection fails in getDebugger; every script call checks for null, enables it
     * just before executeScript and disables it right after.
     */
    private Debugger webEngineDebugger;

    @FXML
    private Button buttonValidate;

    @FXML
    private Button buttonAuthorize;

    // Set to true once the form data was validated and passed to the operation.
    private final ReadOnlyBooleanWrapper formSubmitted = new ReadOnlyBooleanWrapper(false);

    /**
     * Only doAuthorize sets this, and only to true after the operation has received the
     * descriptions and the clause XML, so observers can read complete data when it changes.
     */
    public final ReadOnlyBooleanProperty formSubmittedProperty() {
        return this.formSubmitted.getReadOnlyProperty();
    }

    /**
     * Shared with the rest of the conversion flow: it supplies the input documents, initial clause
     * and conversion time, and receives the user's descriptions and the final clause XML.
     */
    private E2P_Operation operation;

    @FXML
    private void goBack(ActionEvent event) {
        // The event is not used, which lets the load-failure paths call this method with null.
        Object controller = App.get().getMainController().getScreenController(E2P_PrepController.class);
        App.get().getMainController().showScreen(controller);
    }

    /**
     * Checks that the form data is valid: the {@code ValidateForm} Javascript function of the form must succeed
     * and no original document description may be empty.
     * @return If the check was successful.
     */
    private boolean checkData() {
        try {
            if (webEngineDebugger != null) {
                webEngineDebugger.setEnabled(true);
            }

            // The && short-circuits, so the description fields are checked only when
            // ValidateForm() returns true; a non-Boolean script result fails the cast and ends in
            // the catch below.
            boolean isValid = (boolean) webView.getEngine().executeScript("ValidateForm()")
                    && gridPaneOriginalDocumentData.getChildren().stream().noneMatch(node -> node instanceof TextField && ((TextField)node).getText().isEmpty());

            if (webEngineDebugger != null) {
                webEngineDebugger.setEnabled(false);
            }

            return isValid;
        } catch (Exception ex) {
            // Any failure, such as a script error or a bad cast, counts as invalid data rather
            // than being passed on.
            logger.error("Exception caught", ex);
            return false;
        }
    }

    @FXML
    private void doValidate(ActionEvent event) {
        try {
            // checkData handles its own exceptions, so this catch only sees failures from the
            // resource lookups or the dialogs.
            boolean result = checkData();

            if (result) {
                CustomDialog.showInfoAlert(resources.getString("e2p_form.form_valid"), null);
            } else {
                CustomDialog.showErrorAlert(resources.getString("e2p_form.form_not_valid.header"), resources.getString("e2p_form.form_not_valid.content"));
            }
        } catch (Exception ex) {
            logger.error("ValidateForm() method failed", ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    @FXML
    private void doAuthorize(ActionEvent event) {
        try {
            if (checkData()) {
                // Each description field carries its document blob as user data, set in
                // initialize, which is how every text is matched back to the right input.
                for (Node originalDocumentDescription : gridPaneOriginalDocumentData.getChildren().stream().filter(node -> node instanceof TextField).collect(Collectors.toList())) {
                    operation.setOriginalDocumentDescription((Blob)originalDocumentDescription.getUserData(), ((TextField) originalDocumentDescription).getText());
                }

                if (webEngineDebugger != null) {
                    webEngineDebugger.setEnabled(true);
                }

                // GetData() is expected to return the form content as an XML string; any other
                // type fails the cast and reaches the catch.
                String attestationClauseXml = (String) webView.getEngine().executeScript("GetData()");

                if (webEngineDebugger != null) {
                    webEngineDebugger.setEnabled(false);
                }

                // The XML is stored before formSubmitted is set, so a listener reacting to the
                // flag already finds it in the operation.
                operation.setAttestationClauseXml(attestationClauseXml);

                formSubmitted.set(true);
            } else {
                CustomDialog.showErrorAlert(resources.getString("e2p_form.form_not_valid.header"), resources.getString("e2p_form.form_not_valid.content"));
            }
        } catch (Exception ex) {
            logger.error("ValidateForm() or GetData() method failed", ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    /**
     * Creates a new instance of the controller.
     * @param operation Operation (with input) for which the attestation clause is generated.
     */
    public E2P_FormController(E2P_Operation operation) {
        // A null operation fails here with a NullPointerException, since initialize and every
        // handler dereference it.
        Objects.requireNonNull(operation, "Operation must not be null.");
        this.operation = operation;
    }

    /**
     * Disables input and select elements under the provided node (unless buttonsOnly is set) and hides span elements
     * that act as buttons.
     * @param node Root node of the subtree to process.
     * @param buttonsOnly If true, only the buttons are hidden and input elements stay enabled.
     */
    private void disableInputNodes(org.w3c.dom.Node node, boolean buttonsOnly) {
        NodeList childNodes = node.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i) instanceof Element) {
                Element element = (Element) childNodes.item(i);

                // Select and input elements are not recursed into; only elements of other kinds
                // are searched further.
                if (element instanceof HTMLSelectElement) {
                    if (!buttonsOnly) {
                        ((HTMLSelectElement) element).setDisabled(true);
                    }
                } else if (element instanceof HTMLInputElement) {
                    if (!buttonsOnly) {
                        ((HTMLInputElement) element).setDisabled(true);
                    }
                } else if (element.getTagName().toLowerCase().equals("span") && element.getAttribute("class") != null && element.getAttribute("class").toLowerCase().contains("button")) {
                    element.setAttribute("style", "display: none;");
                } else {
                    disableInputNodes(element, buttonsOnly);
                }
            } else {
                // Non-element nodes such as text are recursed into too, which costs only an empty
                // child list for leaves.
                disableInputNodes(childNodes.item(i), buttonsOnly);
            }
        }
    }

    /**
     * Gets the debugger instance associated with the specified WebEngine using reflections.
     */
    private Debugger getDebugger (WebEngine webEngine) {
        try {
            // using reflections we force non accessible method getDebugger() to be allowed
            Method method_getDebugger = Class.forName("javafx.scene.web.WebEngine").getDeclaredMethod("getDebugger");

            method_getDebugger.setAccessible(true);

            return (Debugger) method_getDebugger.invoke(webEngine);
        } catch (Exception ex) {
            logger.warn("Could not get web engine debugger", ex);

            return null;
        }
    }

    /**
     * Order matters: grid rows are built before the form loads, and the load listener is
     * registered before loadContent so the SUCCEEDED state cannot be missed.
     */
    public void initialize() throws Exception {
        // get the debugger for later use
        webEngineDebugger = getDebugger(webView.getEngine());

        // limit the description text to 128 characters
        ChangeListener<String> textFieldCL = (observable, oldValue, newValue) -> {
            // An edit that would exceed 128 characters, for example a paste giving 130, is undone
            // by restoring the previous text; that restore fires the listener again with a value
            // of at most 128, so it stops there.
            if (newValue != null && newValue.length() > 128) {
                ((StringProperty) observable).set(oldValue);
            }
        };

        // create form controls (original document name, original document location and description)
        for (Blob originalDocument : operation.getInput()) {
            Hyperlink hlName = new Hyperlink();
            hlName.setText(Utils.getDisplayString(originalDocument.getName()));
            hlName.setOnAction(event -> {
                // Visited state is reset on each click, so the link never stays styled as already
                // opened.
                hlName.setVisited(false);

                FileViewer.show(originalDocument);
            });
            hlName.setStyle("-fx-padding: 0;-fx-border-width: 0");
            hlName.setFocusTraversable(false);

            Hyperlink hlLocation = new Hyperlink();
            String blobLocation;
            // Only a FileBlob has a file location; any other blob is labelled as held in memory.
            if (originalDocument instanceof FileBlob) {
                blobLocation = ((FileBlob) originalDocument).getLocation();
            } else {
                blobLocation = null;
            }


            if (blobLocation == null) {
                hlLocation.setText(resources.getString("blobdata.location.memory"));
            } else if (blobLocation.startsWith(System.getProperty("java.io.tmpdir"))) {
                hlLocation.setText(resources.getString("blobdata.location.temporary_directory"));
            } else {
                hlLocation.setText(Utils.getDisplayString(blobLocation));
            }
            hlLocation.setOnAction(event -> {
                hlLocation.setVisited(false);

                FileViewer.showInManager(originalDocument);
            });
            hlLocation.setStyle("-fx-padding: 0;-fx-border-width: 0");
            hlLocation.setFocusTraversable(false);

            TextField tfDescription = new TextField();
            // The blob stored here is read by doAuthorize to assign the description and by the
            // focus lookup at the end of initialize.
            tfDescription.setUserData(originalDocument);
            tfDescription.textProperty().addListener(textFieldCL);
            // Empty descriptions are tinted, matching the rule in checkData that no description
            // may be empty.
            tfDescription.styleProperty().bind(
                    Bindings.when(tfDescription.textProperty().isEmpty())
                            .then("-fx-control-inner-background: #FAEAE6;")
                            .otherwise("-fx-control-inner-background: white;")
            );

            // Each document's three controls are appended as a new row after the existing rows, in
            // input order.
            gridPaneOriginalDocumentData.addRow(gridPaneOriginalDocumentData.getRowCount(), hlName, hlLocation, tfDescription);
        }

        // create a 3 column spanning horizontal line
        Separator separator = new Separator();
        separator.setMinHeight(10);
        gridPaneOriginalDocumentData.addRow(gridPaneOriginalDocumentData.getRowCount(), separator);
        // Spanning three columns makes the line cover the name, location and description columns.
        GridPane.setColumnSpan(separator, 3);

        // consume drag and drop events on the webview
        webView.setOnDragDropped(event -> event.consume());

        // trigger form fill on load success
        // ---------------------------------------------------
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                try {
                    // The clause built by the operation is the source for the prefilled values
                    // pushed into the form below.
                    ConversionCertificateOfElectronicDocumentToPaperCType initialAttestationClause = operation.createInitialAttestationClause();
                    String initialAttestationClauseXml;
                    try {
                        ObjectFactory objectFactory = new ObjectFactory();
                        // The clause is wrapped in its root JAXB element from ObjectFactory so it
                        // marshals as a complete document.
                        initialAttestationClauseXml = XmlUtils.marshalObject(objectFactory.createConversionCertificateOfElectronicDocumentToPaper(initialAttestationClause), ConversionCertificateOfElectronicDocumentToPaperCType.class);
                    } catch (JAXBException ex) {
                        logger.error("Could not serialize initial attestation clause", ex);

                        CustomDialog.showErrorAlert(ex);

                        // Without a serialized clause the form cannot be filled, so the user is
                        // sent back to the prep screen.
                        goBack(null);

                        return;
                    }

                    if (webEngineDebugger != null) {
                        webEngineDebugger.setEnabled(true);
                    }

                    // The XML becomes a double-quoted JavaScript literal: CR and LF are removed
                    // and double quotes escaped, then the form's LoadFromFileXPathCallback fills
                    // its fields from it.
                    webView.getEngine().executeScript("var fileContent=\"" + initialAttestationClauseXml.replace("\r", "").replace("\n", "").replace("\"", "\\\"") + "\"; LoadFromFileXPathCallback(fileContent)");

                    if (webEngineDebugger != null) {
                        webEngineDebugger.setEnabled(false);
                    }

                    // element ids of the second and following original documents carry a "-<index>" postfix
                    Document document = webView.getEngine().getDocument();

                    for (int i = 0; i < operation.getInput().size(); i++) {
                        // The first document's ids have no postfix; later ones use "-" plus the
                        // index, so document 2 (index 1) uses "NazovDokumentu_0-1". A missing id
                        // gives null and the outer catch then returns to the prep screen.
                        String elementIdPostfix = i == 0 ? "" : "-" + (i);

                        ((HTMLInputElement)document.getElementById("NazovDokumentu_0" + elementIdPostfix)).setDisabled(true);
                        ((HTMLSelectElement)document.getElementById("FormatDokumentu_0" + elementIdPostfix)).setDisabled(true);
                        ((HTMLInputElement)document.getElementById("FormatDokumentu_0ItemName" + elementIdPostfix)).setDisabled(true);
                        ((HTMLInputElement)document.getElementById("FormatIneD_0" + elementIdPostfix)).setDisabled(true);
                        ((HTMLInputElement)document.getElementById("HodnotaEo" + elementIdPostfix)).setDisabled(true);
                        ((HTMLSelectElement)document.getElementById("FunkciaEO" + elementIdPostfix)).setDisabled(true);
                        ((HTMLInputElement)document.getElementById("FunkciaEOItemName" + elementIdPostfix)).setDisabled(true);
                    }

                    // The matching option is clicked through jQuery, which lets the form's own
                    // click handling run, before both options are disabled so the choice is fixed.
                    if (initialAttestationClause.getOriginalDocumentAuthorization().isOriginalDocumentAuthorizationOccurance()) {
                        webView.getEngine().executeScript("$(\"#ObsahujeProstriedky\").click();");
                    } else {
                        webView.getEngine().executeScript("$(\"#ObsahujeProstriedkyPostfixList1\").click();");
                    }

                    ((HTMLInputElement)document.getElementById("ObsahujeProstriedky")).setDisabled(true);
                    ((HTMLInputElement)document.getElementById("ObsahujeProstriedkyPostfixList1")).setDisabled(true);

                    // A prefilled page count of "0" is cleared, leaving the field empty for the
                    // user to fill; the non-empty page count below is always cleared.
                    if ("0".equals(((HTMLInputElement)document.getElementById("NewDocumentPageCount")).getValue())) {
                        ((HTMLInputElement)document.getElementById("NewDocumentPageCount")).setValue("");
                    }

                    if ("0".equals(((HTMLInputElement)document.getElementById("NewDocumentPageCount_1")).getValue())) {
                        ((HTMLInputElement)document.getElementById("NewDocumentPageCount_1")).setValue("");
                    }

                    ((HTMLInputElement)document.getElementById("NewDocumentNonEmptyPageCount")).setValue("");
                    ((HTMLInputElement)document.getElementById("ConversionRecordEvidenceNumber")).setDisabled(true);

                    // The conversion time is taken as epoch milliseconds and shown in Bratislava
                    // time, for example 0 becomes "01.01.1970 01:00".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Europe/Bratislava")));
                    String conversionDate = simpleDateFormat.format(new Date(operation.getConversionTime()));

                    ((HTMLInputElement)document.getElementById("ConversionDate")).setValue(conversionDate);
                    ((HTMLInputElement)document.getElementById("ConversionDate")).setDisabled(true);

                    ((HTMLInputElement)document.getElementById("IDCType")).setDisabled(true);
                    ((HTMLInputElement)document.getElementById("CorporateBodyFullNameSCType")).setDisabled(true);
                    ((HTMLInputElement)document.getElementById("GivenName")).setDisabled(true);
                    ((HTMLInputElement)document.getElementById("FamilyName")).setDisabled(true);
                    ((HTMLInputElement)document.getElementById("PositionFO")).setDisabled(true);

                    // restrict access to original document
                    // -------------------------------------------

                    disableInputNodes(document.getElementById("layoutRow115"), false);

                    // hide the form's own buttons
                    disableInputNodes(document.getElementById("main"), true);

                    webView.getEngine().executeScript("document.getElementById('buttonsPlaceholder').style.display='none';");

                    // The screen's Validate and Authorize buttons are enabled only here, after a
                    // successful fill, so they cannot act on a form that has not been filled.
                    buttonValidate.setDisable(false);
                    buttonAuthorize.setDisable(false);
                } catch (Exception ex) {
                    logger.error("Exception caught", ex);

                    CustomDialog.showErrorAlert(ex);

                    goBack(null);
                }
            } else if (newValue == Worker.State.FAILED) {
                // The load worker may give no exception, so both logging forms are covered.
                Throwable th = webView.getEngine().getLoadWorker().getException();

                if(th != null) {
                    logger.error("Could not load the attestation clause form.", th);
                } else {
                    logger.error("Could not load the attestation clause form.");
                }

                CustomDialog.showErrorAlert(th);

                // A form that failed to load cannot be filled, so the user returns to the prep
                // screen as in the fill-failure path.
                goBack(null);
            }
        });

        // load form
        // ---------------------------------------------------
        try (InputStream inputStream = getClass().getResourceAsStream(FORM_HTML_RESOURCE_PATH)) {
            // The whole resource is read as UTF-8; loadContent then loads it asynchronously, and
            // the state listener above handles the result.
            String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

            webView.getEngine().loadContent(content);
        } catch (IOException ex) {
            logger.error("Could not load the attestation clause form from resource", ex);

            CustomDialog.showErrorAlert(ex);
        }

        // focus the description field of the first input document
        // ----------------------------------------------------

        TextField textFieldDescription = (TextField)gridPaneOriginalDocumentData.getChildren().stream().filter(node -> node instanceof TextField && node.getUserData() == operation.getFirstInput()).findFirst().get();
        // Focusing is deferred with runLater to a later run on the FX thread.
        Platform.runLater(() -> textFieldDescription.requestFocus());
    }
}
