/*
 * Holds the settings for a remote signing account: endpoint URL, username, and an optional
 * password, authentication keystore and keystore password. QueryKeyStoreOperation reads these
 * values to build the remote token and to answer its password callback. Any setting left null is
 * asked of the user instead.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class SecusignKeyStoreMetadata implements KeyStoreMetadata {
    private final URL url;
            private final String username;
            private final String password;
            private final byte[] authCertKeystore;
            private final String authCertKeystorePassword;

            public String getDeviceName() {
                return "SecuSign HSM";
            }

            public URL getUrl() {
                return this.url;
            }

            public String getUsername() {
                return this.username;
            }

            public String getPassword() {
                return this.password;
            }

            public byte[] getAuthCertKeystore() {
                return this.authCertKeystore;
            }

            public String getAuthCertKeystorePassword() {
                return this.authCertKeystorePassword;
            }

            /**
             * URL and username are required, and the three secrets may be null. The URL is parsed
             * here, so a string without a protocol, such as "no-scheme", fails with
             * MalformedURLException at construction.
             */
            public SecusignKeyStoreMetadata(String url, String username, String password, byte[] authCertKeystore, String authCertKeystorePassword) throws MalformedURLException {
                Objects.requireNonNull(url);
                Objects.requireNonNull(username);
                this.url = new URL(url);
                this.username = username;
                this.password = password;
                this.authCertKeystore = authCertKeystore;
                this.authCertKeystorePassword = authCertKeystorePassword;
            }

            @Override
            public String toString() {
                // Uses only the username and the URL host, so username u and a URL whose host is h
                // give "u#h". Neither password is included, and log messages print this form.
                return this.username + "#" + this.url.getHost();
            }
}
