package com.meldetix.podpisuj.desktopapp;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import stubs.portal.PortalStandIn;
import stubs.tl.TrustedListStandIn;

/**
 * Starts the program once per test JVM through Podpisuj.main, pointed with -b at the portal
 * stand-in, with the trusted lists read from their stand-in, and runs code on the FX thread.
 */
public final class AppFixture {

    public static PortalStandIn portal;

    private AppFixture() {
    }

    public static synchronized App start() throws Exception {
        if (portal == null) {
            PkiFixture.start();
            TrustedListStandIn lists = TrustedListStandIn.start(PkiFixture.PKI, 0);
            System.setProperty("podpisujLotlUrl", lists.getLotlUrl());
            System.setProperty("podpisujLotlKeystore", PkiFixture.PKI.resolve(TrustedListStandIn.KEYSTORE_FILE).toString());
            System.setProperty("podpisujLotlKeystorePassword", TrustedListStandIn.KEYSTORE_PASSWORD);
            portal = PortalStandIn.start(0, Path.of("stubs/portal/portal.json"));
            String[] args = {"-b", "http://127.0.0.1:" + portal.getPort()};
            Thread thread = new Thread(() -> Podpisuj.main(args), "podpisuj-main");
            thread.setDaemon(true);
            thread.start();
            waitFor(() -> App.get() != null && App.get().getMainController() != null, 60_000);
        }
        return App.get();
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable ex) {
                future.completeExceptionally(ex);
            }
        });
        return future.get(60, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    public static void waitFx(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            try {
                return fx(condition);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, 120_000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(100);
        }
    }
}
