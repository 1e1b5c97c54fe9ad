/*
 * Drives a JavaFX screen that shows an HTML e-form for certifying the conversion of a paper
 * document into an electronic one, loaded from a bundled resource into a WebView, and fills it
 * from the conversion operation. initialize binds the buttons to the page's load state, sets up
 * the description field and the input-file links, registers a load-state listener and then starts
 * the first load. When a load succeeds, the listener applies any template file stored in the
 * WebView's user data, then fills and locks the fields taken from the operation, the signing
 * certificate and the client context. Validate and authorize run the page's own ValidateForm()
 * script. Authorize copies the description and the page's GetData() XML into the operation and
 * raises the formSubmitted flag.
 */
package com.meldetix.podpisuj.desktopapp.screen.qconv;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.P2E_Operation;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;
import com.sun.javafx.scene.web.Debugger;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLSelectElement;

public class P2E_FormController {

    /**
     * The anonymous subclass's enclosing class resolves to this controller, so the logger is named
     * after it without the class being written out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * The scheme prefix is stripped from the form identifier URI so that its host and path become
     * directory segments under /eforms/ on the classpath, ending at the bundled form HTML.
     */
    private static final String FORM_HTML_RESOURCE_PATH =
            "/eforms/" +
            "http://schemas.gov.sk/form/50349287.ConversionCertificateOfPaperToElectronicDocument/1.2".replace("http://", "").replace("https://", "") +
            "/ConversionCertificateOfPaperToElectronicDocument/Content/form.2.html";

    @FXML
    private URL location;

    /**
     * Injected by FXMLLoader and used for every message key this screen shows, including the
     * location labels and the validation alerts.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private TextField textFieldDescription;

    @FXML
    private Hyperlink linkName;

    @FXML
    private Hyperlink linkLocation;

    @FXML
    private WebView webView;
    /**
     * Set in initialize by reflection and may be null. Each executeScript call enables it just
     * before the call and disables it just after.
     */
    private Debugger webEngineDebugger;

    @FXML
    private Button buttonLoadTemplate;

    @FXML
    private Button buttonSaveTemplate;

    @FXML
    private Button buttonValidate;

    @FXML
    private Button buttonAuthorize;

    /**
     * Only doAuthorize sets this, and only after the form passes checkData and the operation has
     * been filled. Nothing here resets it. The owning screen sees it only through the read-only
     * property.
     */
    private final ReadOnlyBooleanWrapper formSubmitted = new ReadOnlyBooleanWrapper(false);
    public final ReadOnlyBooleanProperty formSubmittedProperty() {
        return this.formSubmitted.getReadOnlyProperty();
    }

    /**
     * Supplies the input document, format, identifiers, time and signing key used to prefill the
     * form. It receives the description and the attestation clause XML when the form is
     * authorized.
     */
    private final P2E_Operation operation;

    private String getOriginalDocumentDescription() {
        return this.textFieldDescription.getText();
    }

    /**
     * Returns to the P2E_PrepController screen. The error paths in the load listener call it with
     * a null event, which is fine because the event is never read.
     */
    @FXML
    private void goBack(ActionEvent event) {
        var controller = App.get().getMainController().getScreenController(P2E_PrepController.class);
        App.get().getMainController().showScreen(controller);
    }

