/*
 * Helpers shared by the local HTTP API. They provide one process-wide lock that the servlets take
 * so that only one job runs at a time. They also provide calls that restore or minimize the JavaFX
 * primary stage, posted to the FX thread.
 */
package com.meldetix.podpisuj.desktopapp.api;

import com.meldetix.podpisuj.desktopapp.App;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;

public class ApiUtils {
    /**
     * A single static instance, so every caller of getLock serializes against the same lock.
     */
    private static final Lock lock = new ReentrantLock();

    public static Lock getLock() {
        return lock;
    }

    public static void maximizeApp() {
        Platform.runLater(() -> {
            if (App.get().getPrimaryStage().isIconified()) {
                App.get().getPrimaryStage().setIconified(false);
            }
            App.get().getPrimaryStage().toFront();
            // Turning always-on-top on and straight off again lifts the window above other windows
            // without leaving it pinned there.
            App.get().getPrimaryStage().setAlwaysOnTop(true);
            App.get().getPrimaryStage().setAlwaysOnTop(false);
        });
    }

    public static void minimizeApp() {
        Platform.runLater(() -> App.get().getPrimaryStage().setIconified(true));
    }
    
    /**
     * Returns the argument so it can be used inline; null becomes an IllegalArgumentException
     * carrying the given message.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        
        return obj;
    }
}
