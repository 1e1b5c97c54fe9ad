/*
 * Lets the user pick a signing device and then a certificate on it. Each card terminal with a card
 * present, plus one remote-signing device, gets its own background QueryDeviceOperation. Selecting
 * a device whose query succeeded starts a QueryKeyStoreOperation that opens a token connection and
 * lists its key entries. Each key entry then gets a ValidateCertificateOperation. The confirm
 * button stays disabled until the selected validation allows it. Confirming hands the token and
 * key entry to App, and a default certificate stored in UserData as an ATR and subject pair drives
 * automatic selection on later visits.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.SmartCardList;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.api._1.UserCertificateServlet;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCard;
import com.meldetix.podpisuj.desktopapp.crypto.ExtPkcs11SignatureToken;
import com.meldetix.podpisuj.desktopapp.operation.KeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.QueryDeviceOperation;
import com.meldetix.podpisuj.desktopapp.operation.QueryKeyStoreOperation;
import com.meldetix.podpisuj.desktopapp.operation.SecusignKeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.SmartCardKeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.ValidateCertificateOperation;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * FXML Controller class
 */
public class SelectKeyController {

    /**
     * The anonymous subclass's enclosing class is SelectKeyController, so the logger is named
     * after this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    @FXML
    private URL location;

    /**
     * Injected by the FXML loader and used for every localized message on this screen except those
     * read from App's own bundle.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private ListView<QueryDeviceOperation> listViewDeviceOperations;

    @FXML
    private ListView<ValidateCertificateOperation> listViewCertificateOperations;

    @FXML
    private Label labelKeyStoreMessage;

    @FXML
    private GridPane gridPaneTokenMessage;

    @FXML
    private BorderPane borderPaneTokenMessage;

    @FXML
    private Label labelTokenMessage;

    @FXML
    private ProgressIndicator progressToken;

    @FXML
    private Button buttonBack;

    @FXML
    private Button buttonConfirm;

    @FXML
    MenuButton menuButtonDefaultCertificate;

    @FXML
    MenuItem menuItemSelectDefaultCertificate;

    @FXML
    MenuItem menuItemClearDefaultCertificate;

    /**
     * Captured in initialize from whatever screen was visible before this one; goBack and a
     * non-API confirm return to it.
     */
    private Object previousScreenController;
    /**
     * Connection taken from the last successful key store query; cleared whenever the device
     * selection changes and passed to App on confirm.
     */
    private SignatureTokenConnection token;
    private final boolean showButtonBack;
    private final boolean showButtonConfirm;
    /**
     * TRUE asks for the first device or qualified certificate that finishes to be selected
     * automatically; each flag is set to null after it is used once, so later results are not
     * auto-selected.
     */
    private Boolean preselectKeyStore;
    private Boolean preselectCertificate;

    /**
     * The key store query currently in flight, if any; loadCertificates cancels it before starting
     * another so a late result cannot overwrite the list of a newer selection.
     */
    private QueryKeyStoreOperation queryKeyStoreOperation = null;

    /**
     * Default screen: both buttons shown and no automatic preselection.
     */
    public SelectKeyController() {
        this(true, true, false, false);
    }

    public SelectKeyController(boolean showButtonBack, boolean showButtonConfirm, boolean preselectKeyStore, boolean preselectCertificate) {
        this.showButtonBack = showButtonBack;
        this.showButtonConfirm = showButtonConfirm;
        this.preselectKeyStore = preselectKeyStore;
        this.preselectCertificate = preselectCertificate;
    }

