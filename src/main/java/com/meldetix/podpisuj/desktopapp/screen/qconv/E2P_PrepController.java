/*
 * Runs a JavaFX screen that turns the chosen documents into E2P_Operation objects and starts each
 * one after its form is filled in. Files from a chooser, a drag-and-drop or the constructor's
 * initial blob each become a ValidateSignatureOperation in the list. When that operation succeeds,
 * it is replaced in its slot by an unstarted E2P_Operation. Selecting one READY E2P_Operation
 * enables the form button, which checks the certificate mandate, gets an attestation clause ID,
 * and sets the token and key. Submitting the form returns here and starts the operation. Bindings
 * on the list selection drive the input and output panes and the button states. API mode hides
 * manual editing and reports the E2P result when leaving API mode.
 */
package com.meldetix.podpisuj.desktopapp.screen.qconv;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.docusols.rest.api.client.dto.v1_5.User;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ClientContextException;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.E2P_Operation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.screen.BlobDataController;
import com.meldetix.podpisuj.desktopapp.screen.BlobOpController;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;
import com.meldetix.podpisuj.desktopapp.screen.SelectKeyController;


import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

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

/**
 * Controller whose wiring happens in initialize. The constructor only stores zero or one initial
 * blob, which initialize adds to the list as its final step.
 */
public class E2P_PrepController {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Injected by the FXML loader. resources supplies the localized alert texts and labels used
   * below.
   */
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

  @FXML
  private Label labelOutputDir;

  @FXML
  private Hyperlink linkOutputDir;

  @FXML
  private Button buttonSetOutputDir;

  /**
   * Holds the blobs given to the constructor, always empty or one element. It is read only once,
   * at the end of initialize.
   */
  private final List<Blob> initBlobsToConvert;

  /**
   * Output directory precedence: API mode gives null; otherwise the configured qc_e2p directory;
   * otherwise null for non-file blobs; otherwise the file's parent. Example: with no configured
   * directory, a FileBlob for /home/a/doc.pdf yields /home/a. It is evaluated when validation
   * succeeds, not when the file is added.
   */
  private File determineOutputDir(Blob blob) {
    File outputDir;

    if (App.get().isInApiMode()) {
      outputDir = null;
    } else if (UserData.getOutputDir(AppFunction.qc_e2p) != null) {
      outputDir = new File(UserData.getOutputDir(AppFunction.qc_e2p));
    } else if (!(blob instanceof FileBlob)) { // blob, ktory nie je subor, nema vlastny adresar
      outputDir = null;
    } else {
      outputDir = ((FileBlob) blob).getFile().getParentFile();
    }

    return outputDir;
  }


  /**
   * Delegates with an empty list, so initialize adds nothing at start.
   */
  public E2P_PrepController() {
    this(new ArrayList<Blob>());
  }

  /**
   * Rejects null and any list with two or more blobs by throwing, so a caller can pass at most one
   * document to preselect.
   */
  public E2P_PrepController(List<Blob> blobsToConvert) {
    Objects.requireNonNull(blobsToConvert, "List of blobs to convert must not be null.");
    if (blobsToConvert.size() > 1) {
      throw new IllegalArgumentException("List of blobs must be empty or contain a single blob to convert.");
    }
    this.initBlobsToConvert = blobsToConvert;
  }

  /**
   * Null or empty input throws. The callers doAdd and doDragDropped catch this and show an error.
   * Directories are dropped, so a selection made only of directories results in an empty blob
   * list, which adds nothing.
   */
  private void addFilesToList(List<File> files) {
    Objects.requireNonNull(files, "List of files must not be null.");
    if (files.isEmpty()) {
      throw new IllegalArgumentException("List of files must not be empty.");
    }

    List<Blob> blobs = new ArrayList<>();

    // prejdi zoznam suborov - do zoznamu pridaj len subory, ktore nie su adresare
    for (File file : files.stream().filter(file -> file.isFile()).collect(Collectors.toList())) {
      blobs.add(new FileBlob(file));
    }

    addBlobsToList(blobs);
  }

