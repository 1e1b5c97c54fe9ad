package com.meldetix.podpisuj.desktopapp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;

import stubs.pki.PkiServers;
import stubs.pki.TestPki;

/**
 * Writes the test PKI into target/pki when it is missing and starts its OCSP, caIssuers and TSA
 * stand-in on port 18081 (the address in the test certificates) unless one already listens there.
 */
public final class PkiFixture {

    public static final Path PKI = Path.of("target/pki");

    private static boolean started;

    private PkiFixture() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            TestPki.main(new String[]{PKI.toString()});
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 18081)) {
                // already running, e.g. started by hand
            } catch (IOException ex) {
                PkiServers.start(PKI, 18081);
            }
            started = true;
        }
    }
}
