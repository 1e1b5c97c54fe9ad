/*
 * Runs the JavaFX screen for checking signed documents. Files chosen in a dialog, dropped onto the
 * list, or passed to the constructor become ValidateSignatureOperation entries in listView, and
 * each entry runs on one of two daemon thread pools. Selecting an entry shows its input in one
 * titled pane and its result in another through refreshOperationOutput, which can also offer
 * revalidation at an earlier time. A successfully validated entry can be replaced in its list slot
 * by an ExtendSignatureOperation, and when that succeeds a fresh validation takes the slot.
 * initialize has to run after FXML injection and before any blobs are added, because it wires the
 * list and selection listeners; close shuts down both pools and cancels queued operations.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.ades.nases.CepValidationService;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.io.AbstractBlob;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecordingException;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ExtendSignatureOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SignValidationController implements AutoCloseable {
    /**
     * The logger is looked up through an anonymous class's enclosing class, which resolves to
     * SignValidationController without naming it literally.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    @SuppressWarnings("unused")
    @FXML
    private URL location;

    @SuppressWarnings("unused")
    @FXML
    private ResourceBundle resources;

    @SuppressWarnings("unused")
    @FXML
    private StackPane stackPane;

    /**
     * Items are the operations shown on screen. When an operation is superseded by an extension or
     * a revalidation, its entry is replaced at the same index rather than appended.
     */
    @SuppressWarnings("unused")
    @FXML
    private ListView<BlobOperation> listView;

    @SuppressWarnings("unused")
    @FXML
    private Button buttonRemove;

    /**
     * When true, extension adds an archive timestamp; when false, a plain timestamp. The menu
     * items built in initialize toggle it, and it drives the add-timestamp button text, that
     * button's disabled state and the flag passed to ExtendSignatureOperation.
     */
    private final BooleanProperty extendToLta = new SimpleBooleanProperty(false);
    @SuppressWarnings("unused")
    @FXML
    private Button buttonAddTimestamp;
    @SuppressWarnings("unused")
    @FXML
    private MenuButton menuButtonAddTimestamp;

    @SuppressWarnings("unused")
    @FXML
    private Button buttonPrepareForSigning;
    @SuppressWarnings("unused")
    @FXML
    private CheckBox checkBoxUseQualifiedValidationService;
    @SuppressWarnings("unused")
    @FXML
    private Label labelTimestamp;

    @SuppressWarnings("unused")
    @FXML
    private TitledPane titledPaneOperationInput;
    @SuppressWarnings("unused")
    @FXML
    private TitledPane titledPaneOperationOutput;
    @SuppressWarnings("unused")
    @FXML
    private BorderPane borderPaneValidationResults;
    @SuppressWarnings("unused")
    @FXML
    private Label labelSignaturesCount;
    @SuppressWarnings("unused")
    @FXML
    private Label labelValidSignaturesCount;
    @SuppressWarnings("unused")
    @FXML
    private Label labelValidationTime;
    @SuppressWarnings("unused")
    @FXML
    private Button buttonShowReport;
    @SuppressWarnings("unused")
    @FXML
    private Button buttonRevalidate;
    @SuppressWarnings("unused")
    @FXML
    private Accordion accordionSignatures;

    @SuppressWarnings("unused")
    @FXML
    private BorderPane borderPaneLegacyValidationResults;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink linkQesFormats;
    @SuppressWarnings("unused")
    @FXML
    private WebView webViewValidationResults;

    /**
     * Kept until the end of initialize, because the list view and the checkbox that addBlobsToList
     * reads do not exist until FXML injection has happened.
     */
    private final List<Blob> initBlobsToValidate;

    /**
     * Runs local validations and every extension, with up to 50 at once. Daemon threads let the
     * JVM exit even if close is never called.
     */
    private final ExecutorService lightWorkloadThreadPool = Executors.newFixedThreadPool(50, runnable -> {
        Thread t = new Thread(runnable);
        t.setDaemon(true);
        return t;
    });
    /**
     * Used instead of the light pool whenever the qualified validation service checkbox is
     * selected, which limits those validations to 5 at a time.
     */
    private final ExecutorService heavyWorkloadThreadPool = Executors.newFixedThreadPool(5, runnable -> {
        Thread t = new Thread(runnable);
        t.setDaemon(true);
        return t;
    });

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and returns the queued ones that never started. The
        // cast holds because execute is only ever given operations in this class, and each
        // returned task is cancelled with a localized reason.
        List<Runnable> tasksAwaitingExecution = lightWorkloadThreadPool.shutdownNow();
        for (Runnable task : tasksAwaitingExecution) {
            ((Operation) task).cancel(App.get().getResourceBundle().getString("operation.cancelled.thread_pool_shutdown"));
        }

        // The heavy pool gets the same treatment, so after close no queued operation of either
        // pool remains uncancelled.
        tasksAwaitingExecution = heavyWorkloadThreadPool.shutdownNow();
        for (Runnable task : tasksAwaitingExecution) {
            ((Operation) task).cancel(App.get().getResourceBundle().getString("operation.cancelled.thread_pool_shutdown"));
        }
    }

    /**
     * Opens the screen with nothing to validate.
     */
    public SignValidationController() {
        this(new ArrayList<>());
    }

    public SignValidationController(List<Blob> blobsToValidate) {
        // Null is rejected here. The list is kept as given and only read when initialize queues
        // it.
        this.initBlobsToValidate = Objects.requireNonNull(blobsToValidate, "List of blobs to validate must not be null.");
    }

    /**
     * A null list throws, and so does an empty one, which is how an empty drop becomes a failed
     * drop. Directories and other non-regular files are silently filtered out, so a selection of
     * only directories adds nothing and raises no error.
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
        // Captured before anything is added, so the first entry gets auto-selected only when the
        // list started out empty.
        final boolean wasEmpty = listView.getItems().isEmpty();

        for (Blob blob : blobs) {
            // do not add files to validator if there is already file with the same name
            if (listView.getItems().stream().noneMatch(o -> o.getFirstInput().getName().equals(blob.getName()))) {
                // Anonymous users are capped at three entries. For example, with two entries
                // listed and four new files dropped, the first file is added, the second hits the
                // cap, the warning is queued with runLater and the loop stops, so the remaining
                // files are skipped. A file whose name is already listed is skipped before this
                // check and never triggers the warning.
                if (ClientContext.getUser() == null && listView.getItems().size() >= 3) {
                    Platform.runLater(() -> CustomDialog.showWarningAlert(resources.getString("alert.anonymous_user_document_limit_reached.header"),
                            resources.getString("alert.anonymous_user_document_limit_reached.content")));
                    break;
                }

                // The validator is chosen in order: SW602ValidationService with the tenant's
                // profile when the checkbox is selected, CepValidationService for legacy ZEP
                // blobs, and SignatureValidator otherwise. The null fourth argument means
                // validation at the current time. A tenant gets portal recording; without one a
                // pro-forma recorder is used. initialize keeps the checkbox unselected and
                // disabled whenever no tenant with a validation profile exists.
                ValidateSignatureOperation validateSignatureOperation = new ValidateSignatureOperation(blob,
                        checkBoxUseQualifiedValidationService.isSelected() ? SW602ValidationService.class : blob.isLegacyZep() ? CepValidationService.class : SignatureValidator.class,
                        checkBoxUseQualifiedValidationService.isSelected() ? ClientContext.getTenant().getValidationServiceProfile() : null,
                        null,
                        ClientContext.getTenant() != null ? new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()) : new ProFormaOperationRecorder());

                // A failure to record the result stops both pools through close, cancelling every
                // queued operation. Any other failure only leaves this entry FAILED, which keeps
                // the prepare-for-signing button disabled.
                validateSignatureOperation.setOnFailed(event -> {
                    if (validateSignatureOperation.getException() instanceof OperationRecordingException) {
                        // something bad happened while recording operation result on portal - cannot continue
                        // stop all operations
                        this.close();
                    }
                });
                // Adding the entry before executing it lets the list listener from initialize
                // attach its state listener before the operation can leave its initial state.
                listView.getItems().add(validateSignatureOperation);

                (checkBoxUseQualifiedValidationService.isSelected() ? heavyWorkloadThreadPool : lightWorkloadThreadPool).execute(validateSignatureOperation);
            }
        }

        // When the list already had entries, the selection is left alone. Because doAdd clears the
        // selection first, adding to a non-empty list leaves nothing selected.
        if (wasEmpty && !listView.getItems().isEmpty()) {
            // select first operation by default
            listView.getSelectionModel().select(0);
        }
    }

    /**
     * Clears the selection, then adds whatever files the multi-select dialog returns. Exceptions
     * from adding are logged and shown in an error dialog.
     */
    @SuppressWarnings("unused")
    @FXML
    private void doAdd(ActionEvent event) {
        // unselect previous blobs
        listView.getSelectionModel().clearSelection();

        FileChooser fc = new FileChooser();
        fc.setTitle("Vyberte dokumenty na overenie");
        List<File> files = fc.showOpenMultipleDialog(App.get().getPrimaryStage());
        // The dialog returns null when it is cancelled, and then nothing happens.
        if (files != null) {
            try {
                addFilesToList(files);
            } catch (Exception ex) {
                logger.error("Could not add files to list", ex);
                CustomDialog.showErrorAlert(ex);
            }
        }
    }

    /**
     * Accepts a drag only when it carries files and did not start in the list view itself. Without
     * an accepted transfer mode the drop is never delivered.
     */
    @SuppressWarnings("unused")
    @FXML
    private void doDragOver(DragEvent event) {
        if (event.getGestureSource() != listView && event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }

        event.consume();
    }

    /**
     * Reports the drop as completed only if the files were added. An empty file list throws in
     * addFilesToList and so counts as a failed drop.
     */
    @SuppressWarnings("unused")
    @FXML
    private void doDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean success;

        try {
            addFilesToList(db.getFiles());
            success = true;
        } catch (Exception ex) {
            logger.error("Could not add files to list", ex);
            CustomDialog.showErrorAlert(ex);
            success = false;
        }

        // let the source know whether the files were successfully transferred and used
        event.setDropCompleted(success);
        event.consume();
    }

    /**
     * Selected items are copied first because the selection list is a live view that changes while
     * the selection is cleared and the items are removed. removeAll produces removal-only changes,
     * so the list listener detaches state listeners and cancels unfinished operations.
     */
    private void removeSelectedItems() {
        List<BlobOperation> tobeRemoved = new ArrayList<>();
        tobeRemoved.addAll(listView.getSelectionModel().getSelectedItems());

        listView.getSelectionModel().clearSelection();
        listView.getItems().removeAll(tobeRemoved);
    }

    @SuppressWarnings("unused")
    @FXML
    private void doRemove(ActionEvent event) {
        removeSelectedItems();
    }

    /**
     * The button's binding keeps this disabled unless a tenant with a TSA profile exists, so the
     * tenant is non-null here when invoked from the button. All selected entries that finished
     * validation are extended, not only the focused one.
     */
    @SuppressWarnings("unused")
    @FXML
    private void doAddTimestamp(ActionEvent event) {
        final Tenant tenant = ClientContext.getTenant();
        final OperationRecorder operationRecorder = new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId());

        // Collected into a separate list before the loop, because replacing items below changes
        // the selection while it is being iterated.
        List<BlobOperation> tobeExtended = listView.getSelectionModel().getSelectedItems().stream()
                // find only successfully validated blobs
                .filter(o -> o instanceof ValidateSignatureOperation && o.getState() == Worker.State.SUCCEEDED)
                .collect(Collectors.toList());
        for (BlobOperation blobOperation : tobeExtended) {
            // The extension starts from the validation result. Its output directory is the source
            // file's folder for file-backed inputs and null otherwise, and the signatures are
            // extended to archive level only when extendToLta is set.
            ExtendSignatureOperation extendSignatureOperation = new ExtendSignatureOperation(
                    ((ValidateSignatureOperation) blobOperation).getValue(),
                    blobOperation.getFirstInput() instanceof FileBlob ? ((FileBlob) blobOperation.getFirstInput()).getFile().getParentFile() : null,
                    tenant.getTsaProfile(), extendToLta.get(), operationRecorder);

            // The extension entry takes the validated entry's exact slot, so the list order stays
            // stable.
            listView.getItems().set(listView.getItems().indexOf(blobOperation), extendSignatureOperation);

            // Handlers are attached and execution is queued only for an operation that is not
            // already cancelled; a cancelled one stays listed without running.
            if (!extendSignatureOperation.isCancelled()) {
                // When the extension succeeds, the extended document is validated again by a new
                // operation placed where the extension entry sits at that moment.
                // CepValidationService is never chosen here, and no custom validation time is
                // given.
                extendSignatureOperation.setOnSucceeded(succeededEvent -> {
                    ValidateSignatureOperation validateSignatureOperation = new ValidateSignatureOperation(extendSignatureOperation.getValue(),
                            checkBoxUseQualifiedValidationService.isSelected() ? SW602ValidationService.class : SignatureValidator.class,
                            checkBoxUseQualifiedValidationService.isSelected() ? tenant.getValidationServiceProfile() : null,
                            null,
                            operationRecorder);
                    validateSignatureOperation.setOnFailed(failedEvent -> {
                        if (validateSignatureOperation.getException() instanceof OperationRecordingException) {
                            // something bad happened while recording operation result on portal - cannot continue
                            // stop all operations
                            this.close();
                        }
                    });
                    // The index is looked up when the extension succeeds rather than reused from
                    // before, since the list may have changed in the meantime.
                    listView.getItems().set(listView.getItems().indexOf(extendSignatureOperation), validateSignatureOperation);

                    (checkBoxUseQualifiedValidationService.isSelected() ? heavyWorkloadThreadPool : lightWorkloadThreadPool).execute(validateSignatureOperation);
                });

                // As with validations, a recording failure stops all operations, while other
                // failures only mark this entry as failed.
                extendSignatureOperation.setOnFailed(failedEvent -> {
                    if (extendSignatureOperation.getException() instanceof OperationRecordingException) {
                        // something bad happened while recording operation result on portal - cannot continue
                        // stop all operations
                        this.close();
                    }
                });

                // Extensions always go to the light pool, whatever the checkbox says.
                lightWorkloadThreadPool.execute(extendSignatureOperation);
            }
        }
    }

    /**
     * Hands the first input of every listed operation to the signing-preparation screen. The
     * button's binding allows this only for a non-empty list with no entry scheduled, running or
     * failed.
     */
    @SuppressWarnings("unused")
    @FXML
    private void doPrepareForSigning(ActionEvent event) {
        List<Blob> blobs = listView.getItems().stream().map(BlobOperation::getFirstInput).collect(Collectors.toList());
        SignPrepController controller = new SignPrepController(blobs, null, null, null, null);
        App.get().getMainController().showScreen(controller);
    }

    /**
     * Writes every report blob into a directory, zips the directory and reveals the zip in the
     * file manager. Any exception is only logged, and no dialog is shown.
     */
    private void showReport(SignatureValidationResult result) {
        File reportZip;
        try {
            // save all signature reports and show them in file manager
            File reportDir;
            // File-backed inputs get a directory named after the input with a
            // ".validation-reports" suffix, next to the source file. An existing directory is
            // reused because the mkdir result is ignored. Other inputs use the directory that
            // holds a freshly created temp file.
            if (result.getInput() instanceof FileBlob) {
                reportDir = new File(((FileBlob) result.getInput()).getFile().getParentFile(), result.getInput().getName() + ".validation-reports");
                //noinspection ResultOfMethodCallIgnored
                reportDir.mkdir();
            } else {
                reportDir = AbstractBlob.createTempFile(result.getInput().getName() + ".validation-reports)").getParentFile();
            }

            List<File> tmpFiles = new ArrayList<>();
            for (Blob report : result.getReports()) {
                File tmpFile = new File(reportDir, report.getName());
                report.save(tmpFile.getAbsolutePath());
                tmpFiles.add(tmpFile);
            }

            // The zip sits beside the directory. For example, input contract.pdf in folder docs
            // gives docs/contract.pdf.validation-reports, which is zipped to
            // docs/contract.pdf.validation-reports.zip.
            reportZip = new File(reportDir.getAbsolutePath() + ".zip");
            Utils.compressFile(reportDir, reportZip.getAbsolutePath());

            // delete temporary files only if everything is fine
            for (File tmpFile : tmpFiles) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            reportDir.delete();

            FileViewer.showInManager(reportZip);
        } catch (Exception ex) {
            logger.error("Could not write or show reports", ex);
        }
    }

    /**
     * Picks the result to show: a validation's value, an extension's result, or null for no
     * selection or any other operation type. atCustomValidationTime is true or false for
     * validations and null for extensions. This runs on every selection change and whenever the
     * selected operation's value changes.
     */
    private void refreshOperationOutput(BlobOperation operation) {
        final SignatureValidationResult validationResult;
        Boolean atCustomValidationTime;
        if (operation instanceof ValidateSignatureOperation) {
            validationResult = ((ValidateSignatureOperation) operation).getValue();
            atCustomValidationTime = ((ValidateSignatureOperation) operation).atCustomValidationTime();
        } else if (operation instanceof ExtendSignatureOperation) {
            validationResult = ((ExtendSignatureOperation) operation).getResult();
            atCustomValidationTime = null;    // we do not know for extend operation
        } else {
            validationResult = null;
            atCustomValidationTime = null;
        }

        // With no result, the output pane is disabled and its content is hidden and excluded from
        // layout, so the pane collapses.
        titledPaneOperationOutput.setDisable(validationResult == null);
        titledPaneOperationOutput.getContent().setVisible(!titledPaneOperationOutput.isDisabled());
        titledPaneOperationOutput.getContent().setManaged(!titledPaneOperationOutput.isDisabled());
        if (!titledPaneOperationOutput.isDisabled()) {
            // A non-negative signature count selects the detailed view. A negative count selects
            // the legacy view, which only renders the HTML report.
            borderPaneValidationResults.setVisible(validationResult.getSignaturesCount() >= 0);
            borderPaneValidationResults.setManaged(borderPaneValidationResults.isVisible());
            borderPaneLegacyValidationResults.setVisible(!borderPaneValidationResults.isVisible());
            borderPaneLegacyValidationResults.setManaged(borderPaneLegacyValidationResults.isVisible());

            if (borderPaneValidationResults.isVisible()) {
                titledPaneOperationOutput.setText(validationResult.isQualified() ?
                        resources.getString("signvalidation.operation_output.qualified") :
                        resources.getString("signvalidation.operation_output.non_qualified"));
                labelSignaturesCount.setText(String.valueOf(validationResult.getSignaturesCount()));
                labelValidSignaturesCount.setText(String.valueOf(validationResult.getNumberOfPassedSignatures()));
                // The date uses the default locale's short date and medium time. Every dot
                // followed by a space is then collapsed to a bare dot, so dot-separated day and
                // month parts run together.
                labelValidationTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(validationResult.getValidationTime()).replaceAll("\\. ", "."));
                // Orange marks a validation done at a chosen earlier time. Black covers
                // current-time validations and extension results, where the flag is null.
                labelValidationTime.setTextFill(Boolean.TRUE.equals(atCustomValidationTime) ? Color.DARKORANGE : Color.BLACK);
                buttonShowReport.setOnMouseClicked(mouseEvent -> showReport(validationResult));
                // Cleared on every refresh so a revalidate action built for a previously selected
                // entry cannot linger. The button's visibility below follows whether a handler
                // gets set again.
                buttonRevalidate.setOnAction(null);
                // Revalidation is offered only for validations at the current time. A custom-time
                // result or an extension result never gets the button, so a revalidated entry does
                // not offer it again.
                if (Boolean.FALSE.equals(atCustomValidationTime)) {
                    // Candidates are baseline signatures that ended INDETERMINATE with TRY_LATER
                    // and that declare a signing time.
                    List<String> tryLaterSignatureIds = validationResult.getSignatureIds().stream().filter(signatureId ->
                            validationResult.isSignatureBaseline(signatureId) &&
                                    validationResult.getSignatureIndication(signatureId) == Indication.INDETERMINATE &&
                                    validationResult.getSignatureSubIndication(signatureId) == SubIndication.TRY_LATER &&
                                    validationResult.getSigningTime(signatureId) != null
                    ).collect(Collectors.toList());
                    if (!tryLaterSignatureIds.isEmpty()) {
                        // at least one of signatures has incomplete validation data (e.g. lacks revocation data)

                        // take only the signatures without timestamp (B level)
                        List<String> tryLaterSignatureIdsWithoutTimestamp = tryLaterSignatureIds.stream()
                                .filter(id -> validationResult.getSignatureLevel(id).name().endsWith("_B"))
                                .collect(Collectors.toList());

                        if (!tryLaterSignatureIdsWithoutTimestamp.isEmpty()) {
                            // The candidate with the earliest declared signing time wins. For
                            // example, B-level candidates with signing times of 1000 and 5000 ms
                            // pick 1000. get cannot fail because the list was just checked to be
                            // non-empty.
                            Date oldestDeclaredSignatureTime = validationResult.getSigningTime(tryLaterSignatureIdsWithoutTimestamp.stream().min(Comparator.comparingLong(id -> validationResult.getSigningTime(id).getTime())).get());

                            // The label is the localized revalidate text followed by that time,
                            // formatted the same way as the validation time.
                            buttonRevalidate.setText(resources.getString("signvalidation.revalidate")
                                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(oldestDeclaredSignatureTime).replaceAll("\\. ", "."));
                            buttonRevalidate.setOnAction(actionEvent -> {
                                // Revalidates the same input at the oldest declared signing time
                                // and replaces this entry in its current slot. The validator and
                                // recorder are chosen as for a new entry, except that
                                // CepValidationService is never used.
                                BlobOperation validateSignatureOperation = new ValidateSignatureOperation(operation.getFirstInput(),
                                        checkBoxUseQualifiedValidationService.isSelected() ? SW602ValidationService.class : SignatureValidator.class,
                                        checkBoxUseQualifiedValidationService.isSelected() ? ClientContext.getTenant().getValidationServiceProfile() : null,
                                        oldestDeclaredSignatureTime,
                                        ClientContext.getTenant() != null ? new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()) : new ProFormaOperationRecorder());
                                listView.getItems().set(listView.getItems().indexOf(operation), validateSignatureOperation);

                                (checkBoxUseQualifiedValidationService.isSelected() ? heavyWorkloadThreadPool : lightWorkloadThreadPool).execute(validateSignatureOperation);
                            });
                        }
                    }
                }
                // Visible only when this refresh set a revalidate handler.
                buttonRevalidate.setVisible(buttonRevalidate.getOnAction() != null);
                buttonRevalidate.setManaged(buttonRevalidate.isVisible());

                // Rebuilt from scratch with one FXML-loaded pane per signature. A pane that fails
                // to load is logged and skipped, so the accordion can show fewer panes than there
                // are signatures.
                accordionSignatures.getPanes().clear();
                for (String signatureId : validationResult.getSignatureIds()) {
                    try {
                        SignatureDataController controller = new SignatureDataController(validationResult, signatureId);
                        TitledPane titledPane = (TitledPane) Utils.loadFxmlForController(controller, resources);
                        accordionSignatures.getPanes().add(titledPane);
                    } catch (IOException ex) {
                        logger.error("Could not load fxml", ex);
                    }
                }

                // expand last signature
                if (accordionSignatures.getPanes().size() > 0) {
                    // The last signature in the result's order is the one shown expanded.
                    accordionSignatures.setExpandedPane(accordionSignatures.getPanes().get(accordionSignatures.getPanes().size() - 1));
                }
                // Hidden when no pane loaded, whether because there are no signatures or because
                // every load failed.
                accordionSignatures.setVisible(accordionSignatures.getPanes().size() > 0);
                accordionSignatures.setManaged(accordionSignatures.getPanes().size() > 0);
            } else {
                titledPaneOperationOutput.setText(resources.getString("signvalidation.operation_output"));
                // The legacy view reads the first report whose name ends in ".html" as UTF-8 and
                // renders it in the web view. A read error is only logged.
                try (InputStream inputStream = validationResult.getReports().stream().filter(r -> r.getName().endsWith(".html")).findFirst().get().openStream()) {
                    String htmlReport = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                    webViewValidationResults.getEngine().loadContent(htmlReport);
                } catch (IOException ex) {
                    logger.error("Could not read html validation report", ex);
                }
            }
        } else {
            // Without a result, the default title is restored.
            titledPaneOperationOutput.setText(resources.getString("signvalidation.operation_output"));
        }
    }

    /**
     * FXMLLoader calls this after injecting the fields. Everything below wires bindings and
     * listeners first, and the initial blobs are queued last so their entries get state listeners
     * and the first selection refreshes the output pane.
     */
    @SuppressWarnings("unused")
    public void initialize() {

        // With LTA extension allowed, two menu items switch the mode, and each is disabled while
        // its own mode is active, so only the other mode can be picked. Otherwise the menu button
        // is hidden and extendToLta stays false.
        if (App.get().isAllowLtaExtension()) {
            MenuItem addTimestampMenuItem = new MenuItem(App.get().getResourceBundle().getString("signvalidation.add_timestamp"));
            addTimestampMenuItem.setOnAction(event -> extendToLta.set(false));
            addTimestampMenuItem.disableProperty().bind(extendToLta.not());
            MenuItem addArchiveTimestampMenuItem = new MenuItem(App.get().getResourceBundle().getString("signvalidation.add_archive_timestamp"));
            addArchiveTimestampMenuItem.setOnAction(event -> extendToLta.set(true));
            addArchiveTimestampMenuItem.disableProperty().bind(extendToLta);
            menuButtonAddTimestamp.getItems().addAll(addTimestampMenuItem, addArchiveTimestampMenuItem);
        } else {
            menuButtonAddTimestamp.setVisible(false);
            menuButtonAddTimestamp.setManaged(false);
        }

        // The main timestamp button's text follows the current mode.
        buttonAddTimestamp.textProperty().bind(Bindings.createStringBinding(
                () -> extendToLta.get() ?
                        App.get().getResourceBundle().getString("signvalidation.add_archive_timestamp") :
                        App.get().getResourceBundle().getString("signvalidation.add_timestamp"), extendToLta));

        // Selects the checkbox whenever a tenant with a validation profile exists and the SW602
        // service can bootstrap, and clears it otherwise. It runs once now and again on every
        // tenant change, overriding the user's last choice each time.
        InvalidationListener ilCheckBoxUseQualifiedValidationService = observable -> {
            if (ClientContext.getTenant() != null &&
                    ClientContext.getTenant().getValidationServiceProfile() != null &&
                    new SW602ValidationService().canBootstrap()) {
                checkBoxUseQualifiedValidationService.setSelected(true);
            } else {
                checkBoxUseQualifiedValidationService.setSelected(false);
            }
        };
        ilCheckBoxUseQualifiedValidationService.invalidated(null);    // init value
        ClientContext.tenantProperty().addListener(ilCheckBoxUseQualifiedValidationService);
        // Disabled under exactly the opposite condition, so the user can only uncheck the box when
        // the qualified service is usable.
        checkBoxUseQualifiedValidationService.disableProperty().bind(Bindings.createBooleanBinding(
                () -> ClientContext.getTenant() == null ||
                        ClientContext.getTenant().getValidationServiceProfile() == null ||
                        !new SW602ValidationService().canBootstrap(),
                ClientContext.tenantProperty()));
        // The TSA label appears only when the tenant has a TSA profile.
        labelTimestamp.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> ClientContext.getTenant() != null && ClientContext.getTenant().getTsaProfile() != null,
                ClientContext.tenantProperty()));
        labelTimestamp.managedProperty().bind(labelTimestamp.visibleProperty());
        // The FXML text is captured before the binding replaces it and is reused as a prefix. For
        // example, prefix "TSA" and a qualified profile named X render as "TSA: X (" plus the
        // qualified text and ")".
        final String labelTimestampPrefix = labelTimestamp.getText();
        labelTimestamp.textProperty().bind(Bindings.createStringBinding(
                () -> ClientContext.getTenant() != null && ClientContext.getTenant().getTsaProfile() != null ?
                        labelTimestampPrefix + ": " + ClientContext.getTenant().getTsaProfile().getName() + " (" +
                                (ClientContext.getTenant().getTsaProfile().getQualified() ?
                                        resources.getString("signvalidation.tsa.qualified") :
                                        resources.getString("signvalidation.tsa.not_qualified")) + ")"
                        : "", ClientContext.tenantProperty()));

        // The input pane shows BlobDataController content for the selected entry's input. With no
        // selection the content is null, which also disables the pane on the next line.
        titledPaneOperationInput.contentProperty().bind(Bindings.createObjectBinding(() -> listView.getSelectionModel().getSelectedItem() != null ?
                        BlobDataController.loadFxml(listView.getSelectionModel().getSelectedItem().getInput()) :
                        null,
                listView.getSelectionModel().selectedItemProperty()));
        titledPaneOperationInput.disableProperty().bind(titledPaneOperationInput.contentProperty().isNull());
        // Removal needs at least one selected entry.
        buttonRemove.disableProperty().bind(listView.getSelectionModel().selectedItemProperty().isNull());
        // Operation states are not observed by the bindings directly. Every state change of a
        // listed operation bumps this counter, and the bindings that read states depend on it so
        // they recompute.
        final IntegerProperty noOperationStateTransitions = new SimpleIntegerProperty(0);
        // Enabled only when a tenant with a TSA profile exists and at least one selected entry
        // finished validation with a result that can be extended in the current mode.
        buttonAddTimestamp.disableProperty().bind(Bindings.createBooleanBinding(
                () -> ClientContext.getTenant() == null ||
                        ClientContext.getTenant().getTsaProfile() == null ||
                        listView.getSelectionModel().getSelectedItems()
                                .stream()
                                .noneMatch(o -> o instanceof ValidateSignatureOperation &&
                                        o.getState() == Worker.State.SUCCEEDED &&
                                        ExtendSignatureOperation.isExtendable(((ValidateSignatureOperation) o).getValue(), extendToLta.get())),
                ClientContext.tenantProperty(), listView.getSelectionModel().getSelectedItems(), noOperationStateTransitions, extendToLta));
        // Signing preparation needs a non-empty list with no entry scheduled, running or failed.
        // For example, one failed entry among ten keeps the button disabled.
        buttonPrepareForSigning.disableProperty().bind(Bindings.createBooleanBinding(
                () -> listView.getItems().isEmpty() || listView.getItems().stream().anyMatch(
                        o -> o.getState() == Worker.State.SCHEDULED || o.getState() == Worker.State.RUNNING || o.getState() == Worker.State.FAILED),
                listView.getItems(), noOperationStateTransitions));

        final InvalidationListener ilOperationState = observable -> noOperationStateTransitions.set(noOperationStateTransitions.intValue() + 1);    // trigger buttons enabled/disabled
        listView.getItems().addListener((ListChangeListener<BlobOperation>) change -> {
            // An empty list shows every stack child, including the list. A non-empty list shows
            // only the list view.
            for (Node node : stackPane.getChildren()) {
                node.setVisible(listView.getItems().isEmpty() || node == listView);
            }

            // op states and their addition/removal listeners
            while (change.next()) {
                // Additions attach the state listener. A change that both adds and removes, as set
                // does, is handled by the addition branch only.
                if (change.wasAdded()) {
                    for (Operation operation : change.getAddedSubList()) {
                        operation.stateProperty().addListener(ilOperationState);
                    }
                } else if (change.wasRemoved()) {
                    for (Operation operation : change.getRemoved()) {
                        operation.stateProperty().removeListener(ilOperationState);
                        // A removed entry that has not finished is cancelled with a localized
                        // reason, which stops pending work for entries the user has dropped.
                        if (!operation.isInFinalState()) {
                            operation.cancel(App.get().getResourceBundle().getString("operation.cancelled.removed_from_list"));
                        }
                    }
                }
            }
        });

        // Each cell is a BlobOpController kept 20 pixels narrower than the list and capped at that
        // width.
        listView.setCellFactory(param -> new BlobOpController() {
            {
                prefWidthProperty().bind(listView.widthProperty().subtract(20));
                setMaxWidth(Control.USE_PREF_SIZE);
            }
        });
        // Multiple selection lets the remove and add-timestamp actions apply to several entries at
        // once.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // lets synchronize content of right TitledPane according to what user selected on the left list view
        // if nothing is selected then default TitledPane content is displayed
        final InvalidationListener ilSelectedOperationValue = observable -> refreshOperationOutput(listView.getSelectionModel().getSelectedItem());
        // Besides refreshing the output, the value listener moves from the old selection to the
        // new one, so the output pane updates when the selected operation produces its result.
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // update operation output
            refreshOperationOutput(newValue);

            // manage listeners for changes of value of selected operations
            if (oldValue != null) {
                oldValue.valueProperty().removeListener(ilSelectedOperationValue);
            }
            if (newValue != null) {
                newValue.valueProperty().addListener(ilSelectedOperationValue);
            }
        });

        listView.setOnKeyTyped(event -> {
            // The typed character is encoded with the platform default charset, and only
            // single-byte characters are matched.
            if (event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 127) {
                // 127 = delete
                removeSelectedItems();
            } else if (event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 32 && listView.getSelectionModel().getSelectedItem() != null) {
                // 32 = space
                final Blob blobToShow;
                BlobOperation selected = listView.getSelectionModel().getSelectedItem();
                // The space-bar preview shows the operation's value when that value is a Blob, and
                // otherwise the first input it was given.
                if (selected.getValue() == null || !(selected.getValue() instanceof Blob)) {
                    blobToShow = selected.getFirstInput();
                } else {
                    blobToShow = (Blob) selected.getValue();
                }

                FileViewer.showPreview(blobToShow);
            }
        });

        // Resetting the visited flag keeps the link looking unvisited after each click. The
        // document opens through the application's host services.
        linkQesFormats.setOnAction(event -> {
            linkQesFormats.setVisited(false);
            App.get().getHostServices().showDocument("https://www.slovensko.sk/_img/CMS4/sposob_vyhodnocovania_QTS_a_QES.PDF");
        });

        // ignore files dropped into the webview
        webViewValidationResults.setOnDragDropped(Event::consume);
        // After each successful HTML load, a style element that hides horizontal overflow is
        // appended to the document head.
        webViewValidationResults.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                Element styleNode = webViewValidationResults.getEngine().getDocument().createElement("style");
                Text styleContent = webViewValidationResults.getEngine().getDocument().createTextNode("body{overflow-x:hidden;}");
                styleNode.appendChild(styleContent);
                webViewValidationResults.getEngine().getDocument().getDocumentElement().getElementsByTagName("head").item(0).appendChild(styleNode);
            }
        });

        // manage content of right TitledPane for nothing selected
        refreshOperationOutput(null);

        // Added last, after all listeners exist, so these entries behave exactly like files added
        // later.
        addBlobsToList(initBlobsToValidate);
    }
}
