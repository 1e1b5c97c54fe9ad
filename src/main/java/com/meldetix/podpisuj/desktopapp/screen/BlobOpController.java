/*
 * Renders one BlobOperation as a JavaFX list cell showing the blob name, icon, message, a status
 * indicator and an optional signature-type badge. updateItem detaches the listeners from the
 * previous operation and loads the FXML layout once per cell. It then attaches three invalidation
 * listeners to the new operation's state, message and ASiC flag, and to the list view's property
 * map, and calls each listener once so the cell is filled at once. The listeners read
 * currentOperation when they fire, so it must be set before they are attached and cleared only
 * after they are removed.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.E2P_Operation;
import com.meldetix.podpisuj.desktopapp.operation.blob.SignOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;

import eu.europa.esig.dss.enumerations.SignatureForm;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobOpController extends ListCell<BlobOperation> {

    /**
     * The anonymous subclass's enclosing class resolves to BlobOpController, so the logger is
     * named after it without writing the class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    // Key in the list view's properties that turns on the signature type badge
    public static final Object SHOW_SIGNATURE_TYPE = new Object();

    /**
     * Filled by FXML injection when blobop.fxml is loaded in updateItem; resources supplies the
     * localized tooltip and alert strings.
     */
    @FXML
    private URL location;

    @FXML
    private ResourceBundle resources;

    @FXML
    private ImageView imageViewBlobType;

    @FXML
    private Label labelBlobName;

    @FXML
    private Label labelMessage;

    @FXML
    private HBox hBoxOperationSpecificData;

    /**
     * Root node of the loaded layout, reused across every later updateItem call; it stays null
     * until the first non-empty item or after a failed load, which is retried next time.
     */
    private Node listCell;

    /**
     * Operation the listeners currently refresh from; null while the cell is empty.
     */
    private BlobOperation currentOperation;

    /**
     * Kept as fields so the exact same instances can be removed later; a new lambda would not
     * match, and an old operation would keep repainting this cell.
     */
    private final InvalidationListener ilOperationBlobData = observable -> refreshOperationBlobData(currentOperation);
    private final InvalidationListener ilOperationMessageData = observable -> refreshOperationMessageData(currentOperation);
    private final InvalidationListener ilOperationSpecificData = observable -> refreshOperationSpecificData(currentOperation);

    /**
     * A null size falls back to 15 and a null weight to NORMAL; no font family is named.
     */
    private Text createText(String text, Integer size, FontWeight weight, Color textColor, boolean strikethrough) {
        Text textShape = new Text(text);
        if (size == null)
            size = 15;
        if (weight == null)
            weight = FontWeight.NORMAL;
        textShape.setFont(Font.font(null, weight, size.intValue()));
        textShape.setFill(textColor);
        textShape.setStrikethrough(strikethrough);
        return textShape;
    }

    /**
     * Keeps the given RGB but forces alpha to 0.75, so MEDIUMPURPLE becomes a 75% opaque fill
     * behind centered white 14pt text.
     */
    private TextFlow createTextFlow(String text, int width, Color bgColor) {
        bgColor = Color.color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 0.75);
        Text textShape = createText(text, 14, FontWeight.NORMAL, Color.WHITE, false);
        TextFlow textFlow = new TextFlow(textShape);
        textFlow.setBackground(new Background(new BackgroundFill(bgColor, new CornerRadii(2), Insets.EMPTY)));
        textFlow.setPadding(new Insets(2));
        textFlow.setPrefWidth(width);
        textFlow.setTextAlignment(TextAlignment.CENTER);
        return textFlow;
    }

    @Override
    protected void updateItem(BlobOperation operation, boolean empty) {
        super.updateItem(operation, empty);

        // The previous handler captures the old blob; refreshOperationBlobData installs a new one,
        // and empty cells keep none.
        setOnMousePressed(null);

        // A reused cell must stop listening to the operation it showed before, otherwise that
        // operation's changes would overwrite the new content.
        if (currentOperation != null) {
            currentOperation.stateProperty().removeListener(ilOperationBlobData);
            currentOperation.messageProperty().removeListener(ilOperationMessageData);
            currentOperation.stateProperty().removeListener(ilOperationSpecificData);
            if (currentOperation instanceof SignOperation)
                ((SignOperation) currentOperation).createASiCProperty().removeListener(ilOperationSpecificData);
            getListView().getProperties().removeListener(ilOperationSpecificData);
            currentOperation = null;
        }

        // Content is shown only through the graphic.
        setText(null);

        if (empty || operation == null) {
            setGraphic(null);
        } else {
            // If loading fails the cell shows nothing and returns before currentOperation is set,
            // so no listeners are attached.
            if (listCell == null) {
                try {
                    listCell = Utils.loadFxmlForController("/fxml/blobop.fxml", this, App.get().getResourceBundle());
                } catch (IOException ex) {
                    logger.error("Could not load fxml", ex);
                    setGraphic(null);
                    return;
                }
            }

            setGraphic(listCell);
            currentOperation = operation;

            currentOperation.stateProperty().addListener(ilOperationBlobData);
            currentOperation.messageProperty().addListener(ilOperationMessageData);
            // The status indicator depends on state, and the list view's property map decides the
            // badge, so changing SHOW_SIGNATURE_TYPE redraws it.
            currentOperation.stateProperty().addListener(ilOperationSpecificData);
            if (currentOperation instanceof SignOperation)
                ((SignOperation) currentOperation).createASiCProperty().addListener(ilOperationSpecificData);
            getListView().getProperties().addListener(ilOperationSpecificData);

            // Invalidation listeners fire only on later changes, so they are invoked directly,
            // with a null observable, to paint current values now.
            ilOperationBlobData.invalidated(null);
            ilOperationMessageData.invalidated(null);
            ilOperationSpecificData.invalidated(null);
        }
    }

    /**
     * Shows the operation's result when its value is a Blob, otherwise its first input.
     */
    private void refreshOperationBlobData(BlobOperation operation) {

        final Blob blobToShow;
        if (operation.getValue() instanceof Blob)
            blobToShow = (Blob) operation.getValue();
        else
            blobToShow = operation.getFirstInput();

        labelBlobName.setText(Utils.getDisplayString(blobToShow.getName()));
        if (blobToShow instanceof FileBlob)
            labelBlobName.setTooltip(new Tooltip(((FileBlob) blobToShow).getAbsolutePath()));
        else
            labelBlobName.setTooltip(null);

        // When no icon is found, the image view keeps whatever image it already had.
        Image icon = FileViewer.getBlobIcon(blobToShow);
        if (icon != null)
            imageViewBlobType.setImage(icon);

        // The suffix counts the other inputs only when the first input is shown, compared by
        // identity: three inputs give "name (+2)".
        if (blobToShow == operation.getFirstInput() && operation.getInput().size() > 1) {
            labelBlobName.setText(labelBlobName.getText() + " (+" + (operation.getInput().size() - 1) + ")");
        }

        // Reinstalled on every state change, replacing the previous handler; a primary
        // double-click opens the shown blob.
        setOnMousePressed(event -> {
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                FileViewer.showInManager(blobToShow);
            }
        });
    }

    private void refreshOperationMessageData(BlobOperation operation) {
        labelMessage.setText(operation.getMessage());
    }

    /**
     * Rebuilds the box from scratch on each call, and the context menu is reset so only the FAILED
     * branch leaves one behind.
     */
    private void refreshOperationSpecificData(BlobOperation operation) {
        hBoxOperationSpecificData.getChildren().clear();
        setContextMenu(null);

        int semaphoreSize = 15;
        Node state;
        switch (operation.getState()) {
            // Validation operations and questionable E2P operations get a dark orange circle
            // before running; others get yellow-green.
            case READY:
                if (operation instanceof ValidateSignatureOperation)
                    state = Utils.createCircle(semaphoreSize, Color.DARKORANGE, null);
                else if (operation instanceof E2P_Operation && ((E2P_Operation) operation).isQuestionable())
                    state = Utils.createCircle(semaphoreSize, Color.DARKORANGE, null);
                else
                    state = Utils.createCircle(semaphoreSize, Color.YELLOWGREEN, null);
                break;
            case SUCCEEDED:
                // Checked in order: no or negative signature count gives light blue, any failed
                // signature orange-red, any indeterminate dark orange. Plain yellow-green needs
                // the baseline count over all signature ids and the qualified count both to equal
                // the passed count. For example 2 passed, 2 baseline, 1 qualified falls through to
                // the mixed yellow-green and dark orange circle.
                if (operation instanceof ValidateSignatureOperation) {
                    SignatureValidationResult result = ((ValidateSignatureOperation) operation)
                            .getValue();
                    if (result.getSignaturesCount() < 0) {
                        state = Utils.createCircle(semaphoreSize, null, Color.LIGHTBLUE);
                    } else if (result.getSignaturesCount() == 0) {
                        state = Utils.createCircle(semaphoreSize, null, Color.LIGHTBLUE);
                    } else if (result.getNumberOfFailedSignatures() > 0) {
                        state = Utils.createCircle(semaphoreSize, null, Color.ORANGERED);
                    } else if (result.getNumberOfIndeterminateSignatures() > 0) {
                        state = Utils.createCircle(semaphoreSize, null, Color.DARKORANGE);
                    } else if (result.getSignatureIds().stream()
                            .filter(signatureId -> result.isSignatureBaseline(signatureId))
                            .count() == result.getNumberOfPassedSignatures()
                            && result.getNumberOfQualifiedSignatures() == result.getNumberOfPassedSignatures()) {
                        state = Utils.createCircle(semaphoreSize, null, Color.YELLOWGREEN);
                    } else {
                        state = Utils.createCircle(semaphoreSize, Color.YELLOWGREEN, Color.DARKORANGE);
                    }

                } else {
                    // A questionable E2P result gets the mixed circle instead of plain
                    // yellow-green.
                    if (operation instanceof E2P_Operation && ((E2P_Operation) operation).isQuestionable()) {
                        state = Utils.createCircle(semaphoreSize, Color.YELLOWGREEN, Color.DARKORANGE);
                    } else {
                        state = Utils.createCircle(semaphoreSize, null, Color.YELLOWGREEN);
                    }
                }
                break;
            case CANCELLED:
                // A 30-unit line rotated -45 degrees is laid over a navy circle, and the group is
                // drawn at 70% opacity.
                Line line = new Line();
                line.setStartX(-15);
                line.setEndX(15);
                line.setRotate(-45);
                line.setStroke(Color.NAVY);
                line.setFill(Color.TRANSPARENT);
                line.setStrokeWidth(4);
                line.setStrokeLineCap(StrokeLineCap.BUTT);
                Group group = new Group();
                group.getChildren().add(Utils.createCircle(15, Color.NAVY, null));
                group.getChildren().add(line);
                group.setOpacity(0.7);
                state = group;
                break;
            case FAILED:
                ImageView imageView;
                // The icon is scaled to 32x32; if loading throws, the error is logged and state
                // becomes null.
                try {
                    imageView = new ImageView(new Image("/icons/exclamation_mark_red-64.png"));
                    imageView.setFitWidth(32);
                    imageView.setFitHeight(32);
                } catch (Exception ex) {
                    logger.error("Could not set icon", ex);
                    imageView = null;
                }
                state = imageView;
                MenuItem mi = new MenuItem("Detail");
                // The detail alert gets the message, a localized cause line only when the
                // exception has a cause, and the exception itself.
                mi.setOnAction(event -> CustomDialog.showErrorAlert(operation.getMessage(),
                        (operation.getException() != null && operation.getException().getCause() != null)
                                ? resources.getString("alert.exception.cause") + operation.getException().getCause().toString()
                                : null,
                        operation.getException()));
                setContextMenu(new ContextMenu(mi));
                break;
            // Covers the remaining Worker states, SCHEDULED and RUNNING, with a navy progress
            // indicator.
            default:
                ProgressIndicator p = new ProgressIndicator();
                p.setPrefWidth(32);
                p.setPrefHeight(32);
                p.setStyle("-fx-progress-color: NAVY");
                state = p;
                break;
        }
        // Later badges are also inserted at index 0, so they end up to the left of this indicator.
        hBoxOperationSpecificData.getChildren().add(0, state);

        // The badge appears only when the list view's property is exactly Boolean.TRUE; a missing
        // key or any other value shows none.
        if (operation instanceof SignOperation
                && Boolean.TRUE.equals(getListView().getProperties().get(SHOW_SIGNATURE_TYPE))) {
            TextFlow textFlow;
            Tooltip tooltip;
            if (((SignOperation) operation).isCreateASiC()) {
                // ASiC-S only when there is exactly one input and it is an ASiC-S file; two inputs
                // give ASiC-E.
                String containerType = (((SignOperation) operation).getInput()).size() == 1
                        && ((SignOperation) operation).getInput().get(0).isAsics() ? "ASiC-S" : "ASiC-E";
                textFlow = createTextFlow(containerType, 65, Color.MEDIUMPURPLE);
                tooltip = new Tooltip(resources.getString("signoperation.ready.asic.tooltip"));
            } else {
                textFlow = createTextFlow(SignatureForm.PAdES.name(), 65, Color.INDIANRED);
                tooltip = new Tooltip(resources.getString("signoperation.ready.pades.tooltip"));
            }
            // Long localized tooltip text wraps at 400 pixels.
            tooltip.setMaxWidth(400);
            tooltip.setWrapText(true);
            Tooltip.install(textFlow, tooltip);
            hBoxOperationSpecificData.getChildren().add(0, textFlow);
        } else {
            // Only a successful, qualified validation gets the half-desaturated eIDAS logo with
            // 5-pixel side margins; a load failure is logged and the status indicator stays alone.
            if (operation instanceof ValidateSignatureOperation && operation.getState() == Worker.State.SUCCEEDED) {
                boolean qualified = ((ValidateSignatureOperation) operation).getValue()
                        .isQualified();
                if (qualified) {
                    try {
                        ImageView imageView_eidas = new ImageView(new Image("/icons/eidas_logo-22x32.png"));
                        imageView_eidas.setFitHeight(32);
                        ColorAdjust colorAdjustGrayscale = new ColorAdjust();
                        colorAdjustGrayscale.setSaturation(-0.5);
                        imageView_eidas.setEffect(colorAdjustGrayscale);
                        hBoxOperationSpecificData.getChildren().add(0, imageView_eidas);
                        HBox.setMargin(imageView_eidas, new Insets(0, 5, 0, 5));
                    } catch (Exception ex) {
                        logger.error("Could not set icon", ex);
                    }
                }
            }
        }
    }
}