    /**
     * Lists the card terminals with a card present and starts querying them.
     * 
     * @return null on success or on an unexpected error. If CardTerminals.list throws a CardException,
     * the PC/SC error code of its cause, or an empty string if the cause is not recognised.
     */
    private String loadKeyStores() {
        // List smart card readers

        listViewDeviceOperations.getItems().clear();
        // Resets the certificate pane even if clearing the device list did not change the
        // selection, cancelling any running key store query and emptying the certificate list.
        loadCertificates(null);

        // Only logs a non-PC/SC provider and carries on; the listing below still runs against it.
        if (!TerminalFactory.getDefault().getType().equals("PC/SC")) {
            logger.error("Default terminal factory is " + TerminalFactory.getDefault().getType());
        }

        List<CardTerminal> cardTerminals;
        try {
            // Only terminals reporting a present card are queried; empty readers never appear in
            // the list.
            cardTerminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
        } catch (CardException ex) {
            // Expose the PC/SC error code carried by the cause, if it is recognised.
            String pcscErrorCode = (ex.getCause() != null) && (ex.getCause().getMessage() != null) && ex.getCause().getMessage().startsWith("SCARD_") ? ex.getCause().getMessage() : "";
            
            // A recognised code is an expected condition such as a stopped service, so it is
            // logged as a warning without the stack trace.
            if (!pcscErrorCode.isEmpty()) {
                logger.warn("No list returned from CardTerminals.list(...) (" + pcscErrorCode + ").");
            } else {
                logger.error("No list returned from CardTerminals.list(...)", ex);
            }
            
            // Example: a cause message of SCARD_E_SERVICE_STOPPED is returned as is, which makes
            // doRefreshKeyStores reset the terminals; a cause message without the SCARD_ prefix
            // yields an empty string and no reset.
            return pcscErrorCode;
        } catch (Exception ex) {
            logger.error("No list returned from CardTerminals.list(...)", ex);
            // Other failures return null, the same value as success, so callers never attempt a
            // reset for them.
            return null;
        }

        for (CardTerminal ct : cardTerminals) {
            QueryDeviceOperation queryCardTerminalOperation = new QueryDeviceOperation(ct);
            listViewDeviceOperations.getItems().add(queryCardTerminalOperation);
        }

        // Added only when it is not already cancelled straight after construction, so an
        // unavailable remote device produces no list entry.
        QueryDeviceOperation queryRemoteSigningHSMOperation = new QueryDeviceOperation();
        if (!queryRemoteSigningHSMOperation.isCancelled()) {
            listViewDeviceOperations.getItems().add(queryRemoteSigningHSMOperation);
        }

        for (QueryDeviceOperation queryDeviceOperation : listViewDeviceOperations.getItems()) {
            // Auto-selection runs as each query finishes, so the first qualifying device to
            // succeed wins, and only while nothing is selected yet.
            queryDeviceOperation.setOnSucceeded(event -> {
                if (listViewDeviceOperations.getSelectionModel().getSelectedItem() == null
                        && listViewDeviceOperations.getItems().contains(queryDeviceOperation)) { //otherwise it was cancelled
                    // && binds tighter than ||, so a device is selected either when it is a smart
                    // card whose ATR equals the key of the stored default certificate, or when
                    // preselectKeyStore is TRUE regardless of type.
                    if (UserData.getDefaultCertificate() != null
                            && (queryDeviceOperation.getValue() instanceof SmartCardKeyStoreMetadata)
                            && ((SmartCardKeyStoreMetadata) queryDeviceOperation.getValue()).getSmartCardATR().equals(UserData.getDefaultCertificate().getKey())
                            || Boolean.TRUE.equals(preselectKeyStore)) {
                        listViewDeviceOperations.getSelectionModel().select(queryDeviceOperation);
                        // Clearing the flag limits the preselection to one device; selecting it
                        // fires the selection listener from initialize, which loads its
                        // certificates.
                        preselectKeyStore = null;
                    }
                }
            });
            // Handlers are attached before start so a fast completion cannot be missed.
            queryDeviceOperation.start();
        }
        return null;
    }

