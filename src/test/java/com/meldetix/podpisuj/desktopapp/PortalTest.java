/*
 * Drives the portal features through the live JavaFX scene: login and logout from the login
 * screen, remember-me login on a restart, the tenant menu with a blocked tenant, main-screen tiles
 * per tenant, one-time-password pages, the update check and the EZZK evidence number. All scene
 * work goes through AppFixture.fx, which runs a callable on the FX thread and wraps a failure in
 * ExecutionException. Asynchronous UI is awaited with AppFixture.waitFor, with a limit of 10,000
 * ms. The static helpers are shared with PortalRulesTest and QualifiedConversionTest, and each
 * test logs out in a finally block so ClientContext starts empty.
 */
package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.operation.CheckForUpdateOperation;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;
import com.meldetix.podpisuj.desktopapp.screen.LoginController;
import com.meldetix.podpisuj.desktopapp.screen.MainController;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The portal jobs against the portal stand-in: login screen, remember-me, tenant menu, main
 * screen tiles, portal links, update check and the EZZK evidence number.
 */
class PortalTest {

    /**
     * ANNA logs in with "anna-heslo" and lands on tenant 101.
     */
    static final String ANNA = "anna@example.test";

    /**
     * Scene-wide lookup returns the first match, even on a hidden screen; QualifiedConversionTest
     * uses its own lookup that skips hidden screens.
     */
    static Node node(String id) throws Exception {
        return fx(() -> App.get().getPrimaryStage().getScene().lookup("#" + id));
    }

    /**
     * Logs in through the login screen opened from the main screen, as the user does; returns the
     * login screen's error text.
     */
    static String login(String email, String password, boolean rememberMe) throws Exception {
        // Everything runs in one FX call, so switching screens, filling the fields, firing the
        // button and reading the error label happen in order, and the label is read right after
        // fire().
        return fx(() -> {
            MainController main = App.get().getMainController();
            // The main screen is shown first so that the login screen is opened on top of it, as
            // the user does.
            main.showScreen(main);
            main.showScreen(new LoginController());
            ((TextField) node("username")).setText(email);
            ((TextField) node("password")).setText(password);
            ((CheckBox) node("checkBoxRememberMe")).setSelected(rememberMe);
            ((Button) node("buttonLogin")).fire();
            // A null label text becomes "", so a successful login compares equal to "".
            return Objects.toString(((Label) node("labelError")).getText(), "");
        });
    }

    /**
     * Searches the logged-in user's tenants, so a user must be logged in. An unknown id fails the
     * test with an AssertionError that names the id.
     */
    static Tenant tenant(long id) {
        for (Tenant tenant : ClientContext.getUser().getTenants()) {
            if (tenant.getId() == id) {
                return tenant;
            }
        }
        throw new AssertionError("No tenant " + id);
    }

    static void selectTenant(long id) throws Exception {
        // setTenant is always called on the FX thread here, as all tests do.
        fx(() -> { ClientContext.setTenant(tenant(id)); return null; });
    }

