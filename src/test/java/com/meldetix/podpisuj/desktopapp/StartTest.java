/*
 * Starts the application through AppFixture and checks the main window, the file argument, the
 * about dialog and the command line. Each GUI test gets an App from AppFixture.start, and a test
 * that switches screens or sets the input file puts the main screen back and clears the field in a
 * finally block, which treats that App as shared between tests. The file-argument test uses
 * reflection to reach private members, so argument parsing and the first-instance path run without
 * a second launch. The command-line tests start a separate JVM through run and read its combined
 * output from a log file under target.
 */
package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.screen.MainController;
import com.meldetix.podpisuj.desktopapp.screen.SignValidationController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The start to the main window, the about dialog, and the command line (its file argument in
 * process, the options as a process of its own).
 */
class StartTest {

    @Test
    void startOpensMainWindowWithVersionAndPortalHost() throws Exception {
        App app = AppFixture.start();

        // The title is compared whole, so a change to either the version part or the bracketed
        // host part fails here.
        assertEquals("Podpisuj v1.0.0 [127.0.0.1]", fx(() -> app.getPrimaryStage().getTitle()));
        assertTrue(fx(() -> app.getPrimaryStage().isShowing()));
        assertTrue(fx(() -> app.getPrimaryStage().getScene().lookup("#gridPaneMainScreen").isVisible()));
        // On the main screen the main controller is its own visible screen controller, and this is
        // the state the other tests return to.
        assertEquals(app.getMainController(), fx(() -> app.getMainController().getVisibleScreenController()));
    }

    @Test
    void fileArgumentOpensValidationScreenWithThatFile() throws Exception {
        App app = AppFixture.start();
        // The prefix contains spaces, so the absolute path gives two pieces when split below at
        // its first space.
        File document = File.createTempFile("doc to validate", ".txt");
        // loadOptions is private and is called through reflection. The (Object) cast at invoke
        // passes the array as the single String[] parameter; without it, invoke would spread the
        // strings as separate arguments and fail on the count.
        Method loadOptions = App.class.getDeclaredMethod("loadOptions", String[].class);
        loadOptions.setAccessible(true);
        Field firstInstance = MainController.class.getDeclaredField("isFirstInstance");
        firstInstance.setAccessible(true);
        Field inputFile = App.class.getDeclaredField("inputFileToValidate");
        inputFile.setAccessible(true);
        try {
            // A path with a space arrives split into two arguments.
            loadOptions.invoke(app, (Object) document.getAbsolutePath().split(" ", 2));
            // A path ending in doc to validate123.txt arrives as one piece ending in doc and
            // another starting with to, and it must come back as the full path with the space
            // restored.
            assertEquals(document.getAbsolutePath(), app.getInputFileToValidate());

            // The field is static, hence the null target; it is set before setLanguage rebuilds
            // the screens, and then the validation screen is expected to list exactly one file.
            firstInstance.set(null, true);
            fx(() -> { app.setLanguage(UserData.getLanguage()); return null; });
            Object screen = fx(() -> app.getMainController().getVisibleScreenController());
            assertTrue(screen instanceof SignValidationController);
            assertTrue(fx(() -> ((ListView<?>) app.getPrimaryStage().getScene().lookup("#listView")).getItems().size()) == 1);
        } finally {
            // Clearing the input file and showing the main screen again undo this test's state, so
            // later tests start from the main screen.
            inputFile.set(app, null);
            fx(() -> { app.getMainController().showScreen(app.getMainController()); return null; });
        }
    }

    @Test
    void aboutButtonShowsVersionAndPortal() throws Exception {
        App app = AppFixture.start();
        String title = app.getResourceBundle().getString("alert.title.about");

        // The button is fired with runLater and not awaited. The dialog is then found by polling
        // the open windows for its localized title, for up to 10 seconds.
        Platform.runLater(() -> ((Button) app.getPrimaryStage().getScene().lookup("#buttonShowAbout")).fire());
        AppFixture.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage stage && title.equals(stage.getTitle())), 10_000);
        String text = fx(() -> {
            // The dialog is closed in the same call that reads its text, so no about window stays
            // open for other tests.
            Stage about = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage stage && title.equals(stage.getTitle())).findFirst().orElseThrow();
            String content = ((TextArea) about.getScene().lookup(".text-area")).getText();
            about.close();
            return content;
        });
        // The dialog text is the failure message, so a mismatch shows what was actually displayed.
        assertTrue(text.contains("Signer v1.0.0") && text.contains("http://127.0.0.1:" + AppFixture.portal.getPort()), text);
    }

    /**
     * Runs the main class in a fresh JVM with this JVM's class path, home directory and
     * preferences root, so the child sees the same user data. Output and errors are merged into
     * target/cli.log, which each run overwrites. If the process does not end within 60 seconds,
     * the assertion fails before exitValue is read, because exitValue would throw on a running
     * process.
     */
    private static Process run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "--add-modules", "jdk.crypto.cryptoki", "-Dprism.order=sw",
                Podpisuj.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/cli.log")).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process;
    }

    @Test
    void helpPrintsUsageAndExitsZero() throws Exception {
        assertEquals(0, run("-h").exitValue());
        // The log holds only the output of the run just made, because each run replaces the file.
        String output = java.nio.file.Files.readString(new File("target/cli.log").toPath());
        assertTrue(output.contains("--allow-invalid-certificate") && output.contains("--baseurl"), output);
    }

    @Test
    void unknownOptionExitsWithError() throws Exception {
        // Only a non-zero exit is required here; the output is not checked.
        assertNotEquals(0, run("--no-such-option").exitValue());
    }
}
