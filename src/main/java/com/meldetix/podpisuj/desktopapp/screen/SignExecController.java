/*
 * Runs a list of sign operations one at a time on a single daemon thread and shows their progress
 * in a list view. initialize builds a chain of steps. It binds the input and output panes to the
 * selected operation and attaches a state listener to each operation as it enters the list. It
 * then fills the list and, last of all, submits every item to the executor. The state listener
 * moves the selection, moves processed input files, exits API mode and enables the new-signing
 * button. close() stops the executor and cancels operations still queued.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecordingException;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.SignOperation;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;

public class SignExecController implements AutoCloseable {

    @FXML
    private URL location;

    @FXML
    private ResourceBundle resources;

    @FXML
    private ListView<BlobOperation> listView;

    @FXML
    private TitledPane titledPaneOperationInput;

    @FXML
    private TitledPane titledPaneOperationOutput;

    @FXML
    private Button buttonBack;

    @FXML
    private Button buttonNewSigning;

    private final List<SignOperation> signOperations;

    /**
     * With one thread the operations run strictly in submission order; the daemon flag keeps a
     * pending queue from holding the JVM open.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable);
        t.setDaemon(true);
        return t;
    });

    /**
     * Shuts down all tasks in the asynchronous operation queue.
     */
    @Override
    public void close() {
        // shutdownNow interrupts the running task and returns those never started; each is cast to
        // Operation and cancelled with a localized reason, which sends it through the CANCELLED
        // branch of the state listener.
        List<Runnable> tasksAwaitingExecution = threadPool.shutdownNow();
        for (Runnable task: tasksAwaitingExecution) {
            ((Operation)task).cancel(App.get().getResourceBundle().getString("operation.cancelled.thread_pool_shutdown"));
        }
    }

    public SignExecController(List<SignOperation> signOperations) {
        Objects.requireNonNull(signOperations, "List of sign operations must not be null.");
        this.signOperations = signOperations;
    }

    @FXML
    private void goBack(ActionEvent event) {
        // Returns to the existing SignPrepController screen, whereas doNewSigning shows a freshly
        // created one.
        Object controller = App.get().getMainController().getScreenController(SignPrepController.class);
        App.get().getMainController().showScreen(controller);
    }

    @FXML
    private void doNewSigning(ActionEvent event) {
        Object signPrepController = new SignPrepController();
        App.get().getMainController().showScreen(signPrepController);
    }

    public void initialize() {

        // Input content is rebuilt from the selected operation on every selection change; no
        // selection gives null content, which disables the pane through the next binding.
        titledPaneOperationInput.contentProperty().bind(Bindings.createObjectBinding(
                () -> listView.getSelectionModel().getSelectedItem() != null ? BlobDataController.loadFxml(listView.getSelectionModel().getSelectedItem().getInput()) : null,
                listView.getSelectionModel().selectedItemProperty()));
        titledPaneOperationInput.disableProperty().bind(titledPaneOperationInput.contentProperty().isNull());

        // Holds the value of whichever operation is selected, rebound on each selection change
        // below, so the output pane follows that operation's result; only a Blob value produces
        // content.
        final ObjectProperty<Object> selectedOperationValue = new SimpleObjectProperty<>(null);
        titledPaneOperationOutput.contentProperty().bind(Bindings.createObjectBinding(
                () -> selectedOperationValue.getValue() instanceof Blob ? BlobDataController.loadFxml((Blob)selectedOperationValue.getValue()) : null,
                selectedOperationValue));
        titledPaneOperationOutput.disableProperty().bind(titledPaneOperationOutput.contentProperty().isNull());

        // Back is hidden in API mode and when a processed directory is set; binding managed to
        // visible stops hidden buttons from taking layout space.
        buttonBack.setVisible(!App.get().isInApiMode() && UserData.getProcessedDir(AppFunction.esig) == null);
        buttonBack.managedProperty().bind(buttonBack.visibleProperty());
        buttonNewSigning.setVisible(!App.get().isInApiMode());
        buttonNewSigning.managedProperty().bind(buttonNewSigning.visibleProperty());
        // Stays disabled until every operation reaches a final state, checked at the end of the
        // state listener.
        buttonNewSigning.setDisable(true);

        ChangeListener<Worker.State> clOperationState = (observable, oldValue, newValue) -> {
            // Recovers the operation from the property's bean, so the cast relies on each
            // operation's state property being a SimpleObjectProperty whose bean is the
            // SignOperation.
            SignOperation signOperation = (SignOperation)((SimpleObjectProperty)observable).getBean();

            switch(newValue) {
                case READY:
                    return;
                case SCHEDULED:
                    return;
                case RUNNING:
                    // Selecting the running operation makes the input and output panes follow
                    // progress.
                    listView.getSelectionModel().select((BlobOperation)signOperation);
                    return;
                case SUCCEEDED:
                    if(App.get().isInApiMode()) {
                        // In API mode the app exits with every result only when the last operation
                        // succeeds; earlier successes fall through to the final-state check.
                        if(signOperations.stream().allMatch(o -> o.getState() == Worker.State.SUCCEEDED)) {
                            App.get().exitApiMode(Optional.of(signOperations.stream().map(Task::getValue).collect(Collectors.toList())));
                            return;
                        }
                        break;
                    }

                    // Outside API mode, with a processed directory set, each file input of this
                    // operation is renamed into that directory under its own name, so a.pdf ends
                    // up as that directory plus separator plus a.pdf.
                    if(UserData.getProcessedDir(AppFunction.esig) != null) {

                        for(Blob blob : signOperation.getInput().stream().filter(blob -> blob instanceof FileBlob).collect(Collectors.toList())) {
                            ((FileBlob)blob).renameTo(UserData.getProcessedDir(AppFunction.esig) + File.separator + blob.getName());
                        }
                    }
                    break;
                case CANCELLED:
                    // A failure cancels the queued operations itself and reports its own exception.
                    if(App.get().isInApiMode() && signOperations.stream().noneMatch(o -> o.getState() == Worker.State.FAILED)) {
                        this.close();
                        App.get().exitApiMode(Optional.empty());
                        return;
                    }
                    break;
                case FAILED:
                    // In API mode any failure closes the executor and exits with the exception;
                    // the queued operations then cancel, and the CANCELLED branch skips them
                    // because a FAILED operation now exists.
                    if(App.get().isInApiMode()) {
                        this.close();
                        App.get().exitApiMode(Optional.of(signOperation.getException()));
                        return;
                    }

                    // Outside API mode only a recording failure stops the remaining queue; other
                    // failures let later operations continue.
                    if(signOperation.getException() instanceof OperationRecordingException) {
                        this.close();
                    }

                    break;
            }

            // Reached through the breaks above; once all operations are final, a new signing may
            // start.
            if(signOperations.stream().allMatch(o -> o.isInFinalState())) {
                buttonNewSigning.setDisable(false);
            }
        };

        // Registered before setAll so each operation added below gets the state listener.
        listView.getItems().addListener((ListChangeListener) report -> {
            while(report.next()) {
                if(report.wasAdded()) {
                    for(Operation operation : (List<Operation>)report.getAddedSubList()) {
                        operation.stateProperty().addListener(clOperationState);
                    }
                }
            }
        });

        // Triggers the listener above, attaching the state listener to every sign operation before
        // any is run.
        listView.getItems().setAll(signOperations);

        listView.setCellFactory(view -> new BlobOpController() {
            {
                // The cell's preferred width follows the list view's width minus 20 pixels.
                prefWidthProperty().bind(listView.widthProperty().subtract(20));
                setMaxWidth(Double.NEGATIVE_INFINITY);
            }
        });

        // The output value is rebound on each new selection; on a cleared selection it is unbound
        // and set to null so the output pane empties.
        listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                selectedOperationValue.bind(newValue.valueProperty());
            }
            else {
                selectedOperationValue.unbind();
                selectedOperationValue.setValue(null);
            }
        });

        if(!App.get().isInApiMode()) {
            listView.setOnKeyTyped(event -> {
                // A typed character is treated as space when its default-charset encoding is the
                // single byte 32.
                byte keyCodeOfSpaceCharacter = 32;

                if(event.getCharacter().getBytes().length == 1
                        && event.getCharacter().getBytes()[0] == keyCodeOfSpaceCharacter
                        && listView.getSelectionModel().getSelectedItem() != null) {

                    BlobOperation selected = listView.getSelectionModel().getSelectedItem();
                    Blob blobToShow;

                    // The preview shows the operation's result if it is a Blob, otherwise its
                    // first input.
                    if(selected.getValue() != null && selected.getValue() instanceof Blob) {
                        blobToShow = (Blob) selected.getValue();
                    }
                    else {
                        blobToShow = selected.getFirstInput();
                    }

                    FileViewer.showPreview(blobToShow);
                }
            });
        }

        //dodaj operacje do threadPool
        for(BlobOperation operation : listView.getItems()) {
            // Submitted in list order, so the single thread runs them one after another and fires
            // the state listener for each.
            threadPool.execute(operation);
        }
    }
}
