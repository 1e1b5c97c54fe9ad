/*
 * JavaFX controller for the screen that turns signed documents into authorization clauses. Files
 * that are picked or dropped become FileBlob items, each first run through a
 * ValidateSignatureOperation. When validation succeeds, the list entry is replaced in place by an
 * AuthorizationClauseOperation. That operation starts at once if it already knows the document
 * name and identifier; otherwise it waits in READY until the form screen submits and starts it.
 * initialize wires the list selection and operation states to the side panes and buttons, and
 * doPrepareForPrinting renders every finished clause through its XSL-FO print schema and merges
 * the results into one PDF for viewing.
 */
package com.meldetix.podpisuj.desktopapp.screen.authorizationclause;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.AuthorizationClauseOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.GetXmlInfoOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.XmlInfo;
import com.meldetix.podpisuj.desktopapp.screen.BlobDataController;
import com.meldetix.podpisuj.desktopapp.screen.BlobOpController;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationClausePrepController {

    /**
     * The anonymous subclass's enclosing class resolves to this controller, so the logger is named
     * after it without spelling out the class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    @FXML
    private URL location;

    @FXML
    private ResourceBundle resources;

    @FXML
    private StackPane stackPane;

    @FXML
    private ListView<BlobOperation> listView;

    @FXML
    private Button buttonRemove;

    @FXML
    private TitledPane titledPaneOperationSettings;

    @FXML
    private TitledPane titledPaneOperationInput;

    @FXML
    private TitledPane titledPaneOperationOutput;

    @FXML
    private Button buttonPrepareForPrinting;

    @FXML
    private Button buttonShowForm;

    @FXML
    private Label labelOutputDir;

    @FXML
    private Hyperlink linkOutputDir;

    /**
     * Order of checks matters: API mode always yields null, a configured authorization-clause
     * output directory overrides the file's own location, and only a FileBlob can fall back to its
     * parent folder; any other blob gets null.
     */
    private File determineOutputDir(Blob blob) {
        File outputDir;
        if (App.get().isInApiMode()) {
            outputDir = null;
        } else if (UserData.getOutputDir(AppFunction.authclause) != null) {
            outputDir = new File(UserData.getOutputDir(AppFunction.authclause));
        } else if (!(blob instanceof FileBlob)) {
            outputDir = null;
        } else {
            outputDir = ((FileBlob) blob).getFile().getParentFile();
        }
        return outputDir;
    }

    /**
     * Null input throws NullPointerException and an empty list throws IllegalArgumentException;
     * both callers catch these and show an error dialog. Directories and other non-files are
     * dropped silently, so a drop of only folders ends with nothing added and no error.
     */
    private void addFilesToList(List<File> files) {
        Objects.requireNonNull(files, "List of files must not be null.");
        if (files.isEmpty()) {
            throw new IllegalArgumentException("List of files must not be empty.");
        }
        List<Blob> blobs = new ArrayList<>();
        for (File file : files.stream().filter(File::isFile).collect(Collectors.toList())) {
            blobs.add(new FileBlob(file));
        }
        addBlobsToList(blobs);
    }

    private void addBlobsToList(List<Blob> blobs) {
        // One recorder is shared by every validation and clause operation created in this batch.
        OperationRecorder operationRecorder = new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId());
        // Captured before adding so the first item is auto-selected only when the list goes from
        // empty to non-empty, not on later additions.
        boolean wasEmpty = listView.getItems().isEmpty();
        for (Blob blob : blobs) {
            // Duplicates are detected by blob name alone, and each new item is added before the
            // next loop pass, so two files both named a.pdf from different folders in one batch
            // yield a single entry.
            if (listView.getItems().stream().noneMatch(o -> o.getFirstInput().getName().equals(blob.getName()))) {
                ValidateSignatureOperation validateSignatureOperation = new ValidateSignatureOperation(blob,
                        SignatureValidator.class, null, null, operationRecorder);
                // The validated result becomes the clause operation's input; the clause operation
                // takes the list slot of the validation operation so the cell and selection stay
                // at the same index.
                validateSignatureOperation.setOnSucceeded(event -> {
                    AuthorizationClauseOperation authorizationClauseOperation =
                            new AuthorizationClauseOperation(validateSignatureOperation.getValue(),
                                    determineOutputDir(blob), operationRecorder);
                    listView.getItems().set(listView.getItems().indexOf(validateSignatureOperation),
                            authorizationClauseOperation);
                    //proceed only if everything is well
                    if (authorizationClauseOperation.getDocumentName() != null && authorizationClauseOperation.getDocumentIdentifier() != null) {
                        authorizationClauseOperation.start();
                    }
                });
                // Added before starting so the success handler's indexOf can find it and so the
                // list listener attaches the state listener before any transition occurs.
                listView.getItems().add(validateSignatureOperation);
                //start validation
                validateSignatureOperation.start();
            }
        }
        if (wasEmpty && !listView.getItems().isEmpty()) {
            listView.getSelectionModel().select(0);
        }
    }

    @FXML
    void doAdd(ActionEvent event) {
        //deselect item, to force blob data and blob op data to be updated
        listView.getSelectionModel().clearSelection();
        // The chooser allows multiple files; its Slovak title is shown to the user as is.
        FileChooser fc = new FileChooser();
        fc.setTitle("Vyberte dokumenty pre vytvorenie dolož" + "ky o autorizácii");
        List<File> files = fc.showOpenMultipleDialog(App.get().getPrimaryStage());
        // showOpenMultipleDialog returns null when the user cancels, in which case nothing
        // happens.
        if (files != null) {
            try {
                addFilesToList(files);
            } catch (Exception ex) {
                logger.error("Could not add files to list", ex);
                CustomDialog.showErrorAlert(ex);
            }
        }
    }

    @FXML
    void doDragOver(DragEvent event) {
        // A null gesture source means the drag comes from outside this application, so drags
        // started inside the app are never accepted.
        if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        event.consume();
    }

    @FXML
    void doDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success;
        try {
            // A drop without files reaches addFilesToList as an empty list, throws, and is
            // reported as an unsuccessful drop.
            addFilesToList(db.getFiles());
            success = true;
        } catch (Exception ex) {
            logger.error("Could not add files to list", ex);
            CustomDialog.showErrorAlert(ex);
            success = false;
        }
        event.setDropCompleted(success);
        event.consume();
    }

    private void removeSelectedItems() {
        // The selected items are copied first because the selection model's list is live and is
        // emptied by the clearSelection call below.
        List<BlobOperation> tobeRemoved = new ArrayList<>();
        tobeRemoved.addAll(listView.getSelectionModel().getSelectedItems());
        listView.getSelectionModel().clearSelection();
        // Removal fires the list listener, which detaches state listeners and cancels any
        // operation not yet in a final state.
        listView.getItems().removeAll(tobeRemoved);
    }

    @FXML
    void doRemove(ActionEvent event) {
        removeSelectedItems();
    }

    @FXML
    private void doPrepareForPrinting(ActionEvent event) {
        try {
            PDFMergerUtility ut = new PDFMergerUtility();
            // Only succeeded items are merged; the cast below relies on a succeeded validation
            // operation having already been swapped for its clause operation by the success
            // handler.
            for (BlobOperation operation :
                    listView.getItems().stream()
                            .filter(o -> o.getState() == Worker.State.SUCCEEDED)
                            .collect(Collectors.toList())
            ) {
                Blob authorizationClause = ((AuthorizationClauseOperation) operation).getValue();
                GetXmlInfoOperation getXmlInfoOperation = new GetXmlInfoOperation(authorizationClause, GetXmlInfoOperation.Store.EMBEDDED);
                getXmlInfoOperation.start();
                // get waits for the XML info result, so clauses are processed one after another
                // before merging.
                XmlInfo xmlInfo = getXmlInfoOperation.get();
                // Clauses with no print presentation schema are skipped silently and do not appear
                // in the merged PDF.
                if (xmlInfo != null && xmlInfo.getPrintPresentationSchema() != null) {
                    //do a transformation
                    try (InputStream stream = xmlInfo.getPrintPresentationSchema().openStream()) {
                        // The clause XML is read as UTF-8 and transformed with the schema stream
                        // into PDF bytes, each added as a separate merge source.
                        String xml = IOUtils.toString(((AuthorizationClauseOperation) operation).getValue().openStream(),
                                StandardCharsets.UTF_8);
                        byte[] pdf = XmlUtils.transformXmlUsingXslFo(xml, stream);
                        ut.addSource(new RandomAccessReadBuffer(new ByteArrayInputStream(pdf)));
                    }
                }
            }
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                ut.setDestinationStream(outputStream);
                ut.mergeDocuments(null);
                // The count in the file name is the number of all list items, not of merged
                // clauses: three items with two succeeded give AuthorizationClause(3).pdf.
                Blob pdfBlob = new MemoryBlob(outputStream.toByteArray(), "AuthorizationClause" + "(" +
                        listView.getItems().size() + ")" + ".pdf");

                //show in viewer
                FileViewer.show(pdfBlob);
            }
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            CustomDialog.showErrorAlert(ex);
        }
    }

    @FXML
    private void doShowForm(ActionEvent event) {
        // The button binding guarantees exactly one selected AuthorizationClauseOperation in READY
        // state, so this cast holds whenever the action can fire.
        AuthorizationClauseOperation operation = (AuthorizationClauseOperation) listView.getSelectionModel().getSelectedItem();
        AuthorizationClauseFormController controller = new AuthorizationClauseFormController(operation);
        // On submission the app returns to this screen and starts the clause operation with the
        // data the form supplied.
        controller.formSubmittedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                App.get().getMainController().showScreen(this);
                operation.start();
            }
        });
        App.get().getMainController().showScreen(controller);
    }

    public void initialize() {
        // Shown only outside API mode and when an output directory is configured; binding managed
        // to visible makes the hidden pane take no layout space.
        titledPaneOperationSettings.setVisible(!App.get().isInApiMode() &&
                UserData.getOutputDir(AppFunction.authclause) != null);
        titledPaneOperationSettings.managedProperty().bind(titledPaneOperationSettings.visibleProperty());
        // Input pane content is rebuilt from the selected operation's input on every selection
        // change, and the pane is disabled when nothing is selected.
        titledPaneOperationInput.contentProperty().bind(Bindings.createObjectBinding(() ->
                        listView.getSelectionModel().getSelectedItem() != null ?
                                BlobDataController.loadFxml(listView.getSelectionModel().getSelectedItem().getInput()) : null,
                listView.getSelectionModel().selectedItemProperty()
        ));
        titledPaneOperationInput.disableProperty().bind(titledPaneOperationInput.contentProperty().isNull());
        // Mirrors the selected operation's value (bound in the selection listener below) so the
        // output pane refreshes when that operation finishes, not only when the selection changes.
        ObjectProperty selectedOperationValue = new SimpleObjectProperty(null);
        titledPaneOperationOutput.contentProperty().bind(Bindings.createObjectBinding(() ->
                        selectedOperationValue.getValue() instanceof Blob ?
                                BlobDataController.loadFxml(((Blob) selectedOperationValue.getValue())) : null,
                selectedOperationValue
        ));
        titledPaneOperationOutput.disableProperty().bind(titledPaneOperationOutput.contentProperty().isNull());
        labelOutputDir.setVisible(!App.get().isInApiMode() &&
                UserData.getOutputDir(AppFunction.authclause) != null);
        labelOutputDir.managedProperty().bind(labelOutputDir.visibleProperty());
        linkOutputDir.visibleProperty().bind(labelOutputDir.visibleProperty());
        linkOutputDir.managedProperty().bind(linkOutputDir.visibleProperty());
        linkOutputDir.setText(UserData.getOutputDir(AppFunction.authclause));
        // Clicking opens the configured directory; resetting visited keeps the link from staying
        // in its visited style.
        linkOutputDir.setOnAction(event -> {
            linkOutputDir.setVisited(false);
            FileViewer.show(new File(linkOutputDir.getText()));
        });
        buttonRemove.disableProperty().bind(listView.getSelectionModel().selectedItemProperty().isNull());

        // Operation states are not observable through the item list, so this counter is bumped on
        // every state change purely to act as an extra dependency that re-evaluates bindings.
        IntegerProperty noOperationStateTransitions = new SimpleIntegerProperty(0);
        // Printing stays disabled until at least one clause operation has reached SUCCEEDED.
        buttonPrepareForPrinting.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        listView.getItems().stream().noneMatch(o -> o instanceof AuthorizationClauseOperation &&
                                o.getState() == Worker.State.SUCCEEDED),
                listView.getItems(), noOperationStateTransitions));
        ObjectProperty<Worker.State> selectedOperationState = new SimpleObjectProperty<>(null);
        buttonShowForm.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        listView.getSelectionModel().getSelectedItems().size() != 1 ||
                                !(listView.getSelectionModel().getSelectedItems().get(0) instanceof AuthorizationClauseOperation) ||
                                selectedOperationState.getValue() != Worker.State.READY,
                listView.getSelectionModel().getSelectedItems(), selectedOperationState));

        //listener that increments integer property when operation state change occurs
        //whenever incremented, operation buttons (possible operations) are reevaluated
        InvalidationListener ilOperationState = observable -> noOperationStateTransitions.set(noOperationStateTransitions.intValue() + 1);

        //add/remove listener on list change
        listView.getItems().addListener((ListChangeListener<? super BlobOperation>) report -> {
            //other stack pane children are shown only while the list is empty
            for (Node node : stackPane.getChildren()) {
                // Placeholder children of the stack pane show only while the list is empty; the
                // list view itself always stays visible.
                node.setVisible(listView.getItems().isEmpty() || node == listView);
            }
            while (report.next()) {
                if (report.wasAdded()) {
                    for (Operation operation : report.getAddedSubList()) {
                        // Each added operation reports its state changes to the shared
                        // invalidation listener that drives the counter above.
                        operation.stateProperty().addListener(ilOperationState);
                    }
                } else if (report.wasRemoved()) {
                    for (Operation operation : report.getRemoved()) {
                        operation.stateProperty().removeListener(ilOperationState);
                        //on list clear or remove of item, cancel operation too if it is not finished yet
                        if (!operation.isInFinalState()) {
                            // The cancel reason is taken from the application's resource bundle.
                            operation.cancel(App.get().getResourceBundle().getString("operation.cancelled.removed_from_list"));
                        }
                    }
                }
            }
        });

        // Each cell is a BlobOpController whose preferred width follows the list width minus 20,
        // and max width is capped to that preferred width.
        listView.setCellFactory(view -> new BlobOpController() {
            {
                //cell width follows the width of the list view
                prefWidthProperty().bind(AuthorizationClausePrepController.this.listView.widthProperty().subtract(20));
                setMaxWidth(Control.USE_PREF_SIZE);
            }
        });
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The selected operation's state and value are bound into local properties; with no
        // selection they are unbound and reset to null so bindings relying on them see an empty
        // state.
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedOperationState.bind(newValue.stateProperty());
                selectedOperationValue.bind(newValue.valueProperty());
            } else {
                selectedOperationState.unbind();
                selectedOperationState.setValue(null);
                selectedOperationValue.unbind();
                selectedOperationValue.setValue(null);
            }
        });
        listView.setOnKeyTyped(event -> {
            //127 is the delete character, 32 is space
            if (event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 127) {
                removeSelectedItems();
            } else if (event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 32 &&
                    listView.getSelectionModel().getSelectedItem() != null) {
                BlobOperation selected = listView.getSelectionModel().getSelectedItem();
                Blob blobToShow;
                // While an operation has not produced a Blob value, such as before the clause is
                // created, the space key previews its first input instead of the output.
                if (selected.getValue() != null && (selected.getValue() instanceof Blob)) {
                    //show output
                    blobToShow = (Blob) selected.getValue();
                } else {
                    //show input
                    blobToShow = selected.getFirstInput();
                }
                FileViewer.showPreview(blobToShow);
            }
        });
    }

}