    /**
     * Tries to reset PCSCTerminals, so that cardTerminals.list(CARD_PRESENT) succeeds.
     * <p>
     * Problematic, as is not based on public API, and would fail if internals
     * change.
     * 
     * @return True on success; false if it was unable to perform reset.
     */
    private boolean resetCardTerminals() 
    {
        try {
            // Everything below works through reflection on the JDK's internal PC/SC classes, so
            // any renamed member ends in the catch block and a false result.
            Class pcscTerminalsClass = Class.forName("sun.security.smartcardio.PCSCTerminals");

            Field contextIdField = pcscTerminalsClass.getDeclaredField("contextId");
            contextIdField.setAccessible(true);
            
            // contextId is static, so the Class object passed as the instance is ignored; a value
            // of 0 means no context was ever established, and there is nothing to replace.
            long contextId = contextIdField.getLong(pcscTerminalsClass);
            
            if (contextId == 0) {
                return false;
            }
            
            Class pcscClass = Class.forName("sun.security.smartcardio.PCSC");
            Method scardEstablishContextMethod = pcscClass.getDeclaredMethod("SCardEstablishContext", int.class);
            scardEstablishContextMethod.setAccessible(true);
            
            // Static field; the object argument is ignored.
            Field scardScopeUserField = pcscClass.getDeclaredField("SCARD_SCOPE_USER");
            scardScopeUserField.setAccessible(true);
            
            // Establishes a fresh PC/SC context with user scope and stores it in place of the old
            // one, so later terminal listings use the new context.
            long newContextId = (long) scardEstablishContextMethod.invoke(pcscClass, scardScopeUserField.getInt(pcscClass));
            contextIdField.setLong(pcscTerminalsClass, newContextId);
            
            Field terminalsField = pcscTerminalsClass.getDeclaredField("terminals");
            terminalsField.setAccessible(true);
            
            // The static map of terminal objects built for the previous context.
            Map terminals = (Map) terminalsField.get(pcscTerminalsClass);
            
            // Drop the terminals cached for the old context.
            terminals.clear();
            
            return true;
        } catch (Exception ex) {
            logger.error("Could not reset card terminals", ex);
            return false;
        }
    }
    
    @FXML
    private void doRefreshKeyStores(ActionEvent event) {
        // If the PC/SC service stopped, reset the card terminals and reload.
        String pcscErrorCode = loadKeyStores();

        // Only this one error code triggers a reset; an empty string, other codes and null leave
        // the list as loaded.
        if ("SCARD_E_SERVICE_STOPPED".equals(pcscErrorCode)) {
            // Drop the currently selected token and key entry.
            App.get().setTokenKeyEntry(null, null);          

            // The reload after a reset is tried once, and its return value is ignored, so a second
            // failure only shows up in the log and the empty device list.
            boolean success = resetCardTerminals();
            if (success) {
                loadKeyStores();
            }
        }
    }

    @FXML
    private void doSelectPKCS11Library(ActionEvent event) {
        // Open file chooser to select PKCS#11 driver
        var file = (new FileChooser()).showOpenDialog(App.get().getPrimaryStage());
        // A cancelled dialog returns null and nothing changes.
        if (file != null) {
            try {
                // test if file is a library
                if (!ExtPkcs11SignatureToken.isPkcs11Library(file.getAbsolutePath())) {
                    throw new IOException("File is not a PKCS11 library");
                }

                // Needs a selected device whose result is smart card metadata, since the chosen
                // library is attached to that card's ATR.
                var smartcardKeyStore = (SmartCardKeyStoreMetadata) listViewDeviceOperations.getSelectionModel().getSelectedItem().getValue();
                var smartCard = SmartCardList.getSmartCardByATR(smartcardKeyStore.getSmartCardATR());
                // An ATR not in SmartCardList gets a new entry named after the ATR itself in
                // English with an empty path list, so the library path can be attached below.
                if (smartCard == null) {
                    smartCard = new SmartCard();
                    smartCard.setAtr(smartcardKeyStore.getSmartCardATR());
                    smartCard.setCardNames(new SmartCard.CardNames());
                    smartCard.getCardNames().getName().add(new SmartCard.CardNames.Name());
                    smartCard.getCardNames().getName().get(0).setLanguage("en");
                    smartCard.getCardNames().getName().get(0).setValue(smartcardKeyStore.getSmartCardATR());
                    smartCard.setPKCS11LibraryPaths(new SmartCard.PKCS11LibraryPaths());
                    SmartCardList.getSmartCards().add(smartCard);
                }
                // Appends a path entry tagged with the current platform triplet; existing paths
                // for the card are kept, not replaced.
                smartCard.getPKCS11LibraryPaths().getPath().add(new SmartCard.PKCS11LibraryPaths.Path());
                smartCard.getPKCS11LibraryPaths().getPath().get(smartCard.getPKCS11LibraryPaths().getPath().size() - 1).setPlatformTriplet(OSUtils.PLATFORM_TRIPLET);
                smartCard.getPKCS11LibraryPaths().getPath().get(smartCard.getPKCS11LibraryPaths().getPath().size() - 1).setValue(file.getAbsolutePath());

                // Reload key stores
                loadKeyStores();
            } catch (IOException | PKCS11Exception ex) {
                // A file that is not a PKCS#11 library ends here with an error dialog, and the
                // card entry is left as it was.
                logger.error("Error opening PKCS11 library " + file, ex);
                CustomDialog.showErrorAlert(resources.getString("querykeystoreoperation.store_access_error"),
                        resources.getString("selectkey.invalid_driver_selected"));
            }
        }
    }

