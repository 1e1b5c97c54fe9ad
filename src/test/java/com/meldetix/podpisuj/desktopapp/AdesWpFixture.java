/*
 * Test fixture that prepares the external validation program for tests. start() brings up the PKI
 * fixture and, only on the first call, a trusted-list server that later calls reuse. It then
 * writes a fresh properties file and sets the two path properties. stop() undoes the properties
 * and the file but does not shut the trusted-list server down.
 */
package com.meldetix.podpisuj.desktopapp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.tl.TrustedListStandIn;

/**
 * Points the program at the SecuSign validation program stand-in (the jar the build makes) through
 * podpisujSecusignJavaPath/podpisujSecusignAppPath, and writes the stand-in's configuration next to
 * it: the trusted-list stand-in's LOTL plus the given entries. stop() takes both away again.
 */
public final class AdesWpFixture {

    public static final Path CONFIG = Path.of("target/AdES_WP.properties");

    private static TrustedListStandIn trustedLists;

    private AdesWpFixture() {
    }

    /**
     * Synchronized, so tests running in parallel do not interleave writing the file and setting
     * the properties.
     */
    public static synchronized void start(String... entries) throws Exception {
        PkiFixture.start();
        if (trustedLists == null) {
            // Created only when still null. It stays running across start/stop pairs because
            // stop() never touches it.
            trustedLists = TrustedListStandIn.start(PkiFixture.PKI, 0);
        }
        List<String> lines = new ArrayList<>(List.of(
                "podpisujLotlUrl=" + trustedLists.getLotlUrl(),
                "podpisujLotlKeystore=" + PkiFixture.PKI.resolve(TrustedListStandIn.KEYSTORE_FILE).toAbsolutePath(),
                "podpisujLotlKeystorePassword=" + TrustedListStandIn.KEYSTORE_PASSWORD));
        // The caller's entries follow the three trusted-list lines, one per line of the properties
        // file.
        lines.addAll(List.of(entries));
        // Files.write truncates by default, so each start replaces any earlier file rather than
        // appending to it.
        Files.write(CONFIG, lines);
        // Points at the java executable of the JVM running the tests.
        System.setProperty("podpisujSecusignJavaPath", Path.of(System.getProperty("java.home"), "bin", "java").toString());
        System.setProperty("podpisujSecusignAppPath", Path.of("target/podpisuj-app-1.0.0-adeswp.jar").toAbsolutePath().toString());
    }

    public static synchronized void stop() throws Exception {
        System.clearProperty("podpisujSecusignJavaPath");
        System.clearProperty("podpisujSecusignAppPath");
        // deleteIfExists lets stop() run even if start() failed before writing the file.
        Files.deleteIfExists(CONFIG);
    }
}
