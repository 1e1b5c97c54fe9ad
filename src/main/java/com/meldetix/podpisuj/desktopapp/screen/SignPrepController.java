/*
 * Builds the screen where documents are queued for signing, per-document signature settings are
 * chosen, and the final sign operations are handed to the execution screen. Documents can come
 * from the constructor's initial blobs, the Add button or drag and drop, and each of these paths
 * goes through addBlobsToList. That method creates placeholder sign operations, which automatic
 * standardization can swap for format operations and then back into sign operations. JavaFX calls
 * initialize after injecting the FXML fields; it wires every binding and listener and only then
 * adds the initial blobs. The cached thumbnail page and image are shared state: each selection
 * change resets them, and refreshOperationSettings refills them.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignaturePosition;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.SignOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatOperation;


import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each item in listView is a BlobOperation, and at this stage almost all of them are preparatory
 * SignOperations. doSign discards them and builds new operations that copy only their input,
 * output directory, container type, reason and position.
 */
public class SignPrepController {
	/**
	 * The anonymous subclass's enclosing class resolves to this controller, so the logger is named
	 * after it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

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
	private TitledPane titledPaneOperationInput;

	@FXML
	private Label labelCertificate;

	/**
	 * When null, the timestamp checkbox follows the tenant's TSA profile and the preferred
	 * signature level. When non-null, it fixes the checkbox value (if a TSA profile exists) and
	 * keeps the checkbox disabled.
	 */
	private final Boolean addTimestamp;

	@FXML
	private CheckBox checkBoxAddTimestamp;

	/**
	 * When null, the user may toggle signing together. Any non-null value presets that checkbox in
	 * initialize and hides it.
	 */
	private final MultipleFilesApproach multipleFilesApproach;

	@FXML
	private CheckBox checkBoxSignTogether;

	@FXML
	private TitledPane titledPaneOperationSettingsSel;

	/**
	 * When non-null, this overrides the preferred signature type for every new operation and keeps
	 * the settings pane hidden, because refreshOperationSettings requires it to be null.
	 */
	private final Boolean forceASiC;

	@FXML
	private RadioButton radioButtonPAdES;
	
	@FXML
	private RadioButton radioButtonASiC;

	@FXML
	private Label labelSignatureReason;

	@FXML
	private TextField textFieldSignatureReason;

	@FXML
	private Label labelSignaturePosition;

	@FXML
	private Label labelSignaturePositionValue;

	@FXML
	private VBox vBoxVisibleSignature;

	@FXML
	private AnchorPane anchorPaneThumbnail;

	@FXML
	private ImageView imageViewThumbnail;

	@FXML
	private Label labelThumbnailPageNumber;

	@FXML
	private Label labelThumbnailPageCount;

	@FXML
	private Button buttonSign;

	/**
	 * When null, the automatic-standardization state is read from user data and the standardize
	 * buttons stay visible. When non-null, it fixes that state and hides the buttons.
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
	
	@FXML
	private Label labelProcessedDir;

	@FXML
	private Hyperlink linkProcessedDir;

	/**
	 * These blobs are only added at the end of initialize, because listView and the other injected
	 * controls do not exist yet when the constructor runs.
	 */
	private final List<Blob> initBlobsToSign;

	/**
	 * This is the 1-based page shown in the thumbnail; null means the next refresh picks the page
	 * again.
	 */
	private Integer thumbnailPageNumber = null;

	/**
	 * This caches the rendered thumbnail; null forces refreshOperationSettings to render the
	 * current page again.
	 */
	private Image thumbnailImage = null;

	/**
	 * This reflects the checkbox, which initialize presets from multipleFilesApproach and the list
	 * listener resets to unchecked when one or no items remain.
	 */
	private boolean isSignTogether() {
		return checkBoxSignTogether.isSelected();
	}

	/**
	 * In API mode no directory is chosen. Otherwise the user's configured esig output directory
	 * takes precedence. Failing that, a file blob uses its own folder, and any other blob gets
	 * null.
	 */
	private File determineOutputDir(Blob blob) {
		File outputDir;
		if (App.get().isInApiMode()) {
			outputDir = null;
		} else if (UserData.getOutputDir(AppFunction.esig) != null) {
			outputDir = new File(UserData.getOutputDir(AppFunction.esig));
		} else {
			if (!(blob instanceof FileBlob)) {
				outputDir = null;
			} else {
				outputDir = ((FileBlob) blob).getFile().getParentFile();
			}
		}
		return outputDir;
	}

	/**
	 * With an empty list and all nulls, every setting comes from user data and the on-screen
	 * controls.
	 */
	public SignPrepController() {
		this(new ArrayList<>(), null, null, null, null);
	}

	/**
	 * Arguments that are null leave the corresponding choice to the user or to stored preferences;
	 * see the field comments.
	 */
	public SignPrepController(List<Blob> blobsToSign, Boolean standardizeAutomatically, Boolean forceASiC,
			MultipleFilesApproach multipleFilesApproach, Boolean addTimestamp) {
		Objects.requireNonNull(blobsToSign, "List of blobs to sign must not be null.");
		// REUSE_ASIC needs at least two blobs, no ASiC-S and exactly one ASiC-E. For example, a
		// PDF plus one ASiC-E passes, a single ASiC-E fails on size, and two ASiC-E fail on the
		// count.
		if (multipleFilesApproach == MultipleFilesApproach.REUSE_ASIC 
				&& (blobsToSign.size() <= 1
				|| blobsToSign.stream().filter(blob -> blob.isAsics()).count() != 0
				|| blobsToSign.stream().filter(blob -> blob.isAsice()).count() != 1)) {
			throw new IllegalArgumentException("Cannot reuse ASiC with the given input blobs.");
		}
		this.initBlobsToSign = blobsToSign;
		this.standardizeAutomatically = standardizeAutomatically;
		this.forceASiC = forceASiC;
		this.multipleFilesApproach = multipleFilesApproach;
		this.addTimestamp = addTimestamp;
	}