    @FXML
    private void goBack(ActionEvent event) {
        // Returns to the screen that was visible when this controller was initialized.
        App.get().getMainController().showScreen(previousScreenController);
    }

    @FXML
    private void doSelectDefaultCertificate(ActionEvent event) {
        // Only smart card devices can carry a default, because the stored key is the card ATR.
        if (listViewDeviceOperations.getSelectionModel().getSelectedItem().getValue() instanceof SmartCardKeyStoreMetadata) {
            var atr = ((SmartCardKeyStoreMetadata) listViewDeviceOperations.getSelectionModel().getSelectedItem().getValue()).getSmartCardATR();
            var subject = X509Utils.getSubjectDistinguishedName(listViewCertificateOperations.getSelectionModel().getSelectedItem().getKeyEntry().getCertificate().getCertificate());
            // Stores the pair as key ATR and value subject distinguished name; the auto-selection
            // code compares against getKey and getValue in that order.
            UserData.setDefaultCertificate(atr, subject);
            // The clear item shows the stored subject so the user can see which default is active.
            menuItemClearDefaultCertificate.setText(resources.getString("selectkey.clear_default_certificate") + " (" + UserData.getDefaultCertificate().getValue() + ")");
            menuItemClearDefaultCertificate.setDisable(false);
        }
    }

    @FXML
    private void doClearDefaultCertificate(ActionEvent event) {
        // A null pair means no default; the auto-selection checks test getDefaultCertificate for
        // null before using it.
        UserData.setDefaultCertificate(null, null);
        menuItemClearDefaultCertificate.setText(resources.getString("selectkey.clear_default_certificate"));
        menuItemClearDefaultCertificate.setDisable(true);
    }

    @FXML
    private void doConfirm(ActionEvent event) {
        // Reachable only with a selected certificate, because the confirm button's binding
        // disables it when nothing is selected.
        var keyEntry = listViewCertificateOperations.getSelectionModel().getSelectedItem().getKeyEntry();
        App.get().setTokenKeyEntry(token, keyEntry);
        // In the user certificate API mode the certificate is returned to the API caller;
        // otherwise the screen returns to the previous one.
        if (App.get().apiModeProperty().get() == UserCertificateServlet.class) {
            App.get().exitApiMode(Optional.of(keyEntry.getCertificate().getCertificate()));
        } else {
            App.get().getMainController().showScreen(previousScreenController);
        }
    }