  /**
   * A single recorder, tenant and user are read once and shared by every operation created in this
   * call and by their E2P successors.
   */
  private void addBlobsToList(List<Blob> blobs) {
    final Tenant tenant = ClientContext.getTenant();
    final User user = ClientContext.getUser();
    final OperationRecorder operationRecorder = new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId());

    // Captured before adding, so the first row is auto-selected only when the list started empty,
    // not when the user appends to an existing list.
    final boolean wasEmpty = listView.getItems().isEmpty();

    for (Blob blob : blobs) {
      // pridaj suboru operaciu len ak dany subor este nie je v zozname
      if (listView.getItems().stream().noneMatch(o -> o.getFirstInput().getName().equals(blob.getName()))) {
        final ValidateSignatureOperation validateSignatureOperation = new ValidateSignatureOperation(blob, SW602ValidationService.class, tenant.getValidationServiceProfile(), null, operationRecorder);

        // When validation succeeds, its result becomes the input of a new E2P_Operation. That
        // operation is not started here; only doShowForm starts it, after the form is submitted.
        validateSignatureOperation.setOnSucceeded(event -> {
          final E2P_Operation e2p_operation = new E2P_Operation(validateSignatureOperation.getValue(), determineOutputDir(blob), tenant.getIco(), tenant.getName(), tenant.getTsaProfile(), user.getFirstName(), user.getLastName(), user.getJobTitle(), operationRecorder);

          // In API mode each outcome ends API mode: success passes the single result, cancellation
          // passes an empty Optional, and failure passes the exception.
          if (App.get().isInApiMode()) {
            e2p_operation.setOnSucceeded(event1 -> App.get().exitApiMode(Optional.of(List.of(e2p_operation.getValue()))));
            e2p_operation.setOnCancelled(event1 -> App.get().exitApiMode(Optional.empty()));
            e2p_operation.setOnFailed(event1 -> App.get().exitApiMode(Optional.of(e2p_operation.getException())));
          }

          // The index is looked up when the handler runs, so rows added or removed since
          // validation started do not shift the replacement to the wrong slot.
          listView.getItems().set(listView.getItems().indexOf(validateSignatureOperation), e2p_operation);
        });

        // Added before start so the row exists in the list before any handler of the operation
        // runs.
        listView.getItems().add(validateSignatureOperation);
        validateSignatureOperation.start();
      }
    }