	/**
	 * An empty list is rejected, but directories and other non-regular files are silently filtered
	 * out. A drop made only of folders therefore reaches addBlobsToList as an empty list and adds
	 * nothing.
	 */
	private void addFilesToList(List<File> files) {
		Objects.requireNonNull(files, "List of files must not be null.");
		if (files.isEmpty()) {
			throw new IllegalArgumentException("List of files must not be empty.");
		}
		List<Blob> blobs = new ArrayList<>();
		for (File file : files.stream().filter(file -> file.isFile()).collect(Collectors.toList())) {
			blobs.add(new FileBlob(file));
		}
		addBlobsToList(blobs);
	}

	/**
	 * Names are compared with items already in the list, so re-adding a document of the same name
	 * is ignored. Without a logged-in user, at most three items are allowed. For example, with two
	 * items present and three blobs dropped, the first is accepted (2+0<3), the second hits 2+1=3,
	 * the warning is queued and the rest are dropped.
	 */
	private void addBlobsToList(List<Blob> blobs) {
		boolean wasEmpty = listView.getItems().isEmpty();
		List<BlobOperation> newOperations = new ArrayList<>();
		for (Blob blob : blobs) {
			if (listView.getItems().stream().noneMatch(o -> o.getFirstInput().getName().equals(blob.getName()))) {
				if (ClientContext.getUser() == null && (listView.getItems().size() + newOperations.size()) >= 3) {
					Platform.runLater(() -> CustomDialog.showWarningAlert(resources.getString("alert.anonymous_user_document_limit_reached.header"), 
							resources.getString("alert.anonymous_user_document_limit_reached.content")));
					break;
				}
				// If no type is forced, ASiC is chosen when the stored preference starts with
				// "ASiC"; a null preference concatenates to "null" and so means PAdES. No TSA
				// profile and a pro-forma recorder are used because doSign rebuilds these
				// operations.
				SignOperation signOperation = new SignOperation(
						blob,
						determineOutputDir(blob), 
						forceASiC != null ? forceASiC
								: (UserData.getPreferredSignatureType() + "").startsWith("ASiC"),
						null,
						new ProFormaOperationRecorder());
				newOperations.add(signOperation);
			}
		}
		// Adding everything in one call gives the list listener a single change to process.
		listView.getItems().addAll(newOperations);
		// Only a list that was empty before gets an automatic selection, so an existing selection
		// is left alone.
		if (wasEmpty && !listView.getItems().isEmpty()) {
			listView.getSelectionModel().select(0);
		}
		// This is deferred with runLater so standardization runs after the current list change has
		// been handled. It covers only the operations just added.
		if (radioMenuItemStandardizeFormat.isSelected()) {
			Platform.runLater(() -> standardizeFormat(newOperations));
		}
	}

	@FXML
	private void doAdd(ActionEvent event) {
		// Clearing the selection first makes the settings pane refresh against no item while the
		// chooser is open.
		listView.getSelectionModel().clearSelection();
		FileChooser fc = new FileChooser();
		fc.setTitle("Vyberte dokumenty na podpísanie");
		List<File> files = fc.showOpenMultipleDialog(App.get().getPrimaryStage());
		// A null result means the chooser was cancelled.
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
	 * Only drags that come from outside the application (no gesture source) and carry files are
	 * accepted.
	 */
	private void doDragOver(DragEvent event) {
		if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
			event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		}
		event.consume();
	}

