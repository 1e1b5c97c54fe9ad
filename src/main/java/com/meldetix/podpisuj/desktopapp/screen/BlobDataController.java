/*
 * Builds a JavaFX detail panel for one or more blobs. A static loadFxml checks the list, creates
 * the controller and loads its FXML. After the @FXML fields are injected, initialize fills a tree
 * with the blobs, recursing through containers. It also sets up cell rendering and mouse and
 * keyboard actions, and ties each label's visibility to its text or action. Selecting a tree item
 * writes that blob's name, location, size, media type and PDF metadata into the labels. For XML
 * blobs that are not data containers, it starts a GetXmlInfoOperation; when that finishes, links
 * are set up that transform the blob with the sign schema (XSLT) or the print schema (XSL-FO to
 * PDF).
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.GetXmlInfoOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.XmlInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobDataController {

    /**
     * The logger is named after the enclosing class, found through an anonymous subclass, so the
     * line needs no class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    @FXML
    private URL location;
    /**
     * Supplies the localized texts for the context menu items, location descriptions and PDF/A
     * "none" value.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private BorderPane borderPane;
    /**
     * The top-level blobs passed to loadFxml, which rejects a null or empty list before
     * constructing the controller.
     */
    private List<Blob> blobs;
    @FXML
    private TreeView<Blob> treeViewContainerEntries;
    @FXML
    private Label labelReadError;
    @FXML
    private Hyperlink linkName;
    /**
     * Labels prefixed with an underscore are captions; initialize binds their visibility to the
     * value control beside them.
     */
    @FXML
    private Label _labelLocation;
    @FXML
    private Hyperlink linkLocation;
    @FXML
    private Label labelSize;
    @FXML
    private Label labelMediaType;
    @FXML
    private Label _labelPdfAFlavour;
    @FXML
    private Label labelPdfAFlavour;
    @FXML
    private Label _labelPageCount;
    @FXML
    private Label labelPageCount;
    @FXML
    private Label _labelVisualization;
    @FXML
    private ProgressBar progressBarVisualization;
    @FXML
    private Label labelVisualization;
    @FXML
    private Hyperlink linkVisualizeWithSignSchema;
    @FXML
    private Hyperlink linkVisualizeWithPrintSchema;

    /**
     * Picks a unit from log base 1024 of the size. For 1536: log10(1536)/log10(1024) ≈ 1.06,
     * truncated to 1, so 1536/1024 gives "1.5 kB". For 500 the group is 0, giving "500 B". Zero or
     * negative sizes return "0" with no unit.
     */
    private static String getHumanReadableFileSize(long size) {

        if (size <= 0) {
            return "0";
        }

        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1024^5 bytes or more would index past the array, so they are reported in TB.
        if (digitGroups >= units.length) {
            digitGroups = units.length - 1;
        }

        // The pattern adds grouping separators and at most one decimal, formatted for the default
        // locale.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];

    }

    /**
     * Private: instances are created only through loadFxml, which guarantees a non-null, non-empty
     * list.
     */
    private BlobDataController(List<Blob> blobs) {
        this.blobs = blobs;
    }

    /**
     * Adds blobs depth first under item and counts every blob at every depth in itemCount, which
     * initialize uses to size the tree. A null item starts a fresh build: it resets the counter
     * and installs a new root whose value is null, so the cell factory renders it blank.
     * Exceptions from reading container contents propagate to initialize.
     */
    private void populateTreeItem(TreeItem<Blob> item, List<Blob> blobs, IntegerProperty itemCount)
            throws Exception {

        if (item == null) {
            itemCount.set(0);
            item = new TreeItem<>(null);
            treeViewContainerEntries.setRoot(item);
        }

        // Every level is expanded, so the counted items match the rows shown and nested contents
        // are visible without clicking.
        item.setExpanded(true);

        for (Blob blob : blobs) {
            itemCount.set(itemCount.get() + 1);
            TreeItem<Blob> childItem = new TreeItem<>(blob);
            item.getChildren().add(childItem);
            if (blob.isContainer()) {
                populateTreeItem(childItem, blob.getContainedBlobs(), itemCount);
            }
        }

    }

    public void initialize() {

        // Cells are reused across items, so updateItem must reset every property it sets when the
        // cell becomes empty.
        treeViewContainerEntries.setCellFactory(new Callback<TreeView<Blob>, TreeCell<Blob>>() {
            @Override
            public TreeCell<Blob> call(final TreeView<Blob> param) {
                final TreeCell<Blob> treeCell = new TreeCell<Blob>() {
                    @Override
                    protected void updateItem(Blob blob, boolean empty) {
                        super.updateItem(blob, empty);
                        if (!empty && blob != null) {
                            setText(Utils.getDisplayString(blob.getName()));

                            // Top-level blobs, whose parent is the root, are drawn fully opaque;
                            // nested contents are dimmed to 0.6.
                            if (getTreeItem().getParent() == param.getRoot()) {
                                setOpacity(1.0);
                            } else {
                                setOpacity(0.6);
                            }

                            Image icon = FileViewer.getBlobIcon(blob);
                            if (icon != null) {
                                ImageView imageView = new ImageView(icon);
                                imageView.setFitWidth(24.0);
                                imageView.setFitHeight(24.0);
                                setGraphic(imageView);
                            } else {
                                setGraphic(null);
                            }

                            // Replaced on each update so that, after reuse, the handler refers to
                            // the blob the cell now shows.
                            setOnMousePressed(event -> {
                                if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                                    // show file/directory on double click
                                    FileViewer.showInManager(blob);
                                }
                            });

                            // context menu
                            ContextMenu contextMenu = new ContextMenu();
                            // A new context menu is built on each update, with open and
                            // open-location items bound to the current blob.
                            setContextMenu(contextMenu);
                            MenuItem menuItemOpen = new MenuItem(resources.getString("blobdata.contextmenu.open"));
                            menuItemOpen.setOnAction(event -> FileViewer.show(blob));
                            contextMenu.getItems().add(menuItemOpen);
                            MenuItem menuItemOpenLocation = new MenuItem(resources.getString("blobdata.contextmenu.open_location"));
                            menuItemOpenLocation.setOnAction(event -> FileViewer.showInManager(blob));
                            contextMenu.getItems().add(menuItemOpenLocation);
                        } else {
                            setText(null);
                            setGraphic(null);
                            setOnMousePressed(null);
                        }
                    }
                };

                // As a filter this runs before the cell's handlers; consuming a double primary
                // click keeps it from reaching the handlers that would otherwise also receive it.
                treeCell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                    if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                        // show file/directory on double click
                        event.consume();
                        FileViewer.showInManager(treeCell.getTreeItem().getValue());
                    }
                });

                // The cell width follows the tree width minus 25 pixels.
                treeCell.prefWidthProperty().bind(treeViewContainerEntries.widthProperty().subtract(25));

                return treeCell;
            }
        });

        // Typing a space opens a preview of the focused blob. The byte comparison matches a
        // single-byte space character, and the root row is skipped because its value is null.
        treeViewContainerEntries.setOnKeyTyped(e -> {
            if (e.getCharacter().getBytes().length == 1
                    && e.getCharacter().getBytes()[0] == (byte) ' '
                    && treeViewContainerEntries.getFocusModel().getFocusedItem() != null
                    && treeViewContainerEntries.getFocusModel().getFocusedItem().getValue() != null) {
                FileViewer.showPreview(treeViewContainerEntries.getFocusModel().getFocusedItem().getValue());
            }
        });

        // The location row is hidden in API mode; binding managed to visible makes hidden rows
        // take no layout space.
        _labelLocation.setVisible(!App.get().isInApiMode());
        _labelLocation.managedProperty().bind(_labelLocation.visibleProperty());
        linkLocation.visibleProperty().bind(_labelLocation.visibleProperty());
        linkLocation.managedProperty().bind(linkLocation.visibleProperty());

        // The PDF/A and page-count rows appear only while their text is non-null, so the selection
        // listener hides them by setting null.
        labelPdfAFlavour.visibleProperty().bind(labelPdfAFlavour.textProperty().isNotNull());
        labelPdfAFlavour.managedProperty().bind(labelPdfAFlavour.visibleProperty());
        _labelPdfAFlavour.visibleProperty().bind(labelPdfAFlavour.visibleProperty());
        _labelPdfAFlavour.managedProperty().bind(_labelPdfAFlavour.visibleProperty());

        labelPageCount.visibleProperty().bind(labelPageCount.textProperty().isNotNull());
        labelPageCount.managedProperty().bind(labelPageCount.visibleProperty());
        _labelPageCount.visibleProperty().bind(labelPageCount.visibleProperty());
        _labelPageCount.managedProperty().bind(_labelPageCount.visibleProperty());

        // The visualization row's visibility is set directly by the selection listener and the
        // operation state listener, not bound.
        _labelVisualization.managedProperty().bind(_labelVisualization.visibleProperty());
        progressBarVisualization.managedProperty().bind(progressBarVisualization.visibleProperty());
        labelVisualization.managedProperty().bind(labelVisualization.visibleProperty());

        // Each link shows only while it has an action, so clearing the action hides it.
        linkVisualizeWithSignSchema.visibleProperty().bind(linkVisualizeWithSignSchema.onActionProperty().isNotNull());
        linkVisualizeWithSignSchema.managedProperty().bind(linkVisualizeWithSignSchema.visibleProperty());
        linkVisualizeWithPrintSchema.visibleProperty().bind(linkVisualizeWithPrintSchema.onActionProperty().isNotNull());
        linkVisualizeWithPrintSchema.managedProperty().bind(linkVisualizeWithPrintSchema.visibleProperty());

        treeViewContainerEntries.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldItem, newItem) -> {

                    // Selecting the root or clearing the selection leaves the previous details in
                    // place.
                    if (newItem != null && newItem.getValue() != null) {
                        Blob blob = newItem.getValue();

                        linkName.setText(Utils.getDisplayString(blob.getName()));
                        // Visited is reset so the link keeps its normal look after each click.
                        linkName.setOnAction(event -> {
                            linkName.setVisited(false);
                            FileViewer.show(blob);
                        });

                        // Blobs that are not FileBlob have no location and are reported as in
                        // memory. Paths starting with the java.io.tmpdir value are reported as the
                        // temporary directory; any other path is shown as is.
                        String blobLocation = blob instanceof FileBlob ? ((FileBlob) blob).getLocation() : null;
                        if (blobLocation == null) {
                            linkLocation.setText(resources.getString("blobdata.location.memory"));
                        } else if (blobLocation.startsWith(System.getProperty("java.io.tmpdir"))) {
                            linkLocation.setText(resources.getString("blobdata.location.temporary_directory"));
                        } else {
                            linkLocation.setText(Utils.getDisplayString(blobLocation));
                        }
                        linkLocation.setOnAction(event -> {
                            linkLocation.setVisited(false);
                            FileViewer.showInManager(blob);
                        });

                        labelSize.setText(getHumanReadableFileSize(blob.length()));
                        labelMediaType.setText(blob.getMimeType().getMimeTypeString());

                        // Only PDFs get a PDF/A value: with "pyPdfaFlavour" set to 2b the text
                        // becomes "PDF/A-2b", without it the localized "none". For other types the
                        // null text hides the row.
                        labelPdfAFlavour.setText(blob.isPdf() ? (blob.getMetadata().get("pyPdfaFlavour") == null
                                ? resources.getString("blobdata.pdfa_flavour.none")
                                : "PDF/A-" + blob.getMetadata().get("pyPdfaFlavour")) : null);
                        // The page count is shown for any blob whose metadata has
                        // "pyNumberOfPages", whatever its type.
                        labelPageCount.setText((blob.getMetadata().get("pyNumberOfPages") != null
                                ? blob.getMetadata().get("pyNumberOfPages").toString()
                                : null));

                        // The progress bar shows while XML info loads; the error label stays
                        // hidden until the state listener decides.
                        _labelVisualization.setVisible(blob.isXml() && !blob.isXmlDataContainer());
                        progressBarVisualization.setVisible(blob.isXml() && !blob.isXmlDataContainer());
                        labelVisualization.setVisible(false);

                        // Clearing both actions hides the links, so links set up for the
                        // previously selected blob never stay visible for this one.
                        linkVisualizeWithSignSchema.setOnAction(null);
                        linkVisualizeWithPrintSchema.setOnAction(null);

                        if (blob.isXml() && !blob.isXmlDataContainer()) {
                            GetXmlInfoOperation getXmlInfoOperation =
                                    new GetXmlInfoOperation(blob, GetXmlInfoOperation.Store.LOCAL_WITH_DOWNLOAD);
                            getXmlInfoOperation.start();
                            getXmlInfoOperation.setOnSucceeded(workerEvent -> {
                                // The operation may finish after the user selects another item;
                                // the result is then dropped so it cannot overwrite that item's
                                // links.
                                if (treeViewContainerEntries.getSelectionModel().getSelectedItem() != newItem) {
                                    return;
                                }

                                XmlInfo xmlInfo = getXmlInfoOperation.getValue();
                                if (xmlInfo != null) {

                                    // The link text and file extension come from the sign schema's
                                    // metadata, with XHTML renamed: "XHTML" becomes "HTML" and the
                                    // output name ends in ".html".
                                    String outputFormat = xmlInfo.getSignPresentationSchema().getMetadata()
                                            .get("pyXmlEfManifestMediaDestinationTypeDescription")
                                            .toString().replace("XHTML", "HTML");

                                    linkVisualizeWithSignSchema.setText(outputFormat);
                                    linkVisualizeWithSignSchema.setOnAction(event -> {
                                        linkVisualizeWithSignSchema.setVisited(false);

                                        // Each click reopens the schema and the blob.
                                        // BOMInputStream drops a leading byte order mark so the
                                        // decoded text starts at the XML itself.
                                        try (InputStream signSchema = xmlInfo.getSignPresentationSchema().openStream();
                                             InputStream input = BOMInputStream.builder().setInputStream(blob.openStream()).get()) {

                                            // The blob is decoded as UTF-8 whatever encoding its
                                            // XML declaration names.
                                            String xml = IOUtils.toString(input, StandardCharsets.UTF_8);
                                            byte[] output = XmlUtils.transformXmlUsingXslt(xml, signSchema);

                                            // The result stays in memory, named after the source
                                            // plus the format, for example "form.xml.html".
                                            Blob outputBlob = new MemoryBlob(output, blob.getName() + "." + outputFormat.toLowerCase());
                                            FileViewer.show(outputBlob);
                                        } catch (Exception e) {
                                            // Errors go to a dialog instead of escaping from the
                                            // action handler.
                                            CustomDialog.showErrorAlert(e);
                                        }
                                    });

                                    // Without a print schema the print link keeps its null action
                                    // and stays hidden.
                                    if (xmlInfo.getPrintPresentationSchema() != null) {

                                        linkVisualizeWithPrintSchema.setText("PDF");
                                        linkVisualizeWithPrintSchema.setOnAction(event -> {
                                            linkVisualizeWithPrintSchema.setVisited(false);

                                            try (InputStream printSchema = xmlInfo.getPrintPresentationSchema().openStream();
                                                 InputStream input = BOMInputStream.builder().setInputStream(blob.openStream()).get()) {

                                                String xml = IOUtils.toString(input, StandardCharsets.UTF_8);
                                                // XSL-FO renders the XML to PDF bytes, shown as the
                                                // source name plus ".pdf".
                                                byte[] output = XmlUtils.transformXmlUsingXslFo(xml, printSchema);

                                                Blob pdfBlob = new MemoryBlob(output, blob.getName() + ".pdf");
                                                FileViewer.show(pdfBlob);
                                            } catch (Exception e) {
                                                CustomDialog.showErrorAlert(e);
                                            }
                                        });
                                    }
                                }

                            });
                            // Uses the same stale-selection check. While running, only the
                            // progress bar shows. In a final state with no value, the error label
                            // shows the operation's message; after success both are hidden and the
                            // links take over.
                            getXmlInfoOperation.stateProperty().addListener(stateObservable -> {
                                if (treeViewContainerEntries.getSelectionModel().getSelectedItem() != newItem) {
                                    return;
                                }
                                progressBarVisualization.setVisible(!getXmlInfoOperation.isInFinalState());
                                labelVisualization.setVisible(getXmlInfoOperation.isInFinalState()
                                        && getXmlInfoOperation.getValue() == null);
                                labelVisualization.setText(labelVisualization.isVisible()
                                        ? getXmlInfoOperation.getMessage() : null);
                            });
                        }
                    }

                });

        try {
            IntegerProperty itemCount = new SimpleIntegerProperty();
            // Builds the whole tree from the top-level list, then selects the first row, which
            // fires the selection listener for it.
            populateTreeItem(null, blobs, itemCount);
            treeViewContainerEntries.getSelectionModel().selectFirst();

            // A single plain blob needs no tree, so the top area is hidden. Otherwise the tree is
            // sized to fit every row: three items with a fixed cell size of 24 give 3 × 24 + 2 =
            // 74 pixels.
            if (blobs.size() == 1 && !blobs.get(0).isContainer()) {
                borderPane.getTop().setVisible(false);
                borderPane.getTop().setManaged(false);
            } else {
                treeViewContainerEntries.setPrefHeight(itemCount.get() * treeViewContainerEntries.getFixedCellSize() + 2);
            }

            // The read-error label is hidden only after the tree builds; on failure it stays
            // visible while the top and bottom areas are hidden.
            labelReadError.setVisible(false);
            labelReadError.setManaged(false);
        } catch (Exception ex) {
            logger.error("Could not populate tree view", ex);
            borderPane.getTop().setVisible(false);
            borderPane.getTop().setManaged(false);
            borderPane.getBottom().setVisible(false);
            borderPane.getBottom().setManaged(false);
        }

    }

    /**
     * A null list throws NullPointerException and an empty one IllegalArgumentException; an FXML
     * load failure is logged and returns null, so callers must handle a null node.
     */
    public static Node loadFxml(List<Blob> blobs) {

        Objects.requireNonNull(blobs, "Blob list must not be null.");

        if (blobs.isEmpty()) {
            throw new IllegalArgumentException("Blob list must not be empty.");
        }

        BlobDataController controller = new BlobDataController(blobs);
        try {
            Node content = Utils.loadFxmlForController(controller, App.get().getResourceBundle());
            return content;
        } catch (IOException ex) {
            logger.error("Could not load fxml", ex);
            return null;
        }
    }

    /**
     * Wraps the single blob in a one-element list and delegates, so the same checks and
     * null-on-failure result apply.
     */
    public static Node loadFxml(Blob blob) {

        Objects.requireNonNull(blob, "Blob must not be null.");

        List<Blob> blobs = new ArrayList<>();
        blobs.add(blob);
        return loadFxml(blobs);
    }

}
