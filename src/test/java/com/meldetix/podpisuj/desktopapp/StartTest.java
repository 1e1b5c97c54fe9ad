package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The start to the main window, and the command line run as its own process.
 */
class StartTest {

    @Test
    void startOpensMainWindowWithVersionAndPortalHost() throws Exception {
        App app = AppFixture.start();

        assertEquals("Podpisuj v1.0.0 [127.0.0.1]", fx(() -> app.getPrimaryStage().getTitle()));
        assertTrue(fx(() -> app.getPrimaryStage().isShowing()));
        assertTrue(fx(() -> app.getPrimaryStage().getScene().lookup("#gridPaneMainScreen").isVisible()));
        assertEquals(app.getMainController(), fx(() -> app.getMainController().getVisibleScreenController()));
    }

    @Test
    void aboutButtonShowsVersionAndPortal() throws Exception {
        App app = AppFixture.start();
        String title = app.getResourceBundle().getString("alert.title.about");

        Platform.runLater(() -> ((Button) app.getPrimaryStage().getScene().lookup("#buttonShowAbout")).fire());
        AppFixture.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage stage && title.equals(stage.getTitle())), 10_000);
        String text = fx(() -> {
            Stage about = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage stage && title.equals(stage.getTitle())).findFirst().orElseThrow();
            String content = ((TextArea) about.getScene().lookup(".text-area")).getText();
            about.close();
            return content;
        });
        assertTrue(text.contains("Signer v1.0.0") && text.contains("http://127.0.0.1:" + AppFixture.portal.getPort()), text);
    }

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
        String output = java.nio.file.Files.readString(new File("target/cli.log").toPath());
        assertTrue(output.contains("--allow-invalid-certificate") && output.contains("--baseurl"), output);
    }

    @Test
    void unknownOptionExitsWithError() throws Exception {
        assertNotEquals(0, run("--no-such-option").exitValue());
    }
}