	/**
	 * The drop is reported as not completed when adding throws, for example when the dragboard
	 * holds no files.
	 */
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
		event.setDropCompleted(success);
		event.consume();
	}

	private void removeSelectedItems() {
		// The selection is copied first because getSelectedItems is a live view that
		// clearSelection would empty. The list listener then cancels any removed operation that
		// has not finished.
		List<BlobOperation> tobeRemoved = new ArrayList<>();
		tobeRemoved.addAll(listView.getSelectionModel().getSelectedItems());
		listView.getSelectionModel().clearSelection();
		listView.getItems().removeAll(tobeRemoved);
	}

	@FXML
	void doRemove(ActionEvent event) {
		removeSelectedItems();
	}

	/**
	 * Each operation is replaced in place by a FormatOperation on the same input; if the new
	 * format operation reports itself cancelled, the original stays. On success, the format
	 * operation's slot is taken in turn by a SignOperation that consumes the format operation's
	 * result.
	 */
	private void standardizeFormat(List<BlobOperation> blobOperations) {
		for (BlobOperation blobOperation : blobOperations) {
			FormatOperation formatOperation = new FormatOperation(blobOperation.getFirstInput(), null, false);
			if (!formatOperation.isCancelled()) {
				formatOperation.setOnSucceeded(event -> {
					// The original file is moved into the processed directory, keeping its name,
					// only outside API mode, when that directory is configured, the input is a
					// file, and formatting produced a different blob than its input.
					if (!App.get().isInApiMode() 
							&& UserData.getProcessedDir(AppFunction.esig) != null
							&& formatOperation.getFirstInput() instanceof FileBlob 
							&& formatOperation.getFirstInput() != formatOperation.getValue()) {
						((FileBlob) formatOperation.getFirstInput()).renameTo(
								UserData.getProcessedDir(AppFunction.esig)
								+ File.separator
								+ formatOperation.getFirstInput().getName());
					}
					SignOperation signOperation = new SignOperation(
							formatOperation,
							determineOutputDir(blobOperation.getFirstInput()), 
							forceASiC != null ? forceASiC
									: (UserData.getPreferredSignatureType() + "").startsWith("ASiC"), 
							null,
							new ProFormaOperationRecorder());
					// This is computed before the replacement, because swapping the item drops its
					// selection; the selection is restored only when the list and the batch both
					// hold a single item.
					boolean reselect = listView.getItems().size() == 1 
							&& blobOperations.size() == 1
							&& listView.getSelectionModel().getSelectedItem() == formatOperation;					
					listView.getItems().set(listView.getItems().indexOf(formatOperation), signOperation);
					if (reselect) {
						listView.getSelectionModel().selectFirst();
					}
				});
				boolean reselect = listView.getItems().size() == 1 
						&& blobOperations.size() == 1
						&& listView.getSelectionModel().getSelectedItem() == blobOperation;
				// cancel the original operation and replace it with the format operation
				blobOperation.cancel(resources.getString("operation.cancelled.by_the_format_operation"));
				// The format operation takes the same slot, so list order is preserved.
				listView.getItems().set(listView.getItems().indexOf(blobOperation), formatOperation);
				if (reselect) {
					listView.getSelectionModel().selectFirst();
				}
				// The operation starts only after it is in the list, so the state listener
				// attached by the list listener sees its SCHEDULED and RUNNING states and the Sign
				// button stays disabled meanwhile.
				formatOperation.start();
			}
		}
	}

	@FXML
	private void doStandardizeFormat(ActionEvent event) {
		List<BlobOperation> selectedItems = new ArrayList<>();
		// This copies the selection because standardizeFormat replaces list items, which changes
		// the live selection while it iterates.
		selectedItems.addAll(listView.getSelectionModel().getSelectedItems());
		standardizeFormat(selectedItems);
	}

	/**
	 * The position is stored as fractions of the page image. For example, a 200x300 image with
	 * x=0.1, y=0.5, width=0.4, height=0.1 gives a rectangle at (20,150) sized 80x30. The label
	 * shows the page 1-based, so a pageIndex of 0 reads as page 1.
	 */
	private void redrawVisibleSignatureRegion(SignOperation operation) {
		// update the signature position label
		SignaturePosition signaturePosition = operation.getSignaturePosition();
		labelSignaturePositionValue.setText(
				signaturePosition != null 
				? resources.getString("signprep.signature_position.page") + " " + (signaturePosition.pageIndex + 1) 
				: resources.getString("signprep.signature_position.none"));
		// redraw signature position in the thumbnail
		for (Node node : anchorPaneThumbnail.getChildren()) {
			// The previous marker is found by its userData tag, which keeps it apart from the
			// untagged cursor rectangle. The loop breaks right after removal, so it does not keep
			// iterating a list it has just modified.
			if (node instanceof Rectangle && "signaturePosition".equals(node.getUserData())) {
				anchorPaneThumbnail.getChildren().remove(node);
				break;
			}
		}
		if (signaturePosition != null
				&& signaturePosition.pageIndex == thumbnailPageNumber - 1) {
			Rectangle rect = new Rectangle(
					imageViewThumbnail.getImage().getWidth() * signaturePosition.x,
					imageViewThumbnail.getImage().getHeight() * signaturePosition.y,
					imageViewThumbnail.getImage().getWidth() * signaturePosition.width,
					imageViewThumbnail.getImage().getHeight() * signaturePosition.height);
			rect.setMouseTransparent(true);
			rect.setStroke(Color.TRANSPARENT);
			rect.setFill(Color.color(1.0, 0.0, 0.0, 0.25));
			rect.setUserData("signaturePosition");
			anchorPaneThumbnail.getChildren().add(rect);
		}
	}

	/**
	 * Refreshes the settings pane for the given operation.
	 */
	private void refreshOperationSettings(BlobOperation operation) {
		// The pane appears only for a SignOperation that can produce PAdES while no container type
		// is forced. It is disabled when signing together, because per-file choices do not apply
		// then.
		if (operation instanceof SignOperation && ((SignOperation) operation).canCreatePAdES() && forceASiC == null) {
			// refresh visibility and disable-state of the settings TitledPane
			titledPaneOperationSettingsSel.setVisible(true);
			titledPaneOperationSettingsSel.setDisable(isSignTogether());
			// refresh the signature type radio buttons
			radioButtonPAdES.setSelected(!((SignOperation) operation).isCreateASiC());
			radioButtonASiC.setSelected(((SignOperation) operation).isCreateASiC());
			// The reason field and the thumbnail only apply to PAdES; for ASiC the whole
			// visible-signature box is hidden.
			if(!((SignOperation) operation).isCreateASiC()) {
				textFieldSignatureReason.setText(((SignOperation) operation).getReason());
				// refresh thumbnail
				SignaturePosition signaturePosition = ((SignOperation) operation).getSignaturePosition();
				try {
					// The page is chosen once per selection: the page of an existing position,
					// otherwise the last page from pyNumberOfPages. For example, a 5-page document
					// with no position opens on page 5.
					if (thumbnailPageNumber == null) {
						thumbnailPageNumber = signaturePosition != null
								? signaturePosition.pageIndex + 1
								: (Integer) operation.getFirstInput().getMetadata().get("pyNumberOfPages");
					}
					if (thumbnailImage == null) {
						// The thumbnail API takes a 0-based page index, hence the subtraction.
						BufferedImage bufferedImage = operation.getFirstInput().getThumbnail(thumbnailPageNumber - 1);
						thumbnailImage = SwingFXUtils.toFXImage(bufferedImage, null);
						imageViewThumbnail.setImage(thumbnailImage);
					}
					redrawVisibleSignatureRegion((SignOperation) operation);
					labelThumbnailPageNumber.setText(String.valueOf(thumbnailPageNumber));
					labelThumbnailPageCount.setText(operation.getFirstInput().getMetadata().get("pyNumberOfPages").toString());
					vBoxVisibleSignature.setVisible(true);
				} catch (Throwable th) {
					// a failure to get a thumbnail is not a serious problem: just log it
					logger.error("Could not generate thumbnail", th);
					// Hiding the box also hides the reason and position labels, because initialize
					// binds their visibility to it.
					vBoxVisibleSignature.setVisible(false);
				}
			} else {
				vBoxVisibleSignature.setVisible(false);
			}
		} else {
			titledPaneOperationSettingsSel.setVisible(false);
		}
	}

	@FXML
	private void thumbnailOnMouseMoved(MouseEvent event) {
		// The cursor rectangle always spans 40% of the image width and 10% of its height, which is
		// the size later saved as the signature area.
		int rectWidth = (int) (imageViewThumbnail.getImage().getWidth() * 0.4);
		int rectHeight = (int) (imageViewThumbnail.getImage().getHeight() * 0.1);
		Rectangle rect = null;
		for (Node node : anchorPaneThumbnail.getChildren()) {
			if (node instanceof Rectangle && node.getUserData() == null) {
				rect = (Rectangle) node;
				break;
			}
		}
		// The rectangle is shown only while it fits wholly inside the image. For example, on a
		// 200-wide image the rectangle is 80 wide, so at x=130 the right edge is 210, which is
		// past 200, and the rectangle is removed.
		if (event.getX() + rectWidth < imageViewThumbnail.getImage().getWidth()
				&& event.getY() + rectHeight < imageViewThumbnail.getImage().getHeight()) {
			if (rect == null) {
				rect = new Rectangle(event.getX(), event.getY(), rectWidth, rectHeight);
				rect.setMouseTransparent(true);
				rect.setStroke(Color.BLACK);
				rect.setStrokeType(StrokeType.INSIDE);
				rect.setFill(Color.TRANSPARENT);
				anchorPaneThumbnail.getChildren().add(rect);
			}
			rect.setX(event.getX());
			rect.setY(event.getY());
		} else {
			if (rect != null) {
				anchorPaneThumbnail.getChildren().remove(rect);
			}
		}
	}

	@FXML
	private void thumbnailOnMouseExited(MouseEvent event) {
		// Only the untagged cursor rectangle is removed; the saved signature marker stays.
		for (Node node : anchorPaneThumbnail.getChildren()) {
			if (node instanceof Rectangle && node.getUserData() == null) {
				anchorPaneThumbnail.getChildren().remove(node);
				break;
			}
		}
	}

	@FXML
	private void thumbnailOnMousePressed(MouseEvent event) {
		// The cast holds because the thumbnail is only visible when refreshOperationSettings has
		// shown the pane for a SignOperation.
		SignOperation operation = (SignOperation) listView.getSelectionModel().getSelectedItem();
		// A primary click stores the cursor rectangle as fractions of the image; any other button
		// clears the position. If the cursor rectangle is absent because it did not fit, a primary
		// click changes nothing. The "?" text and null image are placeholders that doSign replaces
		// with certificate-based values.
		if (event.isPrimaryButtonDown()) {
			for (Node node : anchorPaneThumbnail.getChildren()) {
				if (node instanceof Rectangle && node.getUserData() == null) {
					operation.setSignaturePosition(
							new SignaturePosition(
									thumbnailPageNumber - 1, 
									event.getX() / imageViewThumbnail.getImage().getWidth(),
									event.getY() / imageViewThumbnail.getImage().getHeight(),
									((Rectangle) node).getWidth() / imageViewThumbnail.getImage().getWidth(),
									((Rectangle) node).getHeight() / imageViewThumbnail.getImage().getHeight(),
									"?",
									(byte[]) null
									)
							);
					redrawVisibleSignatureRegion(operation);
					break;
				}
			}
		} else {
			operation.setSignaturePosition(null);
			redrawVisibleSignatureRegion(operation);
		}
	}

	@FXML
	private void thumbnailOnPrevPage(ActionEvent event) {
		// Clearing the cached image makes refreshOperationSettings render the new page.
		if (thumbnailPageNumber > 1) {
			thumbnailPageNumber--;
			thumbnailImage = null;
			refreshOperationSettings(listView.getSelectionModel().getSelectedItem());
		}
	}

	@FXML
	private void thumbnailOnNextPage(ActionEvent event) {
		// The upper bound is the document's page count from its pyNumberOfPages metadata.
		if (thumbnailPageNumber < (Integer) listView.getSelectionModel().getSelectedItem().getFirstInput().getMetadata().get("pyNumberOfPages")) {
			thumbnailPageNumber++;
			thumbnailImage = null;
			refreshOperationSettings(listView.getSelectionModel().getSelectedItem());
		}
	}

	@FXML
	private void doSelectKey(ActionEvent event) {
		// The certificate label and the Sign button update on return through their bindings on
		// tokenKeyEntryProperty.
		SelectKeyController controller = new SelectKeyController();
		App.get().getMainController().showScreen(controller);
	}

	/**
	 * The stored marker type decides the image. "none" gives no image. "userimage", or "auto" for
	 * a physical person, gives the user's avatar. "orgimage", or "auto" otherwise, gives the
	 * tenant logo. Without a logged-in user or tenant, and for unknown types, the bundled marker
	 * is used. Any exception while opening a URL also falls back to the bundled marker.
	 */
	private InputStream getVisibleSignatureImage(boolean isPhysicalPerson) {
		InputStream signatureImage;
		try {
			if ("none".equals(UserData.getVisibleSignatureMarkerType())) {
				signatureImage = null;
			} else if ("userimage".equals(UserData.getVisibleSignatureMarkerType()) 
					|| ("auto".equals(UserData.getVisibleSignatureMarkerType()) && isPhysicalPerson)) {
				if (ClientContext.getUser() == null) {
					signatureImage = getClass().getResourceAsStream("/ades/dss/visible-signature-marker.png");
				} else {
					signatureImage = new URL(ClientContext.getUser().getAvatarURL()).openStream();
				}
			} else if ("orgimage".equals(UserData.getVisibleSignatureMarkerType()) 
					|| ("auto".equals(UserData.getVisibleSignatureMarkerType()) && !isPhysicalPerson)) {
				if (ClientContext.getTenant() ==  null) {
					signatureImage = getClass().getResourceAsStream("/ades/dss/visible-signature-marker.png");
				} else {
					signatureImage = new URL(ClientContext.getTenant().getLogoURL()).openStream();
				}
			} else {
				signatureImage = getClass().getResourceAsStream("/ades/dss/visible-signature-marker.png");
			}
		} catch (Exception ex) {
			signatureImage = getClass().getResourceAsStream("/ades/dss/visible-signature-marker.png");
		}
		return signatureImage;
	}

	@FXML
	private void doSign(ActionEvent event) {
		// Clearing the selection refreshes the settings for no item and detaches the selection
		// listeners before leaving the screen.
		listView.getSelectionModel().clearSelection();
		// Every electronic form asks for confirmation, and declining any one of them aborts the
		// whole signing.
		for (BlobOperation operation : listView.getItems()) {
			if (operation.getFirstInput().isElectronicForm()) {
				String dialogText = MessageFormat.format(
						resources.getString("signprep.alert.eform_detected.content"),
						Utils.getDisplayString(operation.getFirstInput().getName()));
				boolean proceedToSigning = CustomDialog.showConfirmationAlert(
						resources.getString("signprep.alert.eform_detected.header"), 
						dialogText);
				if (!proceedToSigning) {
					return;
				}
			}
		}
		List<SignOperation> signOperations = new ArrayList<>();
		if (!isSignTogether()) {
			for (BlobOperation operation : listView.getItems()) {
				// A timestamp uses the tenant's TSA profile; the checkbox listener only selects it
				// when a tenant with a TSA profile exists. Results are recorded to the portal when
				// a tenant is present, otherwise to a pro-forma recorder.
				SignOperation signOperation = new SignOperation(
						operation.getFirstInput(), 
						((SignOperation) operation).getOutputDir(), 
						((SignOperation) operation).isCreateASiC(), 
						checkBoxAddTimestamp.isSelected() ? ClientContext.getTenant().getTsaProfile() : null,
						ClientContext.getTenant() != null 
						? new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()) 
								: new ProFormaOperationRecorder());
				signOperation.setReason(((SignOperation) operation).getReason());
				if (((SignOperation) operation).getSignaturePosition() != null) {
					// A visible signature needs the chosen certificate; the Sign button binding
					// requires a key entry, so one is set here.
					X509Certificate cert = App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate();
					String signatureText = X509Utils.getSubjectCommonName(cert);
					if (signatureText != null) {
						// A common name ending in a word followed by exactly four digits is split
						// there onto two lines. For example, "A B OPRÁVNENIE 1234" becomes "A B"
						// and "OPRÁVNENIE 1234".
						signatureText = signatureText.replaceFirst("(.+) (OPRÁVNENIE [0-9]{4}$)", "$1\n$2");
					} else {
						signatureText = X509Utils.getSubjectDistinguishedName(cert);
						// Without a common name, the distinguished name is split at each comma and
						// its following whitespace. For example, "CN=x, O=y, C=z" becomes three
						// lines.
						signatureText = String.join("\n", signatureText.split(",\\s+"));
					}
					// The geometry is copied from the placeholder position, and the real text and
					// image stream are added.
					SignaturePosition signaturePosition = new SignaturePosition(
							((SignOperation) operation).getSignaturePosition().pageIndex,
							((SignOperation) operation).getSignaturePosition().x,
							((SignOperation) operation).getSignaturePosition().y,
							((SignOperation) operation).getSignaturePosition().width,
							((SignOperation) operation).getSignaturePosition().height,
							signatureText,
							getVisibleSignatureImage(X509Utils.isPhysicalPerson(cert)));
					signOperation.setSignaturePosition(signaturePosition);
				}
				signOperations.add(signOperation);
			}
		} else {
			List<Blob> allBlobsToSign = new ArrayList<>();
			for (BlobOperation operation : listView.getItems()) {
				allBlobsToSign.add(operation.getFirstInput());
			}
			// Blobs are grouped by their pyExternalGroupName metadata, and each group becomes one
			// SignOperation. Blobs without that entry concatenate to "null" and so share a single
			// group.
			Map<String, List<Blob>> groups = allBlobsToSign.stream().collect(Collectors.groupingBy(blob -> blob.getMetadata().get("pyExternalGroupName") + ""));
			for (Map.Entry<String, List<Blob>> group : groups.entrySet()) {
				List<Blob> blobsToSign = group.getValue();
				// The output directory comes from the first list item. The container flag is true
				// only for REUSE_ASIC.
				SignOperation signOperation = new SignOperation(
						blobsToSign, 
						((SignOperation) listView.getItems().get(0)).getOutputDir(),
						multipleFilesApproach != null && multipleFilesApproach.equals(MultipleFilesApproach.REUSE_ASIC),
						checkBoxAddTimestamp.isSelected() ? ClientContext.getTenant().getTsaProfile() : null,
						ClientContext.getTenant() != null 
						? new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()) 
								: new ProFormaOperationRecorder());
				signOperations.add(signOperation);
			}
		}
		// Every operation signs with the token and key entry selected at this moment.
		for (BlobOperation signOperation : signOperations) {
			((SignOperation) signOperation).setToken(App.get().getTokenKeyEntry().getKey());
			((SignOperation) signOperation).setKeyEntry(App.get().getTokenKeyEntry().getValue());
		}
		App.get().getMainController().showScreen(new SignExecController(signOperations));
	}

	/**
	 * This must run after FXML injection. Its final step adds the initial blobs, so every listener
	 * below is already active when they arrive.
	 */
	public void initialize() {
		// toggle the visibility of the checkBoxSignTogether depending on non-null value of: multipleFilesApproach
		if (multipleFilesApproach != null) {
			// ONE_BY_ONE leaves the checkbox unchecked, while ASIC and REUSE_ASIC check it. In
			// every non-null case the checkbox takes no layout space.
			checkBoxSignTogether.setSelected(multipleFilesApproach.equals(MultipleFilesApproach.ASIC) || multipleFilesApproach.equals(MultipleFilesApproach.REUSE_ASIC));
			checkBoxSignTogether.setVisible(false);
			checkBoxSignTogether.setManaged(false);
		}
		((BorderPane) titledPaneOperationInput.getContent()).topProperty().bind(Bindings.createObjectBinding(() -> 
			listView.getSelectionModel().getSelectedItem() != null 
				? BlobDataController.loadFxml(listView.getSelectionModel().getSelectedItem().getInput()) 
				: null
			, listView.getSelectionModel().selectedItemProperty()));
		titledPaneOperationInput.disableProperty().bind(((BorderPane) titledPaneOperationInput.getContent()).topProperty().isNull());
		// Binding managed to visible makes hidden controls give up their layout space; the same
		// pattern repeats below.
		titledPaneOperationSettingsSel.managedProperty().bind(titledPaneOperationSettingsSel.visibleProperty());
		// The label shows the certificate's common name, or a "not set" text in red when no key is
		// chosen.
		labelCertificate.textProperty().bind(Bindings.createStringBinding(() -> {
			if (App.get().getTokenKeyEntry() == null) {
				return resources.getString("signprep.certificate.not_set");
			}
			return X509Utils.getSubjectCommonName(App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate());
		}, App.get().tokenKeyEntryProperty()));
		labelCertificate.textFillProperty().bind(Bindings.createObjectBinding(() -> {
			if (App.get().getTokenKeyEntry() == null) {
				return Color.RED;
			}
			return Color.BLACK;
		}, App.get().tokenKeyEntryProperty()));
		// The listener is called once with null to set the initial state, then runs again on every
		// tenant change.
		InvalidationListener ilCheckBoxAddTimeStamp = observable -> {
			if (ClientContext.getTenant() != null && ClientContext.getTenant().getTsaProfile() != null) {
				if (addTimestamp != null) {
					checkBoxAddTimestamp.setSelected(addTimestamp);
				} else {
					checkBoxAddTimestamp.setSelected("T".equals(UserData.getPreferredSignatureLevel()));
				}
			} else {
				checkBoxAddTimestamp.setSelected(false);
			}
		};
		ilCheckBoxAddTimeStamp.invalidated(null);
		ClientContext.tenantProperty().addListener(ilCheckBoxAddTimeStamp);
		checkBoxAddTimestamp.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return ClientContext.getTenant() == null || ClientContext.getTenant().getTsaProfile() == null || addTimestamp != null;
		}, ClientContext.tenantProperty()));
		// The FXML text is captured once so the binding can append the TSA name and its qualified
		// or not-qualified status to it.
		String checkBoxAddTimestampTextPrefix = checkBoxAddTimestamp.getText();
		checkBoxAddTimestamp.textProperty().bind(Bindings.createStringBinding(() -> {
			String checkBoxAddTimestampText = checkBoxAddTimestampTextPrefix;
			if (ClientContext.getTenant() != null && ClientContext.getTenant().getTsaProfile() != null) {
				checkBoxAddTimestampText += " "
						+ ClientContext.getTenant().getTsaProfile().getName()
						+ " ("
						+ (ClientContext.getTenant().getTsaProfile().getQualified() 
								? resources.getString("signprep.tsa.qualified")
								: resources.getString("signprep.tsa.not_qualified"))
						+ ")";
			}
			return checkBoxAddTimestampText;
		}, ClientContext.tenantProperty()));
		// Signing together needs at least two items.
		checkBoxSignTogether.disableProperty().bind(Bindings.size(listView.getItems()).lessThanOrEqualTo(1));
		vBoxVisibleSignature.managedProperty().bind(vBoxVisibleSignature.visibleProperty());
		labelSignatureReason.visibleProperty().bind(vBoxVisibleSignature.visibleProperty());
		labelSignatureReason.managedProperty().bind(labelSignatureReason.visibleProperty());
		textFieldSignatureReason.visibleProperty().bind(vBoxVisibleSignature.visibleProperty());
		textFieldSignatureReason.managedProperty().bind(textFieldSignatureReason.visibleProperty());
		labelSignaturePosition.visibleProperty().bind(vBoxVisibleSignature.visibleProperty());
		labelSignaturePosition.managedProperty().bind(labelSignaturePosition.visibleProperty());
		labelSignaturePositionValue.visibleProperty().bind(vBoxVisibleSignature.visibleProperty());
		labelSignaturePositionValue.managedProperty().bind(labelSignaturePositionValue.visibleProperty());
		// Whether this shows is decided once here, outside API mode and only when an output
		// directory is configured; it is not bound.
		labelOutputDir.setVisible(!App.get().isInApiMode() && UserData.getOutputDir(AppFunction.esig) != null);
		labelOutputDir.managedProperty().bind(labelOutputDir.visibleProperty());
		linkOutputDir.visibleProperty().bind(labelOutputDir.visibleProperty());
		linkOutputDir.managedProperty().bind(linkOutputDir.visibleProperty());
		linkOutputDir.setText(UserData.getOutputDir(AppFunction.esig));
		linkOutputDir.setOnAction(actionEvent -> {
			// Resetting visited keeps the link's normal styling after each click.
			linkOutputDir.setVisited(false);
			FileViewer.show(
					new File(linkOutputDir.getText())
					);
		});
		// buttonSetOutputDir is visible together with the output directory label; the button is disabled if the listView already contains something
		buttonSetOutputDir.visibleProperty().bind(labelOutputDir.visibleProperty());
		buttonSetOutputDir.managedProperty().bind(buttonSetOutputDir.visibleProperty());
		// Existing operations already captured their output directory when they were created, so
		// changing it is allowed only while the list is empty.
		buttonSetOutputDir.disableProperty().bind(Bindings.size(listView.getItems()).greaterThan(0));
		buttonSetOutputDir.setOnAction(actionEvent -> {
			DirectoryChooser dc = new DirectoryChooser();
			File dir = dc.showDialog(App.get().getPrimaryStage());
			if (dir != null) {
				// The new directory is persisted and applies to documents added later through
				// determineOutputDir.
				UserData.setOutputDir(AppFunction.esig, dir.getAbsolutePath());
				linkOutputDir.setText(UserData.getOutputDir(AppFunction.esig));
			}
		});
		labelProcessedDir.setVisible(!App.get().isInApiMode() && UserData.getProcessedDir(AppFunction.esig) != null);
		labelProcessedDir.managedProperty().bind(labelProcessedDir.visibleProperty());
		linkProcessedDir.visibleProperty().bind(labelProcessedDir.visibleProperty());
		linkProcessedDir.managedProperty().bind(linkProcessedDir.visibleProperty());
		linkProcessedDir.setText(UserData.getProcessedDir(AppFunction.esig));
		linkProcessedDir.setOnAction(actionEvent -> {
			linkProcessedDir.setVisited(false);
			FileViewer.show(
					new File(linkProcessedDir.getText())
					);
		});
		// In API mode the documents are supplied by the caller, so adding and removing them is
		// hidden.
		buttonAdd.setVisible(!App.get().isInApiMode());
		buttonAdd.managedProperty().bind(buttonAdd.visibleProperty());
		buttonRemove.setVisible(!App.get().isInApiMode());
		buttonRemove.managedProperty().bind(buttonRemove.visibleProperty());
		buttonRemove.disableProperty().bind(listView.getSelectionModel().selectedItemProperty().isNull());
		// hide the standardize button if standardizeAutomatically is set to either true or false
		if (standardizeAutomatically != null) {
			buttonStandardizeFormat.setVisible(false);
			menuButtonStandardizeFormat.setVisible(false);
		}
		// underline the standardize button when automatic standardization is on; disable it if no transformable operation is selected
		buttonStandardizeFormat.underlineProperty().bind(radioMenuItemStandardizeFormat.selectedProperty());
		// This stays enabled while any selected item is a sign operation whose input can be
		// transformed and has not been transformed yet.
		buttonStandardizeFormat.disableProperty().bind(Bindings.createBooleanBinding(() -> listView.getSelectionModel().getSelectedItems().stream().noneMatch(o ->
						o instanceof SignOperation 
						&& FormatFactory.isTransformable(o.getFirstInput())
						&& !FormatFactory.isTransformed(o.getFirstInput())), 
							listView.getSelectionModel().getSelectedItems()));
		// In API mode automatic standardization cannot be toggled by the user.
		radioMenuItemStandardizeFormat.setDisable(App.get().isInApiMode());
		// disable buttonSign if no key is selected, the list is empty or any operation is pending, failed or cancelled
		IntegerProperty noOperationStateTransitions = new SimpleIntegerProperty(0);
		buttonSign.disableProperty().bind(Bindings.createBooleanBinding(() -> 
				App.get().getTokenKeyEntry() == null 
				|| listView.getItems().isEmpty()
				|| listView.getItems().stream().anyMatch(o ->
						o.getState() == Worker.State.SCHEDULED
						|| o.getState() == Worker.State.RUNNING
						|| o.getState() == Worker.State.FAILED
						|| o.getState() == Worker.State.CANCELLED),
				App.get().tokenKeyEntryProperty(),
				listView.getItems(),
				noOperationStateTransitions));
		// Drag and drop is wired only outside API mode, matching the hidden Add button.
		if (!App.get().isInApiMode()) {
			listView.setOnDragDropped(event -> {
				doDragDropped(event);
			});
			listView.setOnDragOver(event -> {
				doDragOver(event);
			});
		}
		// count operation state changes so that the sign button binding gets refreshed
		InvalidationListener ilOperationState = observable -> noOperationStateTransitions.set(noOperationStateTransitions.intValue() + 1);
		// When the list is empty every stack pane child is shown; otherwise only the list is
		// shown. Signing together is reset when one or no items remain, unless it was preset.
		listView.getItems().addListener((ListChangeListener<BlobOperation>) report -> {
			for (Node node : stackPane.getChildren()) {
				node.setVisible(listView.getItems().isEmpty() || node == listView);
			}
			if (listView.getItems().size() <= 1 && multipleFilesApproach == null) {
				checkBoxSignTogether.setSelected(false);
			}
			// State listeners follow the items: added operations are watched, and removed ones are
			// unwatched and cancelled if not yet finished.
			while (report.next()) {
				if (report.wasAdded()) {
					for (BlobOperation operation : report.getAddedSubList()) {
						operation.stateProperty().addListener(ilOperationState);
					}
				} else if (report.wasRemoved()) {
					for (BlobOperation operation : report.getRemoved()) {
						operation.stateProperty().removeListener(ilOperationState);
						if (!operation.isInFinalState()) {
							operation.cancel(App.get().getResourceBundle().getString("operation.cancelled.removed_from_list"));
						}
					}
				}
			}
		});
		// activate and configure the custom ListCell
		listView.setCellFactory(v -> new BlobOpController() {
			{
				// Cells are kept 20 pixels narrower than the list and cannot grow beyond that
				// width.
				prefWidthProperty().bind(listView.widthProperty().subtract(20));
				setMaxWidth(Control.USE_PREF_SIZE);
			}
		});
		// configure SelectionModel to MULTIPLE selection
				listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// refresh the settings when the selected operation or its state changes
		InvalidationListener ilSelectedOperationState = observable -> refreshOperationSettings(listView.getSelectionModel().getSelectedItem());
		listView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<BlobOperation>) (observable, oldValue, newValue) -> {
			BlobOperation oldOperation = oldValue;
			BlobOperation newOperation = newValue;
			// The thumbnail cache is reset so the new selection picks its own page.
			thumbnailPageNumber = null;
			thumbnailImage = null;
			refreshOperationSettings(newOperation);
			if (oldOperation != null) {
				oldOperation.stateProperty().removeListener(ilSelectedOperationState);
				if (oldOperation instanceof SignOperation) {
					((SignOperation) oldOperation).createASiCProperty().removeListener(ilSelectedOperationState);
				}
			}
			if (newOperation != null) {
				newOperation.stateProperty().addListener(ilSelectedOperationState);
				if (newOperation instanceof SignOperation) {
					((SignOperation) newOperation).createASiCProperty().addListener(ilSelectedOperationState);
				}
			}
		});
		// disable PAdES/ASiC labels in table when operations are signed as a single file
		listView.getProperties().put(BlobOpController.SHOW_SIGNATURE_TYPE, !isSignTogether());
		// remove the selected items on the Delete key, show a preview on the Space key
		listView.setOnKeyTyped((KeyEvent event) -> {
			if (!App.get().isInApiMode()
					&& event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 127) {
				removeSelectedItems();
			} else if (event.getCharacter().getBytes().length == 1 && event.getCharacter().getBytes()[0] == 32
					&& listView.getSelectionModel().getSelectedItem() != null) {
				BlobOperation selected = listView.getSelectionModel().getSelectedItem();
				Blob blobToShow;
				// The preview shows the operation's output when it produced a Blob, otherwise its
				// input.
				if (selected.getValue() != null && (selected.getValue() instanceof Blob)) {
					blobToShow = (Blob) selected.getValue();
				} else {
					blobToShow = selected.getFirstInput();
				}
				FileViewer.showPreview(blobToShow);
			}
		});
		// catch the changes in checkBoxSignTogether
		checkBoxSignTogether.selectedProperty().addListener((InvalidationListener) observable -> {
			// disable PAdES/ASiC labels in table if operations are signed as a single file
			listView.getProperties().put(BlobOpController.SHOW_SIGNATURE_TYPE, !isSignTogether());
			refreshOperationSettings(listView.getSelectionModel().getSelectedItem());
		});
		// catch the changes in radioButtonPAdES
		radioButtonPAdES.setOnAction(event -> {
			for (BlobOperation blobOperation : listView.getSelectionModel().getSelectedItems()) {
				((SignOperation) blobOperation).setCreateASiC(!((SignOperation) blobOperation).canCreatePAdES());
			}
		});
		// catch the changes in radioButtonASiC
		radioButtonASiC.setOnAction(event -> {
			for (BlobOperation blobOperation : listView.getSelectionModel().getSelectedItems()) {
				((SignOperation) blobOperation).setCreateASiC(true);
			}
		});
		// catch the changes in textFieldSignatureReason
		textFieldSignatureReason.textProperty().addListener((InvalidationListener) event -> {
			((SignOperation) listView.getSelectionModel().getSelectedItem()).setReason(textFieldSignatureReason.getText());
		});
		// load the initial standardizeAutomatically setting from persistent storage and hook up the persistent storage save listener
		if (standardizeAutomatically == null) {
			radioMenuItemStandardizeFormat.setSelected(UserData.getStandardizeAutomatically(AppFunction.esig));
		} else {
			radioMenuItemStandardizeFormat.setSelected(standardizeAutomatically);
		}
		radioMenuItemStandardizeFormat.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
			UserData.setStandardizeAutomatically(AppFunction.esig, newValue));
		// initially populate the controls
		refreshOperationSettings(null);
		// These blobs go through the same path as user additions, including automatic
		// standardization when it is on.
		addBlobsToList(initBlobsToSign);
	}

	/**
	 * A null value lets the user decide on the checkbox. ONE_BY_ONE unchecks it, while ASIC and
	 * REUSE_ASIC check it. REUSE_ASIC also sets the container flag of each grouped sign operation.
	 */
	public enum MultipleFilesApproach {
		// sign each file separately
		ONE_BY_ONE,
		// sign all files together
		ASIC,
		// sign all files together reusing the given ASiC-E; requires exactly one ASiC-E, no ASiC-S and at least two files
		REUSE_ASIC
	}
}