    // ak bol zoznam predtym prazdny, tak vyber prvu operaciu
    if (wasEmpty && !listView.getItems().isEmpty()) {
      listView.getSelectionModel().select(0);
    }
  }

  @FXML
  void doAdd(ActionEvent event) {
    // Cleared first so the panes and buttons bound to the selection reset while the dialog is
    // open.
    listView.getSelectionModel().clearSelection();

    final FileChooser fc = new FileChooser();
    fc.setTitle("Vyberte dokumenty na zaručenú konverziu");
    List<File> files = fc.showOpenMultipleDialog(App.get().getPrimaryStage());

    // A null result means the dialog was cancelled, so nothing is added.
    if (files != null) {
      try {
        addFilesToList(files);
      } catch (Exception ex) {
        logger.error("Could not add files to list", ex);
        CustomDialog.showErrorAlert(ex);
      }
    }
  }

  void doDragOver(final DragEvent event) {
    // Accepts only drags from outside the application (no gesture source in this app) that carry
    // files.
    if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
      event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
    }
    event.consume();
  }

  void doDragDropped(final DragEvent event) {
    boolean success;

    final Dragboard db = event.getDragboard();

    try {
      addFilesToList(db.getFiles());
      success = true;
    } catch (Exception ex) {
      logger.error("Could not add files to list", ex);
      CustomDialog.showErrorAlert(ex);
      success = false;
    }

    // Reports to the drag source whether the drop was handled.
    event.setDropCompleted(success);
    event.consume();
  }

  private void removeSelectedItems() {
    // The selection is copied because getSelectedItems is a live view that clearSelection would
    // empty before removal. Removing items triggers the list listener, which cancels unfinished
    // operations.
    List<BlobOperation> tobeRemoved = new ArrayList<>();
    tobeRemoved.addAll(listView.getSelectionModel().getSelectedItems());
    listView.getSelectionModel().clearSelection();
    listView.getItems().removeAll(tobeRemoved);
  }

  @FXML
  void doRemove(ActionEvent event) {
    removeSelectedItems();
  }

  @FXML
  private void doShowForm(ActionEvent event) {
    // Continues if the key's certificate has a mandate or the user confirms the warning. The key
    // entry and the cast below rely on the disable binding of buttonShowForm: a key is set and
    // exactly one READY E2P_Operation is selected.
    if (X509Utils.hasMandate(App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate())
        || CustomDialog.showConfirmationAlert(resources.getString("e2p_prep.alert.certificate_has_no_mandate.header"), resources.getString("e2p_prep.alert.certificate_has_no_mandate.content"))) {
      final E2P_Operation operation = (E2P_Operation) listView.getSelectionModel().getSelectedItem();

      // ak operacia nema nastavene attestationClauseId, tak si ho vyziadaj
      if (operation.getAttestationClauseId() == null) {
        try {
          operation.setAttestationClauseId(ClientContext.requestConversionRecordEvidenceNumber());
        } catch (Exception ex) {
          logger.error("Could not get attestation clause ID", ex);

          // A ClientContextException's own message is shown as is; any other exception gets the
          // generic localized text with the exception attached.
          if (ex instanceof ClientContextException) {
            CustomDialog.showErrorAlert(resources.getString("e2p_prep.request_id_error.header"), ex.getMessage());
          } else {
            CustomDialog.showErrorAlert(resources.getString("e2p_prep.request_id_error.header"), resources.getString("e2p_prep.request_id_error.content"), ex);
          }

          // nie je mozne pokracovat
          return;
        }
      }

      // nastav token a kluc
      operation.setToken(App.get().getTokenKeyEntry().getKey());
      // The token and key are taken from the app's current key entry at the moment the form opens.
      operation.setKeyEntry(App.get().getTokenKeyEntry().getValue());

      // zobraz formular
      final E2P_FormController controller = new E2P_FormController(operation);
      // Reacts only when the property turns true. It returns to this screen first, so the started
      // operation's progress is visible in the list.
      controller.formSubmittedProperty().addListener((observable, oldValue, newValue) -> {
        if (newValue) { // formular bol ulozeny
          // vrat sa na hlavnu obrazovku E2P
          App.get().getMainController().showScreen(this);

          // spusti operaciu
          operation.start();
        }
      });

      // vymen obsah dokumentoveho pohladu za formular
      App.get().getMainController().showScreen(controller);
    }
  }

  @FXML
  private void doSelectKey(ActionEvent event) {
    final SelectKeyController controller = new SelectKeyController();
    App.get().getMainController().showScreen(controller);
  }

  // nastavi graf. ovladace dokumentoveho pohladu a tlacidla
  public void initialize() {
    // nastav stav aktivacie a obsah casti 'Dokument vstupny'
    titledPaneOperationInput.contentProperty().bind(Bindings.createObjectBinding(() -> (listView.getSelectionModel().getSelectedItem() != null ? BlobDataController.loadFxml(listView.getSelectionModel().getSelectedItem().getInput()) : null), listView.getSelectionModel().selectedItemProperty()));
    titledPaneOperationInput.disableProperty().bind(titledPaneOperationInput.contentProperty().isNull());

    // nastav stav aktivacie a obsah casti 'Dokument vystupny'
    ObjectProperty<Object> selectedOperationValue = new SimpleObjectProperty<>(null);
    titledPaneOperationOutput.contentProperty().bind(Bindings.createObjectBinding(() -> ((selectedOperationValue.getValue() instanceof Blob) ? BlobDataController.loadFxml((Blob) selectedOperationValue.getValue()) : null), selectedOperationValue));
    titledPaneOperationOutput.disableProperty().bind(titledPaneOperationOutput.contentProperty().isNull());

    // ukaz certifikat a casovu peciatku
    labelCertificate.textProperty().bind(Bindings.createStringBinding(() -> {
      if (App.get().getTokenKeyEntry() == null) {
        return resources.getString("e2p_prep.certificate.not_set");
      }
      return X509Utils.getSubjectCommonName(App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate());
    }, App.get().tokenKeyEntryProperty()));
    labelCertificate.textFillProperty().bind(Bindings.createObjectBinding(() -> {
      if (App.get().getTokenKeyEntry() == null) {
        return Color.RED;
      }
      return Color.BLACK;
    }, App.get().tokenKeyEntryProperty()));

    // label a link pre zobrazenie adresara, kde boli ulozene vystupne subory sa zobrazuje len ak je nastavene UserData.outputDir
    labelOutputDir.setVisible(!App.get().isInApiMode() && UserData.getOutputDir(AppFunction.qc_e2p) != null);
    labelOutputDir.managedProperty().bind(labelOutputDir.visibleProperty());
    linkOutputDir.visibleProperty().bind(labelOutputDir.visibleProperty());
    linkOutputDir.managedProperty().bind(linkOutputDir.visibleProperty());

    // po kliknuti na link adresara otvori adresar
    linkOutputDir.setText(UserData.getOutputDir(AppFunction.qc_e2p));
    linkOutputDir.setOnAction(actionEvent -> {
      // Reset so the link never stays styled as visited after opening the folder.
      linkOutputDir.setVisited(false);
      FileViewer.show(new File(linkOutputDir.getText()));
    });

    // tlacidlo pre zmenu adresara
    buttonSetOutputDir.visibleProperty().bind(labelOutputDir.visibleProperty());
    buttonSetOutputDir.managedProperty().bind(buttonSetOutputDir.visibleProperty());
    // output dir je mozne menit len ak je zoznam prazdny
    buttonSetOutputDir.disableProperty().bind(Bindings.size(listView.getItems()).greaterThan(0));
    buttonSetOutputDir.setOnAction(actionEvent -> {
      DirectoryChooser dc = new DirectoryChooser();
      File dir = dc.showDialog(App.get().getPrimaryStage());
      if (dir != null) {
        // Persists the choice and refreshes the link text; the label visibility is not recomputed.
        UserData.setOutputDir(AppFunction.qc_e2p, dir.getAbsolutePath());
        linkOutputDir.setText(UserData.getOutputDir(AppFunction.qc_e2p));
      }
    });

    // pridavat subory do zoznamu je mozne len v manualnom rezime
    buttonAdd.setVisible(!App.get().isInApiMode());
    buttonAdd.managedProperty().bind(buttonAdd.visibleProperty());
    buttonRemove.setVisible(!App.get().isInApiMode());
    buttonRemove.managedProperty().bind(buttonRemove.visibleProperty());

    // nastav aktivaciu tlacitka na odstranenie zaznamov zo zoznamu
    buttonRemove.disableProperty().bind(listView.getSelectionModel().selectedItemProperty().isNull());

    // nastav aktivaciu tlacitka kt. ukazuje formular
    ObjectProperty<Worker.State> selectedOperationState = new SimpleObjectProperty<>(null);
    // Disabled when no key is set, when the selection is not exactly one item, when that item is
    // not an E2P_Operation, or when its state is not READY. For example, a RUNNING operation keeps
    // the button disabled, so it cannot be started twice.
    buttonShowForm.disableProperty().bind(App.get().tokenKeyEntryProperty().isNull().or(Bindings.createBooleanBinding(() -> listView.getSelectionModel().getSelectedItems().size() != 1
                                                                                                                           || !(listView.getSelectionModel().getSelectedItems().get(0) instanceof E2P_Operation)
                                                                                                                           || selectedOperationState.getValue() != Worker.State.READY, listView.getSelectionModel().getSelectedItems(), selectedOperationState)));

    if (!App.get().isInApiMode()) {
      // drop handlery pre zoznam suborov existuju len ak nie je aplikacia v API rezime
      listView.setOnDragDropped(event -> doDragDropped(event));
      listView.setOnDragOver(event -> doDragOver(event));
    }

    // With an empty list every stackPane child is shown; otherwise only the list is shown. Removed
    // operations not yet in a final state are cancelled with a localized reason.
    listView.getItems().addListener((ListChangeListener<BlobOperation>)report -> {
      // ak je zoznam dokumentov prazdny, tak su viditelne vsetky elementy, inak len zoznam
      for (Node node : stackPane.getChildren()) {
        node.setVisible(listView.getItems().isEmpty() || node == listView);
      }

      // odstranene operacie, ktore este neskoncili, zrus
      while (report.next()) {
        if (report.wasRemoved()) {
          for (Operation operation : report.getRemoved()) {
            if (!operation.isInFinalState()) {
              operation.cancel(App.get().getResourceBundle().getString("operation.cancelled.removed_from_list"));
            }
          }
        }
      }
    });

    // Each cell tracks the list width minus 20 and caps its maximum width at that preferred width,
    // so rows follow list resizing instead of growing wider.
    listView.setCellFactory(param -> {
      return new BlobOpController() {
        {
          // sirka bunky sleduje sirku zoznamu
          prefWidthProperty().bind(listView.widthProperty().subtract(20));
          setMaxWidth(Control.USE_PREF_SIZE);
        }
      };
    });

    listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    // selectedItemProperty tracks a single item even in multiple-selection mode. Calling bind on
    // an already bound property drops the previous binding; when nothing is selected, both proxies
    // are unbound and reset to null so the dependent panes and buttons clear.
    listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      final BlobOperation selected = newValue;
      if (selected != null) {
        selectedOperationState.bind(selected.stateProperty());
        selectedOperationValue.bind(selected.valueProperty());
      } else {
        selectedOperationState.unbind();
        selectedOperationState.setValue(null);
        selectedOperationValue.unbind();
        selectedOperationValue.setValue(null);
      }
    });

    listView.setOnKeyTyped(event -> {
      // Character 127 removes the selection, but only outside API mode. Character 32 previews the
      // selected operation's Blob result if it has one, otherwise its first input.
      if (!App.get().isInApiMode() && event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 127) {
        // delete pressed
        removeSelectedItems();
      } else if (event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 32 && listView.getSelectionModel().getSelectedItem() != null) {
        // space pressed: open preview
        final BlobOperation selected = listView.getSelectionModel().getSelectedItem();
        final Blob blobToShow;
        if (selected.getValue() != null && selected.getValue() instanceof Blob) {
          blobToShow = (Blob) selected.getValue();
        } else {
          blobToShow = selected.getFirstInput();
        }

        FileViewer.showPreview(blobToShow);
      }
    });

    // Runs once, appending to the FXML label text ": ", the tenant TSA profile name and a
    // qualified or not-qualified marker in parentheses.
    labelTimestamp.setText(labelTimestamp.getText() + ": " + ClientContext.getTenant().getTsaProfile().getName() + " (" + (ClientContext.getTenant().getTsaProfile().getQualified() ? resources.getString("e2p_prep.tsa.qualified") : resources.getString("e2p_prep.tsa.not_qualified")) + ")");

    // pridaj pociatocne dokumenty
    addBlobsToList(initBlobsToConvert);
  }

}
