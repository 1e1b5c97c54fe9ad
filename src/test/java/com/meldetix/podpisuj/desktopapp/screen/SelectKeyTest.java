/*
 * Opens the select-key screen on the running application and drives it as a user would. Each test
 * waits for the device queries in listViewDeviceOperations, selects a device, and answers the PIN
 * dialog by polling every open window. It then waits until each certificate check in
 * listViewCertificateOperations has reached a final state. The tests cover the card's key being
 * confirmed as the program's key, the messages for a wrong PIN and for Cancel, the remembered
 * default certificate, the remote signing device with a revoked key and its portal records, and a
 * card that has no driver until one is added to the card list. Global state is restored in finally
 * blocks: the token key entry, the default certificate, the preferences, the card list and the
 * started processes. The AfterEach method then returns to the main screen.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.AppFixture.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.PkiFixture;
import com.meldetix.podpisuj.desktopapp.SmartCardList;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCard;
import com.meldetix.podpisuj.desktopapp.crypto.ExtPkcs11SignatureToken;
import com.meldetix.podpisuj.desktopapp.operation.QueryDeviceOperation;
import com.meldetix.podpisuj.desktopapp.operation.SmartCardKeyStoreMetadata;
import com.meldetix.podpisuj.desktopapp.operation.ValidateCertificateOperation;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.secusign.SecusignStandIn;

/**
 * The select-key screen as the program shows it before signing, on the smart card stand-in (set
 * up by stubs/smartcard before the tests) and an in-process SecuSign stand-in.
 */
class SelectKeyTest {

    /**
     * The reader name, ATR and driver path are the values the screen is expected to report for the
     * test card.
     */
    private static final String READER = "Test Card Reader 00 00";
    private static final String ATR = "3B88800154455354434152440B";
    private static final String DRIVER = "/usr/local/lib/test-smartcard/libp11shim.so";

    @SuppressWarnings("unchecked")
    private static <T> T node(String id) throws Exception {
        // Scene.lookup returns the first match anywhere in the scene. The cast to the caller's
        // type is unchecked, so a wrong id fails only where the result is used.
        return fx(() -> (T) App.get().getPrimaryStage().getScene().lookup("#" + id));
    }

    private static SelectKeyController open() throws Exception {
        return fx(() -> {
            // A new controller is made on every call, so each open starts with its own device list
            // and queries.
            SelectKeyController controller = new SelectKeyController();
            App.get().getMainController().showScreen(controller);
            return controller;
        });
    }