    /**
     * Alerts open in their own windows, so every showing window is searched for a .dialog-pane;
     * windows without one are dropped.
     */
    static List<DialogPane> dialogs() throws Exception {
        return fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot().lookup(".dialog-pane"))
                .filter(node -> node != null).map(node -> (DialogPane) node).toList());
    }

    /**
     * Waits for an open dialog whose header starts with the given text.
     */
    static DialogPane dialog(String header) throws Exception {
        // The AtomicReference carries the match out of the polling lambda.
        AtomicReference<DialogPane> pane = new AtomicReference<>();
        AppFixture.waitFor(() -> {
            try {
                // A prefix match lets callers pass a header whose end varies; dialogs with a null
                // header are skipped. The checked exception from dialogs() is rethrown unchecked.
                pane.set(dialogs().stream().filter(d -> d.getHeaderText() != null && d.getHeaderText().startsWith(header)).findFirst().orElse(null));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return pane.get() != null;
        }, 10_000);
        return pane.get();
    }

    static void press(DialogPane pane, ButtonBar.ButtonData data) throws Exception {
        fx(() -> {
            // orElseThrow fails with NoSuchElementException if the pane has no button with the
            // requested ButtonData.
            ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
        // Waits until the pane is detached, its window is gone or the window is hidden, so the
        // next step no longer sees this dialog.
        AppFixture.waitFor(() -> pane.getScene() == null || pane.getScene().getWindow() == null || !pane.getScene().getWindow().isShowing(), 10_000);
    }

    static MenuItem userMenuItem(String id) throws Exception {
        // Items are matched by their id in the user menu button, not by their localized text.
        return fx(() -> ((MenuButton) node("menuButtonUser")).getItems().stream().filter(i -> id.equals(i.getId())).findFirst().orElseThrow());
    }

    @Test
    void loginScreenLogsInAndMenuLogsOut() throws Exception {
        AppFixture.start();
        try {
            // The login screen is opened directly, without a login, only to reach the
            // forgot-password link.
            Hyperlink forgotPassword = fx(() -> { App.get().getMainController().showScreen(new LoginController()); return (Hyperlink) node("linkForgotPassword"); });
            // the link's own handler resets the visited flag that fire() sets
            fx(() -> { forgotPassword.fire(); return null; });
            assertFalse(fx(forgotPassword::isVisited));

            // An empty error text means the login succeeded.
            assertEquals("", login(ANNA, "anna-heslo", false));
            assertEquals(ANNA, ClientContext.getUser().getEmail());
            // A successful login also remembers its email as the last user.
            assertEquals(ANNA, UserData.getLastUser());
            assertEquals(101L, ClientContext.getTenant().getId());
            assertTrue(fx(() -> App.get().getMainController().getVisibleScreenController() instanceof MainController));
            // The user menu shows the user's name followed by the current tenant's name in
            // parentheses.
            assertEquals("Anna Nováková (Obec Príklad)", fx(() -> ((MenuButton) node("menuButtonUser")).getText()));
            assertFalse(fx(() -> node("buttonShowLogin").isVisible()));

            // The last item of the user menu logs out.
            fx(() -> {
                List<MenuItem> items = ((MenuButton) node("menuButtonUser")).getItems();
                items.get(items.size() - 1).fire();
                return null;
            });
            assertNull(ClientContext.getUser());
            assertNull(ClientContext.getTenant());
            assertTrue(fx(() -> node("buttonShowLogin").isVisible()));
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void rememberMeLogsInByItselfOnNextStart() throws Exception {
        AppFixture.start();
        try {
            // With remember-me checked, the login stores both the user and a secret in UserData.
            assertEquals("", login(ANNA, "anna-heslo", true));
            String user = UserData.getRememberMeUser();
            String secret = UserData.getRememberMeSecret();
            assertEquals(ANNA, user);
            assertNotNull(secret);

            // next start: nobody logged in, the stored token in the preferences
            ClientContext.logout();
            // Logout clears the stored secret, so the test puts both values back, as a restarted
            // app would find them.
            assertNull(UserData.getRememberMeSecret());
            UserData.setRememberMeUser(user);
            UserData.setRememberMeSecret(secret);
            // isFirstInstance is a static field (set with a null target). Setting it to true and
            // reloading the language rebuilds the main screen, which then logs in by itself with
            // the stored token.
            Field firstInstance = MainController.class.getDeclaredField("isFirstInstance");
            firstInstance.setAccessible(true);
            firstInstance.set(null, true);
            fx(() -> { App.get().setLanguage("sk"); return null; });

            assertEquals(ANNA, ClientContext.getUser().getEmail());
            assertEquals("Anna Nováková (Obec Príklad)", fx(() -> ((MenuButton) node("menuButtonUser")).getText()));
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void tenantMenuListsTenantsSwitchesAndRefusesBlockedTenant() throws Exception {
        AppFixture.start();
        // the main screen that a language reload replaces stops listening
        fx(() -> { App.get().setLanguage("sk"); return null; });
        try {
            login(ANNA, "anna-heslo", false);
            // The tenant menu is found by its id in the user menu.
            Menu menu = (Menu) userMenuItem("menuSelectTenant");
            assertTrue(fx(menu::isVisible));
            // The items are copied, so firing them cannot change the list the test iterates over.
            List<MenuItem> items = fx(() -> new ArrayList<>(menu.getItems()));
            // All three of ANNA's tenants are listed, the blocked one included, in this order.
            assertEquals(List.of("Obec Príklad", "Mesto Vzorové", "Združenie Zablokované"), items.stream().map(MenuItem::getText).toList());
            for (MenuItem item : items) {
                // Each item carries a tenant image that loaded without error.
                assertFalse(((ImageView) item.getGraphic()).getImage().isError());
            }

            // The second item switches to tenant 102.
            fx(() -> { items.get(1).fire(); return null; });
            assertEquals(102L, ClientContext.getTenant().getId());

            fx(() -> { items.get(2).fire(); return null; });
            // The blocked tenant's alert names the tenant in its header and the block reason in
            // its content.
            DialogPane alert = dialog(MessageFormat.format(App.get().getResourceBundle().getString("main.alert.tenant_blocked.header"), "Združenie Zablokované"));
            assertEquals(MessageFormat.format(App.get().getResourceBundle().getString("main.alert.tenant_blocked.content"), "Predplatné vypršalo"), fx(alert::getContentText));
            press(alert, ButtonBar.ButtonData.OK_DONE);
            // After the alert is confirmed, tenant 102 stays selected instead of the blocked one.
            AppFixture.waitFor(() -> ClientContext.getTenant().getId() == 102L, 10_000);
            // No dialog may remain open after the refusal.
            assertTrue(dialogs().isEmpty());
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void mainScreenTilesFollowTenantFunctions() throws Exception {
        AppFixture.start();
        try {
            login(ANNA, "anna-heslo", false);
            // 101: QCSK with a qualified TSA, and AUTH_CLAUSE
            assertTrue(fx(() -> node("vBoxQualifiedConversion").isVisible() && node("vBoxAuthorizationClause").isVisible()));
            selectTenant(102);
            // Tenant 102 lacks qualified conversion but keeps the authorization clause tile.
            assertFalse(fx(() -> node("vBoxQualifiedConversion").isVisible()));
            assertTrue(fx(() -> node("vBoxAuthorizationClause").isVisible()));
            // With no tenant selected, both tiles are hidden.
            fx(() -> { ClientContext.setTenant(null); return null; });
            assertFalse(fx(() -> node("vBoxQualifiedConversion").isVisible() || node("vBoxAuthorizationClause").isVisible()));
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void userAndTenantHomeAskForOneTimePassword() throws Exception {
        AppFixture.start();
        // Failures of the home-page actions are logged by MainController rather than thrown, so
        // the test collects its SEVERE records.
        List<LogRecord> errors = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Comparing intValue also catches levels above SEVERE.
                if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    errors.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(MainController.class.getName());
        logger.addHandler(handler);
        try {
            login(ANNA, "anna-heslo", false);
            MenuItem userHome = userMenuItem("menuItemUserHome");
            MenuItem tenantHome = userMenuItem("menuItemTenantHome");
            assertFalse(fx(userHome::isDisable));
            assertTrue(fx(tenantHome::isVisible));
            fx(() -> { userHome.fire(); tenantHome.fire(); return null; });
            // The message list is compared, so an unexpected error shows up with its text.
            assertEquals(List.of(), errors.stream().map(LogRecord::getMessage).toList());

            // a failing one-time password request is reported, no page opened
            assertThrows(ClientContextException.class, () -> ClientContext.loginWithCompositePassword(ANNA, "partner-1:1:bad", null, false));
            fx(() -> { tenantHome.fire(); return null; });
            assertEquals(List.of("Could not show tenant home"), errors.stream().map(LogRecord::getMessage).toList());
        } finally {
            logger.removeHandler(handler);
            ClientContext.logout();
        }
    }

    @Test
    void newerInstallerShowsUpdateDialogWithLaterOnlyWhenAllowed() throws Exception {
        AppFixture.start();
        // This is the portal's live installer list; a copy is taken so the finally block can
        // restore it for later tests.
        List<String> installers = AppFixture.portal.getInstallers();
        List<String> saved = List.copyOf(installers);
        try {
            // The added installer name is built as podpisuj-version-arch.type, which puts 1.0.1
            // next to the current installers for this platform.
            installers.add("podpisuj-1.0.1-" + OSUtils.MACHINE_ARCH + "." + OSUtils.OS_INSTALLER_TYPE);
            CheckForUpdateOperation check = new CheckForUpdateOperation();
            check.run();
            // Waits at most 10 seconds for the check.
            CheckForUpdateOperation.Output output = check.get(10, TimeUnit.SECONDS);
            assertTrue(output.isUpdate());
            assertEquals("1.0.1", output.getLatestVersion());
            // Deferring is allowed while the running version is still offered.
            assertTrue(output.allowDefer());
            // runLater does not wait for the dialog, so the test thread stays free to find and
            // answer it.
            Platform.runLater(() -> CustomDialog.showUpdateDialog(output.getLatestVersion(), output.getLatestVersionUrl(), output.allowDefer()));
            String header = App.get().getResourceBundle().getString("alert.update.new_version_available");
            DialogPane dialog = dialog(header);
            // The OTHER button is the dialog's "later" choice.
            assertTrue(fx(() -> dialog.getButtonTypes().stream().anyMatch(t -> t.getButtonData() == ButtonBar.ButtonData.OTHER)));
            press(dialog, ButtonBar.ButtonData.OTHER);

            // the running version is no longer offered: no "later"
            installers.removeIf(name -> name.contains(App.VERSION));
            CheckForUpdateOperation recheck = new CheckForUpdateOperation();
            recheck.run();
            CheckForUpdateOperation.Output reoutput = recheck.get(10, TimeUnit.SECONDS);
            assertFalse(reoutput.allowDefer());
            Platform.runLater(() -> CustomDialog.showUpdateDialog(reoutput.getLatestVersion(), reoutput.getLatestVersionUrl(), reoutput.allowDefer()));
            DialogPane noDefer = dialog(header);
            assertFalse(fx(() -> noDefer.getButtonTypes().stream().anyMatch(t -> t.getButtonData() == ButtonBar.ButtonData.OTHER)));
            // Without "later", the dialog is closed with its cancel button.
            press(noDefer, ButtonBar.ButtonData.CANCEL_CLOSE);
        } finally {
            // Restores the installer list even if an assertion failed.
            installers.clear();
            installers.addAll(saved);
        }
    }

    @Test
    void evidenceNumberAsksForEzzkProfileOnce() throws Exception {
        AppFixture.start();
        try {
            login(ANNA, "anna-heslo", false);
            // On tenant 102 the first request opens the EZZK configuration dialog.
            selectTenant(102);
            CompletableFuture<String> number = new CompletableFuture<>();
            // The request runs on the FX thread through runLater, and the future carries its
            // result back; the test meanwhile answers the dialog, and the future stays incomplete
            // while the dialog is open.
            Platform.runLater(() -> {
                try {
                    number.complete(ClientContext.requestConversionRecordEvidenceNumber());
                } catch (Exception ex) {
                    number.completeExceptionally(ex);
                }
            });
            DialogPane dialog = dialog(App.get().getResourceBundle().getString("ezzkconfig.title"));
            // Text field 0 is prefilled with the tenant's number, field 3 with the ico URI built
            // from it, and fields 1 and 2 take the EZZK username and password.
            List<TextField> fields = fx(() -> dialog.lookupAll(".text-field").stream().map(n -> (TextField) n).toList());
            assertEquals("87654321", fields.get(0).getText());
            assertEquals("ico://sk/87654321", fields.get(3).getText());
            fx(() -> { fields.get(1).setText("ezzk-obec"); fields.get(2).setText("zle-heslo"); return null; });
            // With a wrong password, Apply leaves the dialog open with an error label and the
            // number still pending.
            fx(() -> { ((Button) dialog.lookupButton(dialog.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonBar.ButtonData.APPLY).findFirst().orElseThrow())).fire(); return null; });
            assertTrue(fx(() -> dialog.lookupAll(".label").stream().anyMatch(n -> "Nesprávne meno alebo heslo do EZZK.".equals(((Label) n).getText()))));
            assertFalse(number.isDone());

            fx(() -> { fields.get(2).setText("ezzk-heslo"); return null; });
            // press waits until the dialog closes, after which the number arrives.
            press(dialog, ButtonBar.ButtonData.APPLY);
            String first = number.get(10, TimeUnit.SECONDS);
            // A number has the form KZ-, four digits, a hyphen and six digits.
            assertTrue(first.matches("KZ-[0-9]{4}-[0-9]{6}"), first);
            // the profile is now stored: the next number comes without the dialog
            String second = fx(ClientContext::requestConversionRecordEvidenceNumber);
            // Each request yields a new number.
            assertTrue(second.matches("KZ-[0-9]{4}-[0-9]{6}") && !second.equals(first), second);
        } finally {
            ClientContext.logout();
        }
    }
}