    private void loadCertificates(KeyStoreMetadata keyStoreMetadata) {
        // Cancelling first keeps a late success from a previous device from filling the list after
        // it was cleared.
        if (queryKeyStoreOperation != null) {
            queryKeyStoreOperation.cancel(null);
        }
        // Clearing the certificate list triggers the removal listener in initialize, which cancels
        // every validation not yet in a final state.
        listViewCertificateOperations.getItems().clear();
        labelTokenMessage.setText(null);
        borderPaneTokenMessage.setCenter(null);
        borderPaneTokenMessage.setBottom(null);

        // Null or any other metadata type leaves the pane empty after the reset above.
        if (keyStoreMetadata instanceof SmartCardKeyStoreMetadata) {
            // A card with a known PKCS#11 library is queried; without one, a driver help box is
            // built instead.
            if (((SmartCardKeyStoreMetadata) keyStoreMetadata).getPkcs11LibraryPath() != null) {

                // Retrieve certificates on tokens
                queryKeyStoreOperation = new QueryKeyStoreOperation((SmartCardKeyStoreMetadata) keyStoreMetadata, new DialogPasswordInputCallback());
                // The spinner shows only while the query runs.
                progressToken.visibleProperty().bind(queryKeyStoreOperation.runningProperty());
                //when operation starts, the list disappears and the progress indicator appears
                //once operation succeeds, the progress indicator hides
                listViewCertificateOperations.visibleProperty().bind(Bindings.createBooleanBinding(()
                        -> (queryKeyStoreOperation.getState() == Worker.State.SUCCEEDED && !queryKeyStoreOperation.getValue().isEmpty()),
                        queryKeyStoreOperation.stateProperty()));

                // Only the first connection of the result map is used; further entries are
                // ignored.
                queryKeyStoreOperation.setOnSucceeded(event -> {
                    // Only one connection supported for now
                    if (queryKeyStoreOperation.getValue().values().isEmpty() == false && !queryKeyStoreOperation.getValue().values().stream().toList().get(0).isEmpty()) {
                        // Example: a map of one token to three key entries creates three
                        // validation operations, each shown in the list as it is added.
                        var opResult = queryKeyStoreOperation.getValue().entrySet().iterator().next();

                        // Smart card and certificates were obtained; now we need to query if the obtained certificates match a qualified, valid issuer
                        token = opResult.getKey();
                        for (var keyEntry : opResult.getValue()) {
                            // Results are recorded to the portal when a tenant is set in
                            // ClientContext, otherwise with the pro forma recorder.
                            var validateCertificateOperation = new ValidateCertificateOperation(keyEntry, ClientContext.getTenant() != null
                                    ? new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()) : new ProFormaOperationRecorder());
                            listViewCertificateOperations.getItems().add(validateCertificateOperation);

                            // Each certificate selects itself after validation if nothing is
                            // selected yet and it is still in the list.
                            validateCertificateOperation.setOnSucceeded((WorkerStateEvent e) -> {
                                X509Certificate certificate = validateCertificateOperation.getKeyEntry().getCertificate().getCertificate();
                                //after successful validation, select the corresponding certificate in the list
                                if (listViewCertificateOperations.getSelectionModel().getSelectedItem() == null
                                        && listViewCertificateOperations.getItems().contains(validateCertificateOperation)
                                ) { //otherwise it was cancelled
                                    // Selects when the subject matches the stored default's value,
                                    // or when preselection was requested and the certificate is
                                    // qualified; && binds before ||, so the two tests are
                                    // alternatives.
                                    if (UserData.getDefaultCertificate() != null && X509Utils.getSubjectDistinguishedName(certificate).equals(UserData.getDefaultCertificate().getValue())
                                            || Boolean.TRUE.equals(preselectCertificate) && X509Utils.isQualified(certificate)) {
                                        listViewCertificateOperations.getSelectionModel().select(validateCertificateOperation);
                                        // Clearing the flag means only the first qualified
                                        // certificate to finish is preselected.
                                        preselectCertificate = null;
                                        if (buttonConfirm.isVisible() && !buttonConfirm.isDisabled()) { //do not disturb users unless it is possible to confirm
                                            buttonConfirm.requestFocus();
                                        }
                                    }
                                }
                            });
                            validateCertificateOperation.start();
                        }
                    } else {
                        // A map with no entries, or whose first list is empty, shows the empty
                        // store message instead of a list.
                        labelTokenMessage.setText(resources.getString("selectkey.store_is_empty"));
                    }
                });
                // The failure message becomes the token message text, which by the bindings in
                // initialize also makes the message pane visible.
                queryKeyStoreOperation.setOnFailed(event -> labelTokenMessage.setText(queryKeyStoreOperation.getException().getMessage()));

                queryKeyStoreOperation.start();
            } else {
                // Driver help box: a visit-page button and a browse button below, card details in
                // the centre.
                HBox hBoxButtons = new HBox();
                hBoxButtons.setSpacing(20); //20px margin
                borderPaneTokenMessage.setBottom(hBoxButtons);

                Button buttonVisitPage = new Button(resources.getString("selectkey.no_driver.visit_page"));
                //keep the button disabled while it has no action assigned
                buttonVisitPage.disableProperty().bind(buttonVisitPage.onActionProperty().isNull());
                hBoxButtons.getChildren().add(buttonVisitPage);

                // Browse hands off to doSelectPKCS11Library, which reloads all devices after a
                // valid library is chosen.
                Button buttonBrowse = new Button(resources.getString("selectkey.no_driver.browse"));
                buttonBrowse.setOnAction(this::doSelectPKCS11Library);
                hBoxButtons.getChildren().add(buttonBrowse);

                // Each path below sets the token message text, which the bindings in initialize
                // need to make this box visible.
                var smartCard = SmartCardList.getSmartCardByATR(((SmartCardKeyStoreMetadata) keyStoreMetadata).getSmartCardATR());
                if (smartCard == null) {
                    labelTokenMessage.setText(resources.getString("selectkey.no_driver.unknown_card.warning"));
                } else {
                    VBox mainVBox = new VBox();
                    mainVBox.setPadding(new Insets(40.0, 0.0, 40.0, 0.0)); //top 40px, bottom 40px
                    mainVBox.setSpacing(10);
                    borderPaneTokenMessage.setCenter(mainVBox);

                    // Card name
                    VBox childVBox = new VBox();

                    // Card name title
                    Label label = new Label(resources.getString("selectkey.no_driver.known_card.name"));
                    label.setFont(Font.font(null, FontWeight.BOLD, 14.0));
                    childVBox.getChildren().add(label);
                    // Card name
                    label = new Label(SmartCardList.getSmartCardName(smartCard));
                    label.setFont(Font.font(null, FontWeight.NORMAL, 14.0));
                    childVBox.getChildren().add(label);

                    mainVBox.getChildren().add(childVBox);

                    // Card issuer
                    // Card issuer name (if present)
                    var issuerName = SmartCardList.getSmartCardIssuerName(smartCard);
                    // The issuer block appears only when SmartCardList has an issuer name for the
                    // card.
                    if (issuerName != null) {
                        childVBox = new VBox();

                        // Issuer title
                        label = new Label(resources.getString("selectkey.no_driver.known_card.iusser"));
                        label.setFont(Font.font(null, FontWeight.BOLD, 14.0));
                        childVBox.getChildren().add(label);
                        // Issuer
                        label = new Label(issuerName);
                        label.setFont(Font.font(null, FontWeight.NORMAL, 14.0));
                        label.setWrapText(true);
                        childVBox.getChildren().add(label);

                        mainVBox.getChildren().add(childVBox);
                    }

                    // Card driver page
                    var driverPage = SmartCardList.getSmartCardDriverPage(smartCard);
                    // Without a driver page, the visit button keeps no action and stays disabled.
                    if (driverPage == null) {
                        labelTokenMessage.setText(resources.getString("selectkey.no_driver.known_card.warning2"));
                    } else {
                        childVBox = new VBox();

                        // Driver title
                        label = new Label(resources.getString("selectkey.no_driver.known_card.driver"));
                        label.setFont(Font.font(null, FontWeight.BOLD, 14.0));
                        childVBox.getChildren().add(label);
                        // Driver name
                        label = new Label(driverPage.getTitle());
                        label.setFont(Font.font(null, FontWeight.NORMAL, 14.0));
                        label.setWrapText(true);
                        childVBox.getChildren().add(label);

                        mainVBox.getChildren().add(childVBox);

                        // A page entry with an empty address shows its title but is treated like a
                        // missing page.
                        if (driverPage.getValue().isEmpty()) {
                            labelTokenMessage.setText(resources.getString("selectkey.no_driver.known_card.warning2"));
                        } else {
                            labelTokenMessage.setText(resources.getString("selectkey.no_driver.known_card.warning1"));
                            // Assigning the action also enables the button through the binding
                            // that tracks onAction being null.
                            buttonVisitPage.setOnAction(event -> App.get().getHostServices().showDocument(driverPage.getValue()));
                        }
                    }
                }
            }
        } else if (keyStoreMetadata instanceof SecusignKeyStoreMetadata) {
            // Retrieve certificates on tokens
            queryKeyStoreOperation = new QueryKeyStoreOperation((SecusignKeyStoreMetadata) keyStoreMetadata, new DialogPasswordInputCallback());
            progressToken.visibleProperty().bind(queryKeyStoreOperation.runningProperty());
            //when operation starts, the list disappears and the progress indicator appears
            //once operation succeeds, the progress indicator hides
            listViewCertificateOperations.visibleProperty().bind(Bindings.createBooleanBinding(()
                    -> (queryKeyStoreOperation.getState() == Worker.State.SUCCEEDED && !queryKeyStoreOperation.getValue().isEmpty()),
                    queryKeyStoreOperation.stateProperty()));

            // Remote signing store, queried the same way as a card with a known library.
            queryKeyStoreOperation.setOnSucceeded(event -> {
                // Only one connection supported for now
                if (queryKeyStoreOperation.getValue().values().isEmpty() == false && !queryKeyStoreOperation.getValue().values().stream().toList().get(0).isEmpty()) {
                    var opResult = queryKeyStoreOperation.getValue().entrySet().iterator().next();

                    // Smart card and certificates were obtained; now we need to query if the obtained certificates match a qualified, valid issuer
                    token = opResult.getKey();
                    // No success handler is attached to these validations, so certificates from
                    // this store are never selected automatically.
                    for (var keyEntry : opResult.getValue()) {
                        var validateCertificateOperation = new ValidateCertificateOperation(keyEntry, ClientContext.getTenant() != null
                                ? new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()) : new ProFormaOperationRecorder());
                        listViewCertificateOperations.getItems().add(validateCertificateOperation);
                        validateCertificateOperation.start();
                    }
                } else {
                    labelTokenMessage.setText(resources.getString("selectkey.store_is_empty"));
                }
            });
            queryKeyStoreOperation.setOnFailed(event -> labelTokenMessage.setText(queryKeyStoreOperation.getException().getMessage()));

