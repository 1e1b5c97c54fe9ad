/*
 * Works out which signing device is available and builds its keystore metadata: either a smart
 * card in a given terminal or a remote signing account configured in UserData. The terminal
 * constructor selects the card path. The no-argument constructor selects the remote path and
 * cancels itself when no remote URL is set. function() dispatches on whether a terminal was given,
 * and the metadata it returns is the input that QueryKeyStoreOperation's two constructors accept.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.podpisuj.desktopapp.SmartCardList;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCard;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDeviceOperation extends Operation<KeyStoreMetadata> {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
            }.getClass().getEnclosingClass());

            /**
             * Null only when the no-argument constructor was used; that null is what sends
             * function() and getDeviceName() to the remote branch.
             */
            private final CardTerminal cardTerminal;

            /**
             * Prefers the terminal name, then the fixed remote label when a non-empty remote URL
             * is configured, and otherwise "?". UserData is read on every call, so the answer
             * follows configuration changes made after construction.
             */
            public String getDeviceName() {
                if (cardTerminal != null) {
                    return cardTerminal.getName();
                }
                else if (UserData.getRemoteSigningUrl() != null && !UserData.getRemoteSigningUrl().isEmpty()) {
                    return "SecuSign HSM";
                }
                else {
                    return "?";
                }
            }

            public QueryDeviceOperation(CardTerminal cardTerminal) {
                Objects.requireNonNull(cardTerminal, "Card terminal must not be null.");
                this.cardTerminal = cardTerminal;
            }

            /**
             * Only a null remote URL cancels; any configured URL leaves the operation runnable.
             */
            public QueryDeviceOperation() {
                this.cardTerminal = null;
                if (UserData.getRemoteSigningUrl() == null) {
                    this.cancel();
                }
            }

            /**
             * Connects to the card only long enough to read its ATR, then maps the ATR to a
             * PKCS#11 library through SmartCardList. A missing list entry, an empty path list, or
             * no path existing on disk is logged as a warning and yields metadata with a null
             * library path rather than an error.
             */
            private KeyStoreMetadata queryCardTerminal() throws CardException {
                Card card = null;
                String smartCardATR = null;
                try {
                    logger.debug("Establishing a connection to the card in terminal " + this.cardTerminal.getName() + ".");
                    // "*" lets the terminal use whichever protocol the card supports.
                    card = this.cardTerminal.connect("*");
                    // false selects uppercase hex, so the ATR bytes 0x3B, 0x8F become "3B8F"; this
                    // string is the key for the SmartCardList lookup below.
                    smartCardATR = String.valueOf(Hex.encodeHex(card.getATR().getBytes(), false));
                    logger.debug("Connection established to card " + smartCardATR + ".");
                    String pkcs11LibraryPath = null;
                    final SmartCard smartCard = SmartCardList.getSmartCardByATR(smartCardATR);
                    if (smartCard != null) {
                        final List<String> paths = SmartCardList.getSmartCardPKCS11LibraryPaths(smartCard);
                        if (!paths.isEmpty()) {
                            // Use the first configured library that exists on disk
                            for (String path : paths) {
                                // isFile() is false for missing paths and for directories, so such
                                // entries are skipped and the next path is tried.
                                if (new File(path).isFile()) {
                                    pkcs11LibraryPath = path;
                                    break;
                                }
                            }
                            if (pkcs11LibraryPath == null) {
                                logger.warn("No PKCS11 library file found on disk for card: " + smartCardATR);
                            }
                            else {
                                logger.info("Found PKCS11 library \"" + pkcs11LibraryPath + "\" on disk for card: " + smartCardATR);
                            }
                        }
                        else {
                            logger.warn("No PKCS11 library defined for card: " + smartCardATR);
                        }
                    }
                    else {
                        logger.warn("No definition entry for card: " + smartCardATR);
                    }
                    // Built even when pkcs11LibraryPath is null, and QueryKeyStoreOperation's
                    // smart card constructor rejects such metadata, so a null path has to be
                    // handled before that operation is created.
                    KeyStoreMetadata keyStoreMetadata = new SmartCardKeyStoreMetadata(this.cardTerminal.getName(), smartCardATR, pkcs11LibraryPath);
                    return keyStoreMetadata;
                }
                catch (CardException ex) {
                    // smartCardATR is still null if connect() itself failed, so the log then shows
                    // null.
                    logger.error("Exception caught while connecting to the card: " + smartCardATR, ex);
                    throw ex;
                }
                finally {
                    if (card != null) {
                        try {
                            // false disconnects without resetting the card. A failure here is only
                            // logged, so it cannot replace the returned metadata or the
                            // CardException being rethrown.
                            card.disconnect(false);
                        }
                        catch (Exception ex2) {
                            logger.error("Could not disconnect from the card: " + smartCardATR, ex2);
                        }
                    }
                }
                
            }

            /**
             * Reads every remote-signing setting fresh from UserData; a malformed URL surfaces as
             * MalformedURLException from the metadata constructor.
             */
            KeyStoreMetadata querySecusignHSM() throws MalformedURLException {
                return new SecusignKeyStoreMetadata(UserData.getRemoteSigningUrl(), UserData.getRemoteSigningUsername(), UserData.getRemoteSigningPassword(), UserData.getRemoteSigningAuthCertKeystore(), UserData.getRemoteSigningAuthCertKeystorePassword());
            }

            @Override
            protected KeyStoreMetadata function() throws Exception {
                if (this.cardTerminal != null) {
                    return queryCardTerminal();
                }
                if (UserData.getRemoteSigningUrl() != null) {
                    return querySecusignHSM();
                }
                // Reached when neither a terminal nor a remote URL is present at the time
                // function() runs.
                throw new IllegalStateException();
            }
}