    /**
     * The chosen template is not read here. loadAttestationClause reloads the whole form with the
     * file attached, and the load listener reads the file only after the page has loaded.
     * Cancelling the dialog leaves the current form untouched.
     */
    @FXML
    private void doLoadTemplate(ActionEvent event) {
        var fc = new FileChooser();
        fc.setTitle("Vyberte súbor so šablónou");
        fc.setInitialDirectory(new File(UserData.getTemplateDir()));
        fc.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("XML", "*.xml")
        );
        var file = fc.showOpenDialog(App.get().getPrimaryStage());
        if (file != null) {
            loadAttestationClause(file);
        }
    }

    /**
     * The form counts as valid only when the page's ValidateForm() returns true and the
     * description is not empty. Because && short-circuits, the description is not checked once the
     * script fails. Any exception, such as a non-Boolean or null script result, gives false.
     */
    private boolean checkData() {
        try {
            if (webEngineDebugger != null) {
                webEngineDebugger.setEnabled(true);
            }
            // The script result is cast to Boolean and unboxed, so a null result throws here and
            // lands in the catch below as "invalid".
            boolean isValid =
                (
                    Boolean)
                        webView.getEngine().executeScript("ValidateForm()") &&
                !textFieldDescription.getText().isEmpty();
            if (webEngineDebugger != null) {
                webEngineDebugger.setEnabled(false);
            }
            return isValid;
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            return false;
        }
    }

    /**
     * The XML is fetched from the page before the save dialog opens, and the suggested file name
     * is the current description. Cancelling writes nothing. After a successful write, the
     * template directory is remembered for the next load or save.
     */
    @FXML
    private void doSaveTemplate(ActionEvent event) {
        try {
            if (webEngineDebugger != null) {
                webEngineDebugger.setEnabled(true);
            }
            String attestationClauseXml = (String) webView.getEngine().executeScript("GetData()");
            if (webEngineDebugger != null) {
                webEngineDebugger.setEnabled(false);
            }
            var fc = new FileChooser();
            fc.setTitle("Zadajte názov pre šablónu (napr. Kúpna zmluva alebo Splnomocnenie)");
            fc.setInitialFileName(textFieldDescription.getText());
            fc.setInitialDirectory(new File(UserData.getTemplateDir()));
            fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("XML", "*.xml")
            );
            var file = fc.showSaveDialog(App.get().getPrimaryStage());
            if (file != null) {
                // The XML is written as UTF-8, which is also how the load listener reads template
                // files back.
                try (var outputStream = new FileOutputStream(file)) {
                    outputStream.write(attestationClauseXml.getBytes(StandardCharsets.UTF_8));
                    // Stores the parent directory without a trailing separator, e.g. a file at
                    // /home/u/t/a.xml stores /home/u/t.
                    UserData.setTemplateDir(FilenameUtils.getFullPathNoEndSeparator(file.getAbsolutePath()));
                }
            }
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    /**
     * Shares checkData with doAuthorize, so the user sees the same verdict here that would block
     * authorization.
     */
    @FXML
    private void doValidate(ActionEvent event) {
        try {
            boolean result = checkData();
            if (result) {
                CustomDialog.showInfoAlert(resources.getString("p2e_form.form_valid"), null);
            } else {
                CustomDialog.showErrorAlert(
                    resources.getString("p2e_form.form_not_valid.header"),
                    resources.getString("p2e_form.form_not_valid.content")
                );
            }
        } catch (Exception ex) {
            logger.error("ValidateForm() method failed", ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    /**
     * Runs the same check as doValidate. On success it fills the operation before setting the
     * flag, so anything reacting to formSubmitted finds the description and XML already stored.
     */
    @FXML
    private void doAuthorize(ActionEvent event) {
        try {
            boolean result = checkData();
            if (result) {
                operation.setOriginalDocumentDescription(getOriginalDocumentDescription());
                if (webEngineDebugger != null) {
                    webEngineDebugger.setEnabled(true);
                }
                // GetData() is called only after validation passes, so the XML handed to the
                // operation comes from a form the page considered valid.
                var attestationClauseXml = (String) webView.getEngine().executeScript("GetData()");
                if (webEngineDebugger != null) {
                    webEngineDebugger.setEnabled(false);
                }
                operation.setAttestationClauseXml(attestationClauseXml);
                formSubmitted.set(true);
            } else {
                CustomDialog.showErrorAlert(
                    resources.getString("p2e_form.form_not_valid.header"),
                    resources.getString("p2e_form.form_not_valid.content")
                );
            }
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    /**
     * Fails fast on a null operation, because initialize and the load listener dereference it
     * throughout. The FXML fields are injected only after construction, so initialize does the
     * setup that needs them.
     */
    public P2E_FormController(P2E_Operation operation) {
        Objects.requireNonNull(operation, "Operation must not be null.");
        this.operation = operation;
    }

    /**
     * The template file, or null for a blank form, is attached to the WebView as user data. The
     * load-state listener reads it back once loading succeeds, because loadContent returns before
     * the page has loaded. For that reason the user data is set before loadContent is called.
     */
    private void loadAttestationClause(File attestationClauseXml) {
        try (var inputStream = getClass().getResourceAsStream(FORM_HTML_RESOURCE_PATH)) {
            var attestationClauseHtml = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            webView.setUserData(attestationClauseXml);
            webView.getEngine().loadContent(attestationClauseHtml);
            // The focus request is deferred to a later pulse on the FX thread instead of running
            // in the middle of the reload.
            Platform.runLater(() -> textFieldDescription.requestFocus());
        } catch (IOException ex) {
            logger.error("Could not load the attestation clause form from resource: " + FORM_HTML_RESOURCE_PATH, ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    // The debugger is not public API, so it is obtained via reflection
    private Debugger getDebugger(WebEngine webEngine) {
        // Looks up WebEngine's non-public getDebugger method and forces it accessible. Any failure
        // is logged as a warning and gives null, which every caller checks before enabling or
        // disabling.
        try {
            var method_getDebugger = Class.forName("javafx.scene.web.WebEngine").getDeclaredMethod("getDebugger");
            method_getDebugger.setAccessible(true);
            var debugger = (Debugger) method_getDebugger.invoke(webEngine);
            return debugger;
        } catch (Exception ex) {
            logger.warn("Could not get web engine debugger", ex);
            return null;
        }
    }

    /**
     * Order matters here. The debugger is fetched and the state listener is registered before
     * loadAttestationClause(null) starts the first load, so the SUCCEEDED event is never missed.
     */
    public void initialize() throws Exception {
        webEngineDebugger = getDebugger(webView.getEngine());

        // Loading a template is blocked while a load is pending or running. It becomes available
        // after SUCCEEDED, FAILED or CANCELLED. Passing stateProperty as the dependency makes the
        // binding recompute on every state change.
        buttonLoadTemplate.disableProperty().bind(
            Bindings.createBooleanBinding(
                () ->
                    webView.getEngine().getLoadWorker().stateProperty().getValue() == Worker.State.READY ||
                    webView.getEngine().getLoadWorker().stateProperty().getValue() == Worker.State.SCHEDULED ||
                    webView.getEngine().getLoadWorker().stateProperty().getValue() == Worker.State.RUNNING,
                    webView.getEngine().getLoadWorker().stateProperty())
        );
        // Saving, validating and authorizing all call page scripts, so each is enabled only while
        // the form has fully loaded.
        buttonSaveTemplate.disableProperty().bind(
            Bindings.createBooleanBinding(
                () ->
                    webView.getEngine().getLoadWorker().stateProperty().getValue() != Worker.State.SUCCEEDED,
                    webView.getEngine().getLoadWorker().stateProperty())
        );
        buttonValidate.disableProperty().bind(
            Bindings.createBooleanBinding(
                () ->
                    webView.getEngine().getLoadWorker().stateProperty().getValue() != Worker.State.SUCCEEDED,
                    webView.getEngine().getLoadWorker().stateProperty())
        );
        buttonAuthorize.disableProperty().bind(
            Bindings.createBooleanBinding(
                () ->
                    webView.getEngine().getLoadWorker().stateProperty().getValue() != Worker.State.SUCCEEDED,
                    webView.getEngine().getLoadWorker().stateProperty())
        );

        // Limits the description to 128 characters
        ChangeListener<String> changeListener = (observable, oldValue, newValue) -> {
            // Rejects an over-long edit by writing back the old value. For example, a paste that
            // would make the text 130 characters restores the previous text. The listener fires
            // again for that write-back, and the shorter value passes.
            if (newValue != null && newValue.length() > 128) {
                ((StringProperty) observable).set(oldValue);
            }
        };
        textFieldDescription.textProperty().addListener(changeListener);
        // The background stays tinted while the description is empty, which matches checkData
        // treating an empty description as invalid.
        textFieldDescription.styleProperty().bind(
            Bindings.when(textFieldDescription.textProperty().isEmpty())
                .then("-fx-control-inner-background: #FAEAE6;")
                .otherwise("-fx-control-inner-background: white;")
        );

        // Resetting the visited state keeps the link looking fresh after each click, so it can be
        // reopened repeatedly.
        linkName.setText(Utils.getDisplayString(operation.getFirstInput().getName()));
        linkName.setOnAction(event -> {
            linkName.setVisited(false);
            FileViewer.show(operation.getFirstInput());
        });
        // Only a FileBlob has a location. Anything else is described as held in memory, a path
        // under java.io.tmpdir gets the temporary-directory label, and any other path is shown as
        // is.
        var blobLocation = operation.getFirstInput() instanceof FileBlob
            ? ((FileBlob) operation.getFirstInput()).getLocation()
            : null;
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

        // Drop events on the web view are consumed, so the page itself does not handle dropped
        // content.
        webView.setOnDragDropped(event -> event.consume());

        webView.getEngine()
            .getLoadWorker()
            .stateProperty()
            .addListener(
                (observable, oldValue, newValue) -> {
                    // Each successful load, whether the first blank form or a later template
                    // reload, runs the whole prefill again.
                    if (newValue == Worker.State.SUCCEEDED) {
                        try {
                            // Strips all trailing known document extensions from the name
                            final var extensionRegex = "(?i)\\.(bmp|doc|docx|jpg|pdf|png|tif|tiff|txt|xml|xdcf)$";
                            String originalDocumentName = operation.getFirstInput().getName();
                            // The regex removes one known extension from the end on each pass, and
                            // the loop stops once nothing changes. For example, "scan.pdf.xml"
                            // becomes "scan.pdf" and then "scan". A name like "report.final" is
                            // left unchanged.
                            while (!originalDocumentName.equals(originalDocumentName.replaceFirst(extensionRegex, ""))) {
                                originalDocumentName = originalDocumentName.replaceFirst(extensionRegex, "");
                            }
                            // A missing template means a blank form, so the description defaults
                            // to the stripped document name. Otherwise the template is injected
                            // into the page first.
                            File template = (File) webView.getUserData();
                            if (template == null) {
                                textFieldDescription.setText(originalDocumentName);
                            } else {
                                try (InputStream inputStream = new FileInputStream(template)) {
                                    var attestationClauseXml = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                                    // Line breaks are removed and backslashes are doubled before
                                    // quotes are escaped, so the XML fits inside a double-quoted
                                    // JavaScript literal. Doubling backslashes after escaping the
                                    // quotes would break the backslashes that escape the quotes.
                                    attestationClauseXml = attestationClauseXml.replace("\r", "").replace("\n", "").replace("\\", "\\\\").replace("\"","\\\"");
                                    if (webEngineDebugger != null) {
                                        webEngineDebugger.setEnabled(true);
                                    }
                                    webView.getEngine().executeScript("var attestationClauseXml=\"" + attestationClauseXml + "\"; LoadFromFileXPathCallback(attestationClauseXml)");
                                    if (webEngineDebugger != null) {
                                        webEngineDebugger.setEnabled(false);
                                    }
                                    // The description takes the template's base name, e.g.
                                    // "Splnomocnenie.xml" gives "Splnomocnenie".
                                    textFieldDescription.setText(FilenameUtils.getBaseName(template.getName()));
                                    Platform.runLater(() ->
                                        CustomDialog.showInfoAlert(
                                            resources.getString("p2e_form.load_template.success"),
                                            null
                                        )
                                    );
                                } catch (Exception ex) {
                                    logger.error("Could not load attestation clause template", ex);
                                    CustomDialog.showErrorAlert(
                                        resources.getString("p2e_form.load_template.error"),
                                        null,
                                        ex
                                    );
                                    // If the template cannot be applied, the user returns to the
                                    // previous screen and the rest of the prefill is skipped.
                                    goBack(null);
                                    return;
                                }
                            }
                            webView.getEngine().executeScript("document.getElementById('repetitionCommandslayoutRow114').style.display='none';");
                            // From here on, fields are written through the DOM, and most of them
                            // are disabled so the user cannot change values derived from the
                            // operation.
                            var document = webView.getEngine().getDocument();
                            ((HTMLInputElement)document.getElementById("NazovDokumentu")).setValue(originalDocumentName);
                            // The sheet count assumes two pages per sheet, rounded up: 5 pages
                            // give 3 and 4 give 2. If the metadata entry is missing or not an
                            // integer, the estimate is null and no sheet count is written.
                            Integer estimatedNumberOfSheets;
                            try {
                                estimatedNumberOfSheets =
                                    (int)
                                        Math.ceil(
                                            Integer.parseInt(
                                                operation.getFirstInput().getMetadata().get("pyNumberOfPages").toString()
                                            ) / 2.0);
                            } catch (Exception ex) {
                                estimatedNumberOfSheets = null;
                            }
                            if (estimatedNumberOfSheets != null) {
                                ((HTMLInputElement)document.getElementById("OriginalDocumentPageCount")).setValue("" + estimatedNumberOfSheets);
                            }
                            ((HTMLInputElement)document.getElementById("OriginalDocumentNonEmptyPageCount_1")).setValue("");
                            // With a template, the repeated page-count fields are found by id
                            // ("_1", then "_1-1", "_1-2", ...) until one is missing, and each is
                            // cleared. The estimate is filled in only when exactly one such field
                            // exists. Without a template, the paper size defaults to A4 and the
                            // single field receives the estimate.
                            if (template != null) {
                                var elements = new ArrayList<HTMLInputElement>();
                                while (true) {
                                    var element =
                                        (HTMLInputElement) document.getElementById(
                                            "OriginalDocumentPageCount_1" +
                                            (elements.size() == 0 ? "" : "-" + elements.size())
                                        );
                                    if (element == null) {
                                        break;
                                    }
                                    element.setValue("");
                                    elements.add(element);
                                }
                                if (elements.size() == 1 && estimatedNumberOfSheets != null) {
                                    elements.get(0).setValue("" + estimatedNumberOfSheets);
                                }
                            } else {
                                ((HTMLSelectElement)document.getElementById("OriginalDocumentPaperSize")).setValue("A4");
                                ((HTMLInputElement)document.getElementById("OriginalDocumentPaperSizeItemName")).setValue("Formát papiera A4");
                                if (estimatedNumberOfSheets != null) {
                                    ((HTMLInputElement)document.getElementById("OriginalDocumentPageCount_1")).setValue("" + estimatedNumberOfSheets);
                                }
                            }
                            ((HTMLInputElement)document.getElementById("NazovDokumentu_1")).setValue(operation.getFirstInput().getName());
                            ((HTMLInputElement)document.getElementById("NazovDokumentu_1")).setDisabled(true);
                            // The codelist key selects the format and its value fills the
                            // item-name field. Only the key "Iny" also fills the free-text format
                            // field and reveals its cell by removing "hiddenSection" from that
                            // cell's class.
                            var newDocumentFormatCodelistEntry = operation.getNewDocumentFormatCodelistEntry();
                            ((HTMLSelectElement)document.getElementById("FormatDokumentu")).setValue(newDocumentFormatCodelistEntry.getKey());
                            ((HTMLSelectElement)document.getElementById("FormatDokumentu")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("FormatDokumentuItemName")).setValue(newDocumentFormatCodelistEntry.getValue());
                            ((HTMLInputElement)document.getElementById("FormatDokumentuItemName")).setDisabled(true);
                            if (newDocumentFormatCodelistEntry.getKey().equals("Iny")) {
                                ((HTMLInputElement)document.getElementById("FormatIneD")).setValue(operation.getNewDocumentFormat());
                                ((HTMLInputElement)document.getElementById("FormatIneD")).setName("FormatIneD");
                                document.getElementById("layoutCell815").setAttribute("class", document.getElementById("layoutCell815").getAttribute("class").replace("hiddenSection", ""));
                            }
                            ((HTMLInputElement)document.getElementById("FormatIneD")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("HodnotaEo")).setValue(operation.getFirstInput().getDigest(DigestAlgorithm.SHA256).getBase64Value());
                            ((HTMLInputElement)document.getElementById("HodnotaEo")).setDisabled(true);
                            ((HTMLSelectElement)document.getElementById("FunkciaEO")).setValue("SHA-256");
                            ((HTMLSelectElement)document.getElementById("FunkciaEO")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("FunkciaEOItemName")).setValue("SHA-256");
                            ((HTMLInputElement)document.getElementById("FunkciaEOItemName")).setDisabled(true);
                            // The identifier gets the conversion-record URI prefix unless it
                            // already starts with it, so a bare id and a full URI both yield the
                            // same full URI.
                            var sanitizedAttestationClauseId =
                                operation.getAttestationClauseId().startsWith(
                                    "https://data.gov.sk/id/egov/conversion-record/"
                                )
                                ?   operation.getAttestationClauseId()
                                :   "https://data.gov.sk/id/egov/conversion-record/" + operation.getAttestationClauseId();
                            ((HTMLInputElement)document.getElementById("ConversionRecordEvidenceNumber")).setValue(sanitizedAttestationClauseId);
                            ((HTMLInputElement)document.getElementById("ConversionRecordEvidenceNumber")).setDisabled(true);
                            // The conversion time is read as epoch milliseconds and formatted in
                            // the Europe/Bratislava zone, whatever the machine's default zone is.
                            var simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Europe/Bratislava")));
                            var conversionDate = simpleDateFormat.format(new Date(operation.getConversionTime()));
                            ((HTMLInputElement)document.getElementById("ConversionDate")).setValue(conversionDate);
                            ((HTMLInputElement)document.getElementById("ConversionDate")).setDisabled(true);
                            String ICO;
                            String corporateName;
                            String givenName;
                            String familyName;
                            // For a natural-person certificate, the organization comes from the
                            // tenant and the person's names come from the certificate subject.
                            // Otherwise the organization comes from the certificate and the names
                            // come from the logged-in user.
                            if (X509Utils.isPhysicalPerson(operation.getKeyEntry().getCertificate().getCertificate())) {
                                ICO = ClientContext.getTenant().getIco();
                                corporateName = ClientContext.getTenant().getName();
                                givenName = X509Utils.getSubjectGivenName(operation.getKeyEntry().getCertificate().getCertificate());
                                familyName = X509Utils.getSubjectSurname(operation.getKeyEntry().getCertificate().getCertificate());
                            } else {
                                var NTR =
                                    X509Utils.getSubjectRdnValue(
                                            operation.getKeyEntry().getCertificate().getCertificate(),
                                            BCStyle.SERIALNUMBER, "NTR");
                                // Only an NTR serial number with the NTRSK- prefix yields an ICO,
                                // e.g. "NTRSK-12345678" gives "12345678". Any other value gives
                                // null.
                                ICO = NTR != null && NTR.startsWith("NTRSK-") ? NTR.replaceFirst("NTRSK-", "") : null;
                                corporateName = X509Utils.getSubjectOrganizationName(operation.getKeyEntry().getCertificate().getCertificate());
                                givenName = ClientContext.getUser().getFirstName();
                                familyName = ClientContext.getUser().getLastName();
                            }
                            // With a null ICO the identifier field stays empty, but it is still
                            // disabled below.
                            if (ICO != null) {
                                ((HTMLInputElement)document.getElementById("IDCType")).setValue("https://data.gov.sk/id/legal-subject/" + ICO);
                            }
                            ((HTMLInputElement)document.getElementById("IDCType")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("CorporateBodyFullNameSCType")).setValue(corporateName);
                            ((HTMLInputElement)document.getElementById("CorporateBodyFullNameSCType")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("GivenName")).setValue(givenName);
                            ((HTMLInputElement)document.getElementById("GivenName")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("FamilyName")).setValue(familyName);
                            ((HTMLInputElement)document.getElementById("FamilyName")).setDisabled(true);
                            ((HTMLInputElement)document.getElementById("PositionFO")).setValue(ClientContext.getUser().getJobTitle());
                            ((HTMLInputElement)document.getElementById("PositionFO")).setDisabled(true);
                            // The page's own button area is hidden, which leaves the JavaFX
                            // buttons as the only controls.
                            webView.getEngine().executeScript("document.getElementById('buttonsPlaceholder').style.display='none';");
                        } catch (Exception ex) {
                            // Any prefill failure, such as a missing element id or a null
                            // certificate field, is reported and the user returns to the previous
                            // screen rather than seeing a half-filled form.
                            logger.error("Exception caught", ex);
                            CustomDialog.showErrorAlert(ex);
                            goBack(null);
                        }
                    } else if (newValue == Worker.State.FAILED) {
                        // The load worker's exception may be null. The log message is written
                        // either way, and the same value is passed to the error dialog.
                        var th = webView.getEngine().getLoadWorker().getException();
                        if (th != null) {
                            logger.error("Could not load the attestation clause form.", th);
                        } else {
                            logger.error("Could not load the attestation clause form.");
                        }
                        CustomDialog.showErrorAlert(th);
                        goBack(null);
                    }
                }
            );

        // Starts the first load with no template, which triggers the SUCCEEDED branch of the
        // listener registered above.
        loadAttestationClause(null);
    }

}