            queryKeyStoreOperation.start();
        }
    }

    public void initialize() {
        // Must run before this screen is shown, or it would record itself as the previous screen.
        previousScreenController = App.get().getMainController().getVisibleScreenController();

        //binding "key stores not found" label
        labelKeyStoreMessage.setText(App.get().getResourceBundle().getString("selectkey.no_stores_found"));
        // The no-stores label shows only while the device list is empty; binding managed to
        // visible removes it from layout when hidden.
        labelKeyStoreMessage.visibleProperty().bind(Bindings.size(listViewDeviceOperations.getItems()).isEqualTo(0));
        labelKeyStoreMessage.managedProperty().bind(labelKeyStoreMessage.visibleProperty());

        // An empty or null message hides the label, and the grid and border panes follow it, so
        // the driver help box is visible only alongside a message.
        labelTokenMessage.visibleProperty().bind(labelTokenMessage.textProperty().isNotEmpty());
        gridPaneTokenMessage.visibleProperty().bind(labelTokenMessage.visibleProperty());
        borderPaneTokenMessage.visibleProperty().bind(gridPaneTokenMessage.visibleProperty());

        // Setting a default needs the same conditions as confirming a certificate.
        menuItemSelectDefaultCertificate.disableProperty().bind(buttonConfirm.disableProperty());
        // With no stored default the clear item is disabled and shows its plain label.
        menuItemClearDefaultCertificate.setDisable(UserData.getDefaultCertificate() == null);
        if (UserData.getDefaultCertificate() != null) {
            menuItemClearDefaultCertificate.setText(resources.getString("selectkey.clear_default_certificate") + " (" + UserData.getDefaultCertificate().getValue() + ")");
        }

        buttonBack.setVisible(showButtonBack);
        buttonBack.setManaged(showButtonBack);

        buttonConfirm.setVisible(showButtonConfirm);
        buttonConfirm.setManaged(showButtonConfirm);

        // Cells are bound to the list width minus 20, and the max width to the pref width, so each
        // cell follows the list's width.
        listViewCertificateOperations.setCellFactory(listView -> new ValidateCertificateOpController() {
            {
                prefWidthProperty().bind(listViewCertificateOperations.widthProperty().subtract(20));
                setMaxWidth(Control.USE_PREF_SIZE);
            }
        });

        // A counter bumped on every state or message change of any listed validation; the binding
        // below depends on it so that changes to the selected operation's state are seen.
        IntegerProperty noStateTransitions = new SimpleIntegerProperty(0);
        buttonConfirm.disableProperty().bind(Bindings.createBooleanBinding(()
                -> {
            final var operation = listViewCertificateOperations.getSelectionModel().getSelectedItem();
            // Disabled while nothing is selected or validation is unfinished; after success it is
            // enabled if the result is TRUE or invalid certificates are allowed; after failure or
            // cancellation only if invalid certificates are allowed.
            return (operation == null || !operation.isInFinalState()) ? true
                    : operation.getState() == Worker.State.SUCCEEDED ? !App.get().isAllowInvalidCertificate() && !Boolean.TRUE.equals(operation.getValue())
                            : !App.get().isAllowInvalidCertificate();
        },
                listViewCertificateOperations.getSelectionModel().selectedItemProperty(),
                noStateTransitions));
        // The same counter also redraws the cells, so each row shows its operation's latest state
        // and message.
        noStateTransitions.addListener(observable
                -> listViewCertificateOperations.refresh()
        );

        InvalidationListener ilStateTransition
                = observable -> noStateTransitions.set(noStateTransitions.intValue() + 1);

        // Listeners are attached when operations are added and detached when removed, so cleared
        // operations no longer bump the counter.
        listViewCertificateOperations.getItems().addListener((ListChangeListener<ValidateCertificateOperation>) report -> {
            while (report.next()) {
                if (report.wasAdded()) {
                    for (final Operation operation : report.getAddedSubList()) {
                        operation.stateProperty().addListener(ilStateTransition);
                        operation.messageProperty().addListener(ilStateTransition);
                    }
                } else if (report.wasRemoved()) {
                    for (final Operation operation : report.getRemoved()) {
                        operation.stateProperty().removeListener(ilStateTransition);
                        operation.messageProperty().removeListener(ilStateTransition);
                        // Removed operations still running are cancelled with the
                        // removed-from-list message.
                        if (!operation.isInFinalState()) {
                            operation.cancel(App.get().getResourceBundle().getString("operation.cancelled.removed_from_list"));
                        }
                    }
                }
            }
        });

        listViewDeviceOperations.setCellFactory(listView -> new QueryDeviceOpController() {
            {
                prefWidthProperty().bind(listViewDeviceOperations.widthProperty().subtract(20));
                setMaxWidth(Control.USE_PREF_SIZE);
            }
        });

        // Waits for a device selected before its query finished, loading its certificates once it
        // succeeds.
        InvalidationListener opStateIL = observable -> {
            if (listViewDeviceOperations.getSelectionModel().getSelectedItem().getState() == Worker.State.SUCCEEDED) {
                loadCertificates(listViewDeviceOperations.getSelectionModel().getSelectedItem().getValue());
            }
        };
        // Each selection change resets the token, reloads certificates, and moves the state
        // listener from the old item to the new one.
        listViewDeviceOperations.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            token = null;
            // A selected device still querying loads nothing here; the state listener loads it
            // later on success.
            loadCertificates(newValue != null && newValue.getState() == Worker.State.SUCCEEDED ? newValue.getValue() : null);
            if (oldValue != null) {
                oldValue.stateProperty().removeListener(opStateIL);
            }
            if (newValue != null) {
                newValue.stateProperty().addListener(opStateIL);
            }
        });
        // Started last, once every binding and listener is in place, so the first results are
        // handled.
        loadKeyStores();
    }
}
