/*
 * Runs a JavaFX screen that builds a list of P2E_Operation entries, one per input blob, and starts
 * a chosen entry once its form screen is submitted. Blobs arrive from a file chooser, from
 * drag-and-drop or from the constructor. Each blob is wrapped in a P2E_Operation that takes its
 * output directory, tenant data and recorder when it is created. Standardizing an entry swaps it
 * for a FormatOperation in the same list slot, and when that succeeds a new P2E_Operation built on
 * the formatted result takes the slot. In API mode, add, remove and drag-and-drop are hidden or
 * not wired, and each operation's outcome is passed to App.exitApiMode.
 */
package com.meldetix.podpisuj.desktopapp.screen.qconv;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ClientContextException;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.P2E_Operation;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatOperation;
import com.meldetix.podpisuj.desktopapp.screen.BlobDataController;
import com.meldetix.podpisuj.desktopapp.screen.BlobOpController;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;
import com.meldetix.podpisuj.desktopapp.screen.SelectKeyController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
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
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P2E_PrepController {
    /**
     * The anonymous class's enclosing class resolves to P2E_PrepController, so the logger is named
     * after this class without spelling it out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * Checks in order: API mode gives null, then the stored output directory for qc_p2e, then null
     * for blobs that are not FileBlobs, and otherwise the file's own folder. For example, a
     * FileBlob for /docs/a.pdf with no stored directory gives /docs.
     */
    private File determineOutputDir(Blob blob) {
        File outputDir = null;

        if( App.get().isInApiMode()) {
            outputDir = null;
        } else if( UserData.getOutputDir(AppFunction.qc_p2e) != null ) {
            outputDir = new File( UserData.getOutputDir(AppFunction.qc_p2e) );
        } else if( !(blob instanceof FileBlob) ) {
            outputDir = null;
        } else {
            outputDir = ((FileBlob) blob).getFile().getParentFile();
        }

        return outputDir;
    }

    @FXML
    private URL location;

    @FXML
    private ResourceBundle resources;

    @FXML
    private StackPane stackPane;

    @FXML
    private ListView<BlobOperation> listView;

    @FXML
    private Button buttonAdd;

    @FXML
    private Button buttonRemove;

    @FXML
    private TitledPane titledPaneOperationSettings;

    @FXML
    private Label labelCertificate;

    @FXML
    private Label labelTimestamp;

    @FXML
    private TitledPane titledPaneOperationInput;

    @FXML
    private TitledPane titledPaneOperationOutput;

    @FXML
    private Button buttonShowForm;

    /**
     * Null means the initial standardize choice comes from the stored user preference and the
     * standardize buttons stay visible. A non-null value forces the initial choice and hides those
     * buttons.
     */
    private final Boolean standardizeAutomatically;
    @FXML
    private Button buttonStandardizeFormat;

    @FXML
    private MenuButton menuButtonStandardizeFormat;

    @FXML
    private RadioMenuItem radioMenuItemStandardizeFormat;

    @FXML
    private Label labelOutputDir;

    @FXML
    private Hyperlink linkOutputDir;

    @FXML
    private Button buttonSetOutputDir;

    /**
     * Holds at most one blob, enforced by the constructor, and is added to the list as the last
     * step of initialize.
     */
    private final List<Blob> initBlobsToConvert;

    public P2E_PrepController () {
        this( new ArrayList<Blob>(), null);
    }

    /**
     * Rejects a null list and any list with more than one blob. An empty list opens the screen
     * with no entries.
     */
    public P2E_PrepController (List<Blob> blobsToConvert, Boolean standardizeAutomatically) {
        Objects.requireNonNull(blobsToConvert, "List of blobs to convert must not be null.");
        if( blobsToConvert.size()>1 ) {
            throw new IllegalArgumentException("List of blobs must be empty or contain a single blob to convert.");
        }
        // The list is kept as the given reference and is not copied.
        this.initBlobsToConvert = blobsToConvert;
        this.standardizeAutomatically = standardizeAutomatically;
    }

    /**
     * Throws on a null or empty list, and the callers turn that into an error alert. Directories
     * are silently filtered out, so a drop made only of folders adds nothing.
     */
    private void addFilesToList(List<File> files) {
        Objects.requireNonNull( files, "List of files must not be null." );

        if( files.isEmpty() ) {
            throw new IllegalArgumentException( "List of files must not be empty." );
        }

        List<Blob> blobs = new ArrayList<>();
        for( File file : files.stream().filter((f) -> f.isFile()).collect(Collectors.toList()) ) {
            blobs.add(new FileBlob(file));
        }

        addBlobsToList(blobs);
    }

    /**
     * A blob is skipped when an entry already in the list has a first input with the same name.
     * Two files both called a.pdf from different folders therefore give only one entry.
     */
    private void addBlobsToList(List<Blob> blobs) {

        // Captured before adding, so the first row is auto-selected only when the list goes from
        // empty to non-empty.
        boolean wasEmpty = listView.getItems().isEmpty();
        List<BlobOperation> newOperations = new ArrayList<>();
        for( Blob blob : blobs ) {
            if( listView.getItems().stream().noneMatch( o -> o.getFirstInput().getName().equals(blob.getName()) ) ) {
                // The tenant is read when the entry is created, so ClientContext.getTenant() must
                // be non-null at this point.
                P2E_Operation p2e_operation = new P2E_Operation(
                        blob,
                        determineOutputDir(blob),
                        ClientContext.getTenant().getIco(),
                        ClientContext.getTenant().getTsaProfile(),
                        new PortalOperationRecorder(
                                ClientContext.getTenantResource(),
                                ClientContext.getTenant().getId()
                        )
                );
                // In API mode the operation's success, cancellation or failure ends API mode with
                // its value, with nothing, or with its exception.
                if( App.get().isInApiMode() ) {
                    p2e_operation.setOnSucceeded( event -> App.get().exitApiMode(Optional.of(List.of(p2e_operation.getValue()))) );
                    p2e_operation.setOnCancelled( event -> App.get().exitApiMode(Optional.empty()) );
                    p2e_operation.setOnFailed( event -> App.get().exitApiMode(Optional.of(p2e_operation.getException())) );
                }
                newOperations.add(p2e_operation);
            }
        }
        // A single addAll sends one change event to the list listener set up in initialize.
        listView.getItems().addAll(newOperations);

        if( wasEmpty && !listView.getItems().isEmpty()) {
            listView.getSelectionModel().select(0);
        }

        // Only the entries just created are standardized. The work is posted to run later on the
        // FX thread instead of running inside this call.
        if( radioMenuItemStandardizeFormat.isSelected() ) {
            Platform.runLater( ()->standardizeFormat( newOperations ));
        }
    }

    @FXML
    void doAdd(ActionEvent event) {
        // Clears the selection first so that the selection-bound panes and buttons reset while the
        // chooser is open.
        listView.getSelectionModel().clearSelection();

        FileChooser fc = new FileChooser();
        fc.setTitle( "Vyberte dokumenty na zaručenú konverziu" );

        List<File> files = fc.showOpenMultipleDialog( App.get().getPrimaryStage() );
        // The chooser returns null when the user cancels it, and nothing is added.
        if( files != null ) {
            try {
                addFilesToList( files );
            } catch(Exception ex) {
                logger.error("Could not add files to list", ex);
                CustomDialog.showErrorAlert(ex);
            }
        }
    }

    void doDragOver(DragEvent event) {
        // A null gesture source means the drag came from outside this application. Only drags that
        // carry files are accepted.
        if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        event.consume();
    }

    void doDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success = false;
        try {
            addFilesToList( db.getFiles() );
            success = true;
        } catch(Exception ex) {
            logger.error("Could not add files to list", ex);
            CustomDialog.showErrorAlert(ex);
        }

        // Reports failure to the drag source when adding the files threw.
        event.setDropCompleted(success);
        event.consume();
    }

    private void removeSelectedItems() {
        // Copies the selection first, because getSelectedItems is a live view that clearSelection
        // would empty.
        List<BlobOperation> tobeRemoved = new ArrayList<>();
        tobeRemoved.addAll(listView.getSelectionModel().getSelectedItems());
        listView.getSelectionModel().clearSelection();
        listView.getItems().removeAll( tobeRemoved );
    }

    @FXML
    void doRemove(ActionEvent event) {
        removeSelectedItems();
    }

    /**
     * For each entry: create a FormatOperation on its first input, cancel the original, put the
     * format operation in its list slot, then start it. When formatting succeeds, that slot is
     * replaced again by a P2E_Operation whose input is the format operation.
     */
    private void standardizeFormat(List<BlobOperation> blobOperations) {
        for( BlobOperation blobOperation : blobOperations ) {
            FormatOperation formatOperation = new FormatOperation(blobOperation.getFirstInput(), null);
            formatOperation.setOnSucceeded( event -> {
                // Without a tenant no replacement is made, and the finished format operation stays
                // in the list.
                if( ClientContext.getTenant()!=null ) {
                    P2E_Operation p2e_operation = new P2E_Operation(
                            formatOperation,
                            determineOutputDir(blobOperation.getFirstInput()),
                            ClientContext.getTenant().getIco(),
                            ClientContext.getTenant().getTsaProfile(),
                            new PortalOperationRecorder(
                                    ClientContext.getTenantResource(),
                                    ClientContext.getTenant().getId()
                            )
                    );
                    // These handlers mirror addBlobsToList, so the replacement entry ends API mode
                    // just as the original would have.
                    if( App.get().isInApiMode() ) {
                        p2e_operation.setOnSucceeded( evt -> App.get().exitApiMode(Optional.of(List.of(p2e_operation.getValue()))) );
                        p2e_operation.setOnCancelled( evt -> App.get().exitApiMode(Optional.empty()) );
                        p2e_operation.setOnFailed( evt -> App.get().exitApiMode(Optional.of(p2e_operation.getException())) );
                    }

                    // Replacing the selected item with set can drop the selection, so it is
                    // restored only when this is the sole entry, one entry is being standardized,
                    // and it was selected.
                    boolean reselect = listView.getItems().size()==1 && blobOperations.size()==1 && listView.getSelectionModel().getSelectedItem()==formatOperation;
                    listView.getItems().set( listView.getItems().indexOf( formatOperation ), p2e_operation );
                    if( reselect ) {
                        listView.getSelectionModel().selectFirst();
                    }
                } else {
                    logger.warn("Cannot create and start P2E_Operation because the tenant is null. Did we logout between operations?");
                }
            } );
            // Worked out before the replacement below, which can clear the selection of the
            // replaced item.
            boolean reselect = listView.getItems().size()==1 && blobOperations.size()==1 && listView.getSelectionModel().getSelectedItem()==blobOperation;
            if( App.get().isInApiMode() ) {
                // The cancelled handler is removed first so that cancelling the original entry
                // does not end API mode.
                blobOperation.setOnCancelled(null);
            }
            // Cancelled here with its own message. The list listener only cancels removed entries
            // that are not yet in a final state.
            blobOperation.cancel(resources.getString("operation.cancelled.by_the_format_operation"));
            listView.getItems().set( listView.getItems().indexOf( blobOperation ), formatOperation );
            if( reselect ) {
                listView.getSelectionModel().selectFirst();
            }
            // Started only after the format operation is in the list, so its success handler can
            // find it with indexOf.
            formatOperation.start();
        }
    }

    @FXML
    private void doStandardizeFormat(ActionEvent event) {
        // The selection is copied because standardizeFormat replaces list items, which changes the
        // live selection.
        List<BlobOperation> selectedItems = new ArrayList<>();
        selectedItems.addAll( listView.getSelectionModel().getSelectedItems() );
        standardizeFormat( selectedItems );
    }

    @FXML
    private void doShowForm(ActionEvent event) {
        // Short-circuit: the confirmation dialog appears only when the certificate has no mandate,
        // and declining it leaves the screen unchanged. The key entry is non-null here because the
        // button is disabled while it is unset.
        if( X509Utils.hasMandate(App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate()) ||
            CustomDialog.showConfirmationAlert(
                    resources.getString("p2e_prep.alert.certificate_has_no_mandate.header"),
                    resources.getString("p2e_prep.alert.certificate_has_no_mandate.content")
            )
        ) {
            // The cast relies on the button binding, which allows exactly one selected
            // P2E_Operation in READY state.
            P2E_Operation operation = (P2E_Operation) listView.getSelectionModel().getSelectedItem();
            // The evidence number is requested once per operation and reused if the form is opened
            // again.
            if ( operation.getAttestationClauseId() == null ) {
                try {
                    operation.setAttestationClauseId(ClientContext.requestConversionRecordEvidenceNumber());
                } catch (Exception ex) {
                    logger.error("Could not get attestation clause ID", ex);
                    // A ClientContextException message is shown to the user as is, while other
                    // errors get a generic text plus the exception. Either way the form is not
                    // shown.
                    if (ex instanceof ClientContextException) {
                        CustomDialog.showErrorAlert(resources.getString("p2e_prep.request_id_error.header"), ex.getMessage());
                    } else {
                        CustomDialog.showErrorAlert(
                                resources.getString("p2e_prep.request_id_error.header"),
                                resources.getString("p2e_prep.request_id_error.content"),
                                ex
                        );
                    }
                    return;
                }
            }
            // Token and key entry are copied onto the operation now, so later changes to the app's
            // key entry do not affect it.
            operation.setToken(App.get().getTokenKeyEntry().getKey());
            operation.setKeyEntry( App.get().getTokenKeyEntry().getValue() );

            P2E_FormController p2 = new P2E_FormController( operation );
            // The operation starts only after the form reports it was submitted, and the screen
            // switches back here first.
            p2.formSubmittedProperty().addListener( (observable, oldValue, newValue) -> {
                if( newValue ) {
                    App.get().getMainController().showScreen( P2E_PrepController.this );
                    operation.start();
                }
            });
            App.get().getMainController().showScreen( p2 );
        }
    }

    @FXML
    private void doSelectKey(ActionEvent event) {
        SelectKeyController c = new SelectKeyController();
        App.get().getMainController().showScreen(c);
    }

    /**
     * Called once the FXML fields are injected. It binds panes, labels and buttons to the list
     * selection and app state, then adds the initial blobs.
     */
    public void initialize() {
        // The input pane is rebuilt from the selected entry's input whenever the selection
        // changes, and is empty with no selection.
        titledPaneOperationInput.contentProperty().bind( Bindings.createObjectBinding(
                ()-> listView.getSelectionModel().getSelectedItem()!=null
                        ? BlobDataController.loadFxml(listView.getSelectionModel().getSelectedItem().getInput())
                        : null,
                listView.getSelectionModel().selectedItemProperty()
        ) );
        titledPaneOperationInput.disableProperty().bind( titledPaneOperationInput.contentProperty().isNull() );

        // Tracks the value of the selected operation through the selection listener further down.
        // The output pane shows it only when it is a Blob, so an entry with no value yet leaves
        // the pane disabled.
        ObjectProperty<Object> selectedOperationValue = new SimpleObjectProperty<>(null);
        titledPaneOperationOutput.contentProperty().bind( Bindings.createObjectBinding(
                ()-> selectedOperationValue.getValue() instanceof Blob
                        ? BlobDataController.loadFxml((Blob) selectedOperationValue.getValue())
                        : null,
                selectedOperationValue
        ) );
        titledPaneOperationOutput.disableProperty().bind( titledPaneOperationOutput.contentProperty().isNull() );

        // Shows the certificate subject's common name, or a not-set text in red while no key entry
        // is chosen.
        labelCertificate.textProperty().bind( Bindings.createStringBinding(
                ()-> {
                    if( App.get().getTokenKeyEntry()==null ) {
                        return resources.getString("p2e_prep.certificate.not_set");
                    } else {
                        return X509Utils.getSubjectCommonName(App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate());
                    }
                },
                App.get().tokenKeyEntryProperty()
        ));
        labelCertificate.textFillProperty().bind( Bindings.createObjectBinding(
                ()-> {
                    if( App.get().getTokenKeyEntry()==null ) {
                        return Color.RED;
                    } else {
                        return Color.BLACK;
                    }
                },
                App.get().tokenKeyEntryProperty()
        ));

        // Visibility is computed once here. Outside API mode the output-directory controls appear
        // only if a directory was stored earlier.
        labelOutputDir.setVisible( !App.get().isInApiMode() && (UserData.getOutputDir(AppFunction.qc_p2e)!=null) );
        labelOutputDir.managedProperty().bind( labelOutputDir.visibleProperty() );

        linkOutputDir.visibleProperty().bind( labelOutputDir.visibleProperty() );
        linkOutputDir.managedProperty().bind( linkOutputDir.visibleProperty() );
        linkOutputDir.setText(UserData.getOutputDir(AppFunction.qc_p2e));
        linkOutputDir.setOnAction( (event) -> {
            // Resets the visited state so the link keeps its normal look after each click.
            linkOutputDir.setVisited(false);
            FileViewer.show( new File( linkOutputDir.getText() ) );
        });

        buttonSetOutputDir.visibleProperty().bind( labelOutputDir.visibleProperty() );
        buttonSetOutputDir.managedProperty().bind( buttonSetOutputDir.visibleProperty() );
        // Locked once the list has any entry, because each entry fixes its output directory when
        // it is created.
        buttonSetOutputDir.disableProperty().bind( Bindings.size(listView.getItems()).greaterThan(0) );
        buttonSetOutputDir.setOnAction( (event) -> {
            DirectoryChooser dc = new DirectoryChooser();
            File dir = dc.showDialog( App.get().getPrimaryStage() );
            if( dir!=null ) {
                // Saves the chosen directory in the user data and shows it, so entries added later
                // use it through determineOutputDir.
                UserData.setOutputDir(AppFunction.qc_p2e, dir.getAbsolutePath());
                linkOutputDir.setText( UserData.getOutputDir(AppFunction.qc_p2e) );
            }
        });

        buttonAdd.setVisible( !App.get().isInApiMode() );
        buttonAdd.managedProperty().bind( buttonAdd.visibleProperty() );

        buttonRemove.setVisible( !App.get().isInApiMode() );
        buttonRemove.managedProperty().bind( buttonRemove.visibleProperty() );
        buttonRemove.disableProperty().bind( listView.getSelectionModel().selectedItemProperty().isNull() );

        // When the constructor forced the standardize choice, the standardize controls are hidden.
        if( standardizeAutomatically!=null ) {
            buttonStandardizeFormat.setVisible(false);
            menuButtonStandardizeFormat.setVisible(false);
        }

        buttonStandardizeFormat.underlineProperty().bind( radioMenuItemStandardizeFormat.selectedProperty() );
        // Enabled when at least one selected entry is a P2E_Operation whose first input
        // FormatFactory reports as transformable and not yet transformed.
        buttonStandardizeFormat.disableProperty().bind( Bindings.createBooleanBinding(
                ()-> listView.getSelectionModel().getSelectedItems().stream().noneMatch( o ->
                        o instanceof P2E_Operation &&
                        FormatFactory.isTransformable(o.getFirstInput()) &&
                        !FormatFactory.isTransformed(o.getFirstInput())
                ),
                listView.getSelectionModel().getSelectedItems()
        ) );
        radioMenuItemStandardizeFormat.setDisable( App.get().isInApiMode() );

        // Mirrors the state of the selected operation. It is bound in the selection listener
        // below.
        ObjectProperty<Worker.State> selectedOperationState = new SimpleObjectProperty<>(null);
        // Enabled only with a key entry set and exactly one selected entry that is a P2E_Operation
        // in READY state.
        buttonShowForm.disableProperty().bind( App.get().tokenKeyEntryProperty().isNull().or(
                Bindings.createBooleanBinding(
                        ()-> listView.getSelectionModel().getSelectedItems().size() != 1 ||
                             !(listView.getSelectionModel().getSelectedItems().get(0) instanceof P2E_Operation) ||
                             selectedOperationState.getValue() != Worker.State.READY,
                        listView.getSelectionModel().getSelectedItems(),
                        selectedOperationState
                )
        ));

        if( !App.get().isInApiMode() ) {
            listView.setOnDragDropped((event) -> {
                doDragDropped(event);
            });
            listView.setOnDragOver((event) -> {
                doDragOver(event);
            });
        }
        // Every other child of the stack pane is visible only while the list is empty. Removed
        // entries that are not finished get cancelled; a set in standardizeFormat also reports the
        // replaced item as removed.
        listView.getItems().addListener( (ListChangeListener<BlobOperation>) change -> {
            for( Node node : stackPane.getChildren() ) {
                node.setVisible( listView.getItems().isEmpty() || node==listView );
            }
            while( change.next() ) {
                if( change.wasRemoved() ) {
                    for( Operation operation : change.getRemoved() ) {
                        if( !operation.isInFinalState() ) {
                            operation.cancel( App.get().getResourceBundle().getString("operation.cancelled.removed_from_list") );
                        }
                    }
                }
            }
        });
        // Each cell's preferred width follows the list width minus 20 pixels, and its maximum
        // width is capped at that preferred width.
        listView.setCellFactory( param -> new BlobOpController() {{
            prefWidthProperty().bind(listView.widthProperty().subtract(20));
            setMaxWidth( Control.USE_PREF_SIZE );
        }} );

        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The mirrors follow the newly selected entry. They are unbound and set to null when
            // nothing is selected, which disables the show-form button and empties the output
            // pane.
            if( newValue!=null ) {
                selectedOperationState.bind( newValue.stateProperty() );
                selectedOperationValue.bind( newValue.valueProperty() );
            } else {
                selectedOperationState.unbind();
                selectedOperationState.setValue(null);
                selectedOperationValue.unbind();
                selectedOperationValue.setValue(null);
            }
        });
        // DEL (127) removes the selected items, SPACE (32) previews the selected blob
        listView.setOnKeyTyped(event -> {
            // getBytes uses the platform charset, and both checks need the typed character to
            // encode as one byte. Removal by key is blocked in API mode, where the remove button
            // is also hidden.
            if( !App.get().isInApiMode() && event.getCharacter().getBytes().length==1 && event.getCharacter().getBytes()[0]==127 ) {
                removeSelectedItems();
            } else if ( event.getCharacter().getBytes().length==1 && event.getCharacter().getBytes()[0]==32 && listView.getSelectionModel().getSelectedItem()!=null ) {
                BlobOperation selected = listView.getSelectionModel().getSelectedItem();
                Blob blobToShow;
                // Previews the operation's result when it is a Blob, and the first input
                // otherwise.
                if (selected.getValue() != null && selected.getValue() instanceof Blob) {
                    blobToShow = (Blob) selected.getValue();
                } else {
                    blobToShow = selected.getFirstInput();
                }
                FileViewer.showPreview( blobToShow );
            }
        });
        // Adds the tenant's TSA profile name and whether it is qualified to the label's FXML text.
        // This needs a non-null tenant when the screen loads.
        labelTimestamp.setText( labelTimestamp.getText() + ": " +
                ClientContext.getTenant().getTsaProfile().getName() +
                " (" +
                (ClientContext.getTenant().getTsaProfile().getQualified() ? resources.getString("p2e_prep.tsa.qualified") : resources.getString("p2e_prep.tsa.not_qualified")) +
                ")" );
        // The initial choice is set before the listener below is added, so loading the preference
        // does not write it back or trigger the warning.
        if( standardizeAutomatically == null ) {
            radioMenuItemStandardizeFormat.setSelected( UserData.getStandardizeAutomatically(AppFunction.qc_p2e) );
        } else {
            radioMenuItemStandardizeFormat.setSelected( standardizeAutomatically );
        }
        // A one-element array gives the lambda a mutable flag, so the warning appears only the
        // first time standardization is turned off on this screen instance.
        boolean[] alertWhenFormattingDisabled = new boolean[]{true};
        radioMenuItemStandardizeFormat.selectedProperty().addListener( (observable, oldValue, newValue) -> {
            UserData.setStandardizeAutomatically( AppFunction.qc_p2e, newValue);
            if( !newValue && alertWhenFormattingDisabled[0] ) {
                alertWhenFormattingDisabled[0] = false;
                Platform.runLater( ()-> CustomDialog.showWarningAlert(
                        resources.getString("p2e_prep.alert.automatic_document_standardization_is_disabled.header"),
                        resources.getString("p2e_prep.alert.automatic_document_standardization_is_disabled.content")
                ));
            }
        } );
        // Added last so that the bindings, the list listener and the standardize choice are all
        // set up, and the initial blob is standardized if that choice is on.
        addBlobsToList(initBlobsToConvert);
    }
}