    private static String text(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    /** Waits until the device query of the named device has succeeded. */
    private static QueryDeviceOperation device(String name) throws Exception {
        ListView<QueryDeviceOperation> devices = node("listViewDeviceOperations");
        // The wait ends only once the named device's query has SUCCEEDED; the first item with that
        // name is then returned.
        waitFx(() -> devices.getItems().stream().anyMatch(op -> op.getDeviceName().equals(name) && op.getState() == Worker.State.SUCCEEDED));
        return fx(() -> devices.getItems().stream().filter(op -> op.getDeviceName().equals(name)).findFirst().get());
    }

    /** Enters the PIN into the open PIN dialog (null presses Cancel); false while none is open. */
    private static boolean answerPin(String pin) {
        // The pattern-matching instanceof checks skip any window without a dialog pane that holds
        // a password field. A null PIN clears the field and presses Cancel instead of OK.
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null && window.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane
                    && pane.lookup(".password-field") instanceof PasswordField field) {
                field.setText(pin != null ? pin : "");
                ((Button) pane.lookupButton(pin != null ? ButtonType.OK : ButtonType.CANCEL)).fire();
                return true;
            }
        }
        return false;
    }

    /** Selects the device, answers the PIN dialog if it opens, and waits for n finished certificate checks. */
    private static List<ValidateCertificateOperation> openDevice(QueryDeviceOperation device, int n) throws Exception {
        ListView<QueryDeviceOperation> devices = node("listViewDeviceOperations");
        ListView<ValidateCertificateOperation> certificates = node("listViewCertificateOperations");
        fx(() -> { devices.getSelectionModel().select(device); return null; });
        // The first wait answers a PIN dialog as soon as one appears, or ends once n checks are
        // final. If it ended by answering, the second wait still has to see all n checks finish.
        waitFx(() -> answerPin("1234") || certificates.getItems().size() == n && certificates.getItems().stream().allMatch(op -> op.isInFinalState()));
        waitFx(() -> certificates.getItems().size() == n && certificates.getItems().stream().allMatch(op -> op.isInFinalState()));
        return fx(() -> new ArrayList<>(certificates.getItems()));
    }

    private static void select(ValidateCertificateOperation operation) throws Exception {
        ListView<ValidateCertificateOperation> certificates = node("listViewCertificateOperations");
        // Clearing first forces a change even when the same item is already selected, which makes
        // the screen re-evaluate Confirm; the revoked-key test depends on this when it reselects.
        fx(() -> { certificates.getSelectionModel().clearSelection(); certificates.getSelectionModel().select(operation); return null; });
    }

    @AfterEach
    void backToMainScreen() throws Exception {
        fx(() -> { App.get().getMainController().showScreen(App.get().getMainController()); return null; });
    }

    @Test
    void cardKeyOpensWithPinIsCheckedAndConfirmedAsTheProgramsKey() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        // This call comes before the card is opened, both here and in each pass of the PIN test,
        // and both places expect the PIN dialog to appear.
        ExtPkcs11SignatureToken.finalizePkcs11Modules();
        // Confirming must bring back the screen that was visible before the key screen opened.
        Object previous = fx(() -> App.get().getMainController().getVisibleScreenController());
        open();

        QueryDeviceOperation card = device(READER);
        assertEquals(ATR, ((SmartCardKeyStoreMetadata) fx(card::getValue)).getSmartCardATR());
        assertEquals(DRIVER, ((SmartCardKeyStoreMetadata) fx(card::getValue)).getPkcs11LibraryPath());
        ListView<QueryDeviceOperation> devices = node("listViewDeviceOperations");
        fx(() -> { devices.getSelectionModel().select(card); return null; });
        // After the PIN is answered, openDevice selects the card again and waits for its single
        // certificate check.
        waitFx(() -> answerPin("1234"));
        ValidateCertificateOperation check = openDevice(card, 1).get(0);
        assertEquals(Boolean.TRUE, fx(check::getValue));
        assertEquals(text("validatecertificateoperation.status.ok"), fx(check::getMessage));

        select(check);
        Button confirm = node("buttonConfirm");
        assertFalse(fx(confirm::isDisabled));
        fx(() -> { confirm.fire(); return null; });
        try {
            // The confirmed key entry must be the very object held by the check. The finally block
            // clears the entry so that later tests start without a key.
            assertSame(check.getKeyEntry(), App.get().getTokenKeyEntry().getValue());
            assertSame(previous, fx(() -> App.get().getMainController().getVisibleScreenController()));
        } finally {
            fx(() -> { App.get().setTokenKeyEntry(null, null); return null; });
        }
    }

    @Test
    void wrongPinAndCancelShowTheirMessages() throws Exception {
        AppFixture.start();
        // The loop runs two passes, a wrong PIN and then null for Cancel, each expecting its own
        // message under labelTokenMessage.
        for (String pin : new String[]{"9999", null}) {
            ExtPkcs11SignatureToken.finalizePkcs11Modules();
            open();
            QueryDeviceOperation card = device(READER);
            ListView<QueryDeviceOperation> devices = node("listViewDeviceOperations");
            Labeled message = node("labelTokenMessage");
            fx(() -> { devices.getSelectionModel().select(card); return null; });
            waitFx(() -> answerPin(pin));
            String expected = text(pin != null ? "token.pin_incorrect" : "operation.cancelled.by_the_user");
            waitFx(() -> expected.equals(message.getText()));
        }
    }

    @Test
    void defaultCertificateIsRememberedAndPreselected() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        SelectKeyController first = open();
        ValidateCertificateOperation check = openDevice(device(READER), 1).get(0);
        String subject = X509Utils.getSubjectDistinguishedName(check.getKeyEntry().getCertificate().getCertificate());
        select(check);
        // The default is stored as a pair of the card's ATR and the certificate's subject DN,
        // which is what the assertions read back.
        fx(() -> { first.menuItemSelectDefaultCertificate.fire(); return null; });
        try {
            assertEquals(ATR, UserData.getDefaultCertificate().getKey());
            assertEquals(subject, UserData.getDefaultCertificate().getValue());

            open();
            ListView<QueryDeviceOperation> devices = node("listViewDeviceOperations");
            ListView<ValidateCertificateOperation> certificates = node("listViewCertificateOperations");
            // On the second open, the screen selects the remembered device and certificate by
            // itself; it may ask for the PIN first.
            waitFx(() -> answerPin("1234") || certificates.getSelectionModel().getSelectedItem() != null);
            waitFx(() -> certificates.getSelectionModel().getSelectedItem() != null);
            assertEquals(READER, fx(() -> devices.getSelectionModel().getSelectedItem().getDeviceName()));
            assertEquals(subject, X509Utils.getSubjectDistinguishedName(fx(() -> certificates.getSelectionModel().getSelectedItem()).getKeyEntry().getCertificate().getCertificate()));
        } finally {
            UserData.setDefaultCertificate(null, null);
        }
    }

    private static JsonNode records(long tenantId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppFixture.portal.getPort() + "/api/v1/tenants/" + tenantId + "/operations"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@example.test:anna-heslo".getBytes(StandardCharsets.UTF_8))).build();
        return new ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static void allowInvalidCertificate(boolean allow) throws Exception {
        // allowInvalidCertificate is a private field, so it is set by reflection on the App
        // instance.
        Field field = App.class.getDeclaredField("allowInvalidCertificate");
        field.setAccessible(true);
        field.setBoolean(App.get(), allow);
    }

    @Test
    void hsmKeysAreCheckedRecordedAtThePortalAndTheRevokedOneIsRefused() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        // The remote signing service for the test PKI listens on local port 18083 and has two
        // keys, signer and revoked, with the given credentials and PIN.
        SecusignStandIn hsm = SecusignStandIn.start(PkiFixture.PKI, 18083, "tester", "secret", "1234", List.of("signer", "revoked"));
        // These preferences point the program at that service. They are removed in the finally
        // block so other tests do not see the device.
        Preferences esig = Preferences.userRoot().node("examplecorp/signer/esig");
        esig.put("remotesigningurl", "http://127.0.0.1:18083/");
        esig.put("remotesigningusername", "tester");
        esig.put("remotesigningpassword", "secret");
        ClientContext.loginWithPassword("anna@example.test", "anna-heslo", false);
        try {
            long tenantId = ClientContext.getTenant().getId();
            // The existing records are counted first, so that only the ones added by this test are
            // compared.
            int recorded = records(tenantId).size();
            open();
            List<ValidateCertificateOperation> checks = openDevice(device("SecuSign HSM"), 2);
            assertEquals(Boolean.TRUE, fx(checks.get(0)::getValue));
            assertEquals(Boolean.FALSE, fx(checks.get(1)::getValue));
            assertEquals(text("validatecertificateoperation.status.not_ok.revoked"), fx(checks.get(1)::getMessage));

            Button confirm = node("buttonConfirm");
            select(checks.get(1));
            // Confirm is disabled for the revoked certificate. Once the flag allows invalid
            // certificates, reselecting the same item re-evaluates the button and enables it.
            assertTrue(fx(confirm::isDisabled));
            allowInvalidCertificate(true);
            try {
                select(checks.get(1));
                assertFalse(fx(confirm::isDisabled));
            } finally {
                allowInvalidCertificate(false);
            }

            // The test waits up to ten seconds for exactly two new records. Exceptions are
            // rethrown unchecked because the condition cannot throw checked ones.
            AppFixture.waitFor(() -> {
                try {
                    return records(tenantId).size() == recorded + 2;
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }, 10_000);
            JsonNode records = records(tenantId);
            Set<String> results = new HashSet<>();
            for (int i = recorded; i < records.size(); i++) {
                assertEquals("ValidateCertificateOperation", records.get(i).path("title").asText());
                // Each record is reduced to commonName=valid. The pairs are collected in a set, so
                // the order in which the portal returns records does not matter.
                results.add(records.get(i).at("/input/cryptoMaterial/certificate/subject/commonName").asText() + "=" + records.get(i).at("/output/summary/valid").asText());
            }
            assertEquals(Set.of("Tester Signer=true", "Revoked Signer=false"), results);
        } finally {
            ClientContext.logout();
            esig.remove("remotesigningurl");
            esig.remove("remotesigningusername");
            esig.remove("remotesigningpassword");
            hsm.stop();
        }
    }

    @Test
    void browsedDriverServesACardTheListLacks() throws Exception {
        AppFixture.start();
        String reader = "Test Card Reader 00 01";
        // A second virtual card is started in its own process with ATR 3B00, which the card list
        // does not contain.
        Process unknownCard = new ProcessBuilder("/usr/bin/python3", "stubs/smartcard/vcard.py", "3B00", "localhost", "35964").start();
        SmartCard added = new SmartCard();
        try {
            // The test waits up to twenty seconds for the new reader to show a card. Listing
            // errors count as not yet present, because the reader may not be registered at first.
            AppFixture.waitFor(() -> {
                try {
                    return TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT).stream().anyMatch(terminal -> terminal.getName().equals(reader));
                } catch (Exception ex) {
                    return false;
                }
            }, 20_000);
            open();
            QueryDeviceOperation unknown = device(reader);
            // With no list entry for this ATR, the driver path is null and selecting the card
            // shows the unknown-card warning.
            assertNull(((SmartCardKeyStoreMetadata) fx(unknown::getValue)).getPkcs11LibraryPath());
            ListView<QueryDeviceOperation> devices = node("listViewDeviceOperations");
            fx(() -> { devices.getSelectionModel().select(unknown); return null; });
            assertEquals(text("selectkey.no_driver.unknown_card.warning"), fx(() -> ((Labeled) node("labelTokenMessage")).getText()));

            // What "Browse" adds for the chosen file (the native file chooser cannot be driven here)
            added.setAtr("3B00");
            added.setCardNames(new SmartCard.CardNames());
            SmartCard.CardNames.Name name = new SmartCard.CardNames.Name();
            name.setLanguage("en");
            name.setValue("3B00");
            added.getCardNames().getName().add(name);
            added.setPKCS11LibraryPaths(new SmartCard.PKCS11LibraryPaths());
            SmartCard.PKCS11LibraryPaths.Path path = new SmartCard.PKCS11LibraryPaths.Path();
            // The path is tagged with the running platform's triplet, so the entry applies on this
            // machine.
            path.setPlatformTriplet(OSUtils.PLATFORM_TRIPLET);
            path.setValue(DRIVER);
            added.getPKCS11LibraryPaths().getPath().add(path);
            // The entry goes into the in-memory card list. The finally block removes it and stops
            // the card process, waiting for it to exit.
            SmartCardList.getSmartCards().add(added);

            // A fresh screen queries the devices again and now finds the driver through the added
            // entry.
            open();
            assertEquals(DRIVER, ((SmartCardKeyStoreMetadata) fx(device(reader)::getValue)).getPkcs11LibraryPath());
        } finally {
            SmartCardList.getSmartCards().remove(added);
            unknownCard.destroy();
            unknownCard.waitFor();
        }
    }
}
