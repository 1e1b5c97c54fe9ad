/*
 * Renders one device-query operation as a list cell, using a single reused BorderPane as the
 * cell's graphic. Whenever the shown operation's state changes, the pane is rebuilt: a device icon
 * on the left, key store and device names in the center, and a status marker on the right.
 * updateItem moves the state listener from the previously shown operation to the new one, then
 * fires it once. This draws the cell right away and redraws it on later state changes, without
 * reacting to items the cell no longer shows.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.operation.KeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.QueryDeviceOperation;
import com.meldetix.podpisuj.desktopapp.operation.SecusignKeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.SmartCardKeyStoreMetadata;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryDeviceOpController extends ListCell<QueryDeviceOperation> {

    /**
     * The anonymous subclass's enclosing class resolves to QueryDeviceOpController, so the logger
     * is named after it.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * Created once and set as the graphic each time an item is shown; each refresh replaces its
     * regions rather than building a new pane.
     */
    private final BorderPane borderPane;
    private QueryDeviceOperation currentOperation;
    /**
     * The lambda reads currentOperation when it fires, not the operation it was added to; this
     * holds only because updateItem removes it from the old operation before reassigning the
     * field.
     */
    private final InvalidationListener ilOperationStateData = observable -> this.refreshOperationStateData(currentOperation);

    QueryDeviceOpController() {
        borderPane = new BorderPane();
    }

    /**
     * Left and right are cleared first so a marker from an earlier state, such as the FAILED icon,
     * does not linger after the state changes.
     */
    private void refreshOperationStateData(QueryDeviceOperation operation) {
        borderPane.setLeft(null);

        final VBox vBoxKeyStoreInformation = new VBox();
        borderPane.setCenter(vBoxKeyStoreInformation);
        BorderPane.setMargin(vBoxKeyStoreInformation, new Insets(0, 0, 0, 4));

        borderPane.setRight(null);

        // Stays null unless the operation SUCCEEDED with smart card or Secusign metadata, in which
        // case the blank page icon is used below.
        String deviceIconPath = null;

        // READY, SCHEDULED and RUNNING add nothing here, so those states show only the blank icon
        // and the device name added after the switch.
        switch(operation.getState()) {
            case READY: {
                break;
            }
            case SCHEDULED: {
                break;
            }
            case RUNNING: {
                break;
            }
            case CANCELLED: {
                try {
                    // The line runs from -15 to 15, 30 units long; rotated by -45 degrees it
                    // crosses the circle, and the same value is the first argument to
                    // Utils.createCircle.
                    int semaphoreSize = 15;
                    //rysune niebieskie kolko
                    Line line = new Line();
                    line.setStartX(-semaphoreSize);
                    line.setEndX(semaphoreSize);
                    line.setRotate(-45);
                    line.setStroke(Color.NAVY);
                    line.setFill(Color.TRANSPARENT);
                    line.setStrokeWidth(4);
                    line.setStrokeLineCap(StrokeLineCap.BUTT);

                    Group group = new Group();
                    group.getChildren().add(Utils.createCircle(semaphoreSize, Color.NAVY, null));
                    group.getChildren().add(line);
                    group.setOpacity(0.7);

                    //ustaw circle na right
                    borderPane.setRight(group);
                } catch (Exception ex) {
                    logger.error("Could not set icon", ex);
                }
                break;
            }
            case FAILED: {
                try {
                    // A resource that fails to load is logged and skipped, so the cell still shows
                    // its icon and names without the marker.
                    ImageView imageView = new ImageView(new Image("/icons/exclamation_mark_red-64.png"));
                    imageView.setFitWidth(32);
                    imageView.setFitHeight(32);
                    //ustaw ikone na right
                    borderPane.setRight(imageView);
                } catch (Exception ex) {
                    logger.error("Could not set icon", ex);
                }
                break;
            }
            case SUCCEEDED: {
                // The value is only read in SUCCEEDED, when the task has produced its key store
                // metadata.
                KeyStoreMetadata keyStoreMetadata = operation.getValue();

                Label labelKeyStoreName = new Label(keyStoreMetadata.toString());
                labelKeyStoreName.setWrapText(true);
                labelKeyStoreName.setFont(new Font(18));
                vBoxKeyStoreInformation.getChildren().add(labelKeyStoreName);

                if(keyStoreMetadata instanceof SmartCardKeyStoreMetadata) {
                    deviceIconPath = "/icons/reader-60.png";

                    // A smart card with no PKCS#11 library path gets an orange exclamation marker
                    // on the right; Secusign metadata never gets one.
                    if(((SmartCardKeyStoreMetadata)keyStoreMetadata).getPkcs11LibraryPath() == null) {
                        //add exclamation mark
                        try {
                            ImageView imageView = new ImageView(new Image("/icons/exclamation_mark_orange-64.png"));
                            imageView.setFitWidth(32);
                            imageView.setFitHeight(32);
                            //ustaw ikone na right
                            borderPane.setRight(imageView);
                        } catch (Exception ex) {
                            logger.error("Could not set icon", ex);
                        }
                    }
                }
                else if(keyStoreMetadata instanceof SecusignKeyStoreMetadata) {
                    deviceIconPath = "/icons/hsm-60.png";
                }

                break;
            }
        }

        try {
            // For example a SUCCEEDED Secusign result shows hsm-60.png, while a RUNNING operation
            // shows blank_page-64.png, both scaled to 48x48.
            ImageView imageView = new ImageView(deviceIconPath != null ? new Image(deviceIconPath) : new Image("/icons/blank_page-64.png"));
            imageView.setFitWidth(48);
            imageView.setFitHeight(48);
            borderPane.setLeft(imageView);
        } catch (Exception ex) {
            logger.error("Could not set icon", ex);
        }

        // Added last, so in SUCCEEDED it sits under the key store name; in other states it is the
        // only text in the column.
        Label labelDeviceName = new Label(operation.getDeviceName());
        labelDeviceName.setWrapText(true);
        labelDeviceName.setFont(new Font(15));
        vBoxKeyStoreInformation.getChildren().add(labelDeviceName);
    }

    @Override
    protected void updateItem(QueryDeviceOperation operation, boolean empty) {
        // The superclass call runs first so the cell's item and empty flags match the arguments
        // before the graphic is chosen.
        super.updateItem(operation, empty);

        // The listener is removed before the field is cleared; otherwise a reused cell would keep
        // redrawing for an operation it no longer shows.
        if(currentOperation != null) {
            currentOperation.stateProperty().removeListener(ilOperationStateData);
            currentOperation = null;
        }

        // Content is carried entirely by the graphic, so any text is cleared.
        setText(null);
        if (empty || operation == null) {
            setGraphic(null);
            return;
        }

        setGraphic(borderPane);

        currentOperation = operation;
        currentOperation.stateProperty().addListener(ilOperationStateData);
        // The listener fires only on later changes, so it is called directly here to draw the
        // current state at once.
        ilOperationStateData.invalidated(null);
    }
}
