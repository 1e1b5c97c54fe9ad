/*
 * Drives the settings screen through the running app and checks what its controls store. Every UI
 * step runs through fx, and settingsNode finds a control by id on whatever settings screen is
 * showing, opening one first if needed. Afterwards the tests read the results back through
 * UserData, the Preferences store or the scene. The tests share one app and one user preference
 * store, so the office path and language tests put their values back in finally blocks.
 */
package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.meldetix.podpisuj.desktopapp.screen.MainController;
import com.meldetix.podpisuj.desktopapp.screen.SettingsController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;

import org.junit.jupiter.api.Test;

/**
 * The settings screen writes its Preferences keys, and the language switch reloads the scene.
 */
class SettingsTest {

    /**
     * Opens a new SettingsController only when another screen is visible, so repeated lookups
     * within a test reuse the same screen and its state. Returns null when no node has the id, so
     * the callers' casts then fail with a NullPointerException.
     */
    private static Node settingsNode(String id) throws Exception {
        return fx(() -> {
            MainController main = App.get().getMainController();
            if (!(main.getVisibleScreenController() instanceof SettingsController)) {
                main.showScreen(new SettingsController());
            }
            // The scroll pane adds its content to the scene graph only when laid out.
            App.get().getPrimaryStage().getScene().getRoot().applyCss();
            App.get().getPrimaryStage().getScene().getRoot().layout();
            // The id gets a CSS id selector prefix, e.g. "buttonPackLogs" becomes
            // "#buttonPackLogs".
            return App.get().getPrimaryStage().getScene().lookup("#" + id);
        });
    }

    @Test
    void controlsPersistTheirSettings() throws Exception {
        AppFixture.start();
        // Read straight from Preferences, bypassing UserData, to check the raw value the checkbox
        // writes.
        Preferences store = Preferences.userRoot().node("examplecorp/signer");

        fx(() -> { ((RadioButton) settingsNode("radioButtonPreferredSignatureTypeASiC")).fire(); return null; });
        fx(() -> { ((RadioButton) settingsNode("radioButtonVisibleSignatureMarkerTypeNone")).fire(); return null; });
        fx(() -> { ((Slider) settingsNode("sliderSignaturePinCachingPeriod")).setValue(12); return null; });
        // Firing toggles the checkbox, so its end state depends on the stored value from earlier
        // runs; the checks below compare against the box's own state, not a fixed value.
        fx(() -> { ((CheckBox) settingsNode("checkBoxDetailedLogging")).fire(); return null; });

        assertEquals("ASiC", UserData.getPreferredSignatureType());
        assertEquals("none", UserData.getVisibleSignatureMarkerType());
        assertEquals(12, UserData.getSignaturePinCachingPeriod());
        // The label shows the slider value with a seconds suffix: 12 gives "12 s".
        assertEquals("12 s", fx(() -> ((Labeled) settingsNode("labelSignaturePinCachingPeriod")).getText()));
        assertEquals(fx(() -> ((CheckBox) settingsNode("checkBoxDetailedLogging")).isSelected()), UserData.getDetailedLogging());
        // The flag is stored as its string form, "true" or "false", under the key
        // "detailedlogging".
        assertEquals(String.valueOf(UserData.getDetailedLogging()), store.get("detailedlogging", null));

        fx(() -> { ((RadioButton) settingsNode("radioButtonPreferredSignatureTypeAuto")).fire(); return null; });
        // Choosing Auto leaves no preferred type, which reads back as null.
        assertEquals(null, UserData.getPreferredSignatureType());
    }

    @Test
    void officeProbeFollowsTheSofficePath() throws Exception {
        AppFixture.start();
        // A path that does not exist makes the office probe fail, so the office option starts
        // disabled.
        UserData.setOfficePath("/no/such/dir/soffice");
        try {
            // A fresh screen is shown so the probe runs again with the path just set.
            fx(() -> { App.get().getMainController().showScreen(new SettingsController()); return null; });
            assertTrue(fx(() -> settingsNode("radioButtonOfficeFormatFactory").isDisabled()));

            // Auto clears the path, so the probe runs "soffice --headless --version" from PATH.
            fx(() -> { ((Button) settingsNode("buttonOfficeFormatFactoryAuto")).fire(); return null; });
            assertNull(UserData.getOfficePath());
            // This only passes where soffice can be found on the PATH of the test machine.
            assertFalse(fx(() -> settingsNode("radioButtonOfficeFormatFactory").isDisabled()));
        } finally {
            // Cleared so later tests and runs do not inherit the bogus path.
            UserData.setOfficePath(null);
        }
    }

    @Test
    void packLogsZipsTheLogFolder() throws Exception {
        AppFixture.start();
        Path temp = Path.of(System.getProperty("java.io.tmpdir"));
        long started = System.currentTimeMillis();

        fx(() -> { ((Button) settingsNode("buttonPackLogs")).fire(); return null; });

        Path zip;
        // Searches the temp folder two levels deep. The 1000 ms slack accepts file times stored at
        // second precision: with started = 10 500, a file stamped 10 000 still matches.
        // orElseThrow fails the test when no zip appears.
        try (Stream<Path> files = Files.find(temp, 2, (path, attributes) -> path.endsWith("podpisuj-logs.zip") && attributes.lastModifiedTime().toMillis() >= started - 1000)) {
            zip = files.findFirst().orElseThrow();
        }
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            assertTrue(zipFile.stream().anyMatch(entry -> entry.getName().endsWith(".log")));
        }
    }

    @Test
    void languageSwitchReloadsSceneInEnglish() throws Exception {
        AppFixture.start();
        MainController before = App.get().getMainController();

        fx(() -> { ((Button) settingsNode("buttonLangEN")).fire(); return null; });
        try {
            assertEquals("en", UserData.getLanguage());
            // Switching language rebuilds the scene, and with it a new MainController.
            assertNotSame(before, App.get().getMainController());
            assertEquals("Settings", fx(() -> ((Button) App.get().getPrimaryStage().getScene().lookup("#buttonSettings")).getText()));
        } finally {
            // Restores Slovak even when an assertion fails, so later tests see the default labels.
            fx(() -> { App.get().setLanguage("sk"); return null; });
        }
        assertEquals("Nastavenia", fx(() -> ((Button) App.get().getPrimaryStage().getScene().lookup("#buttonSettings")).getText()));
    }
}
