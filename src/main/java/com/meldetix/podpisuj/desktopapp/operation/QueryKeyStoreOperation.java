/*
 * Opens the signing token described by a KeyStoreMetadata and lists its private keys, returning a
 * map from each opened token connection to its key entries. For a smart card it enumerates PKCS#11
 * slots through the configured library and opens the first slot whose description contains the
 * reader name. For remote signing it builds a token whose password callback prefers stored
 * credentials over asking the user. Queries are serialized across all instances, and token
 * failures become OperationException with localized text. Tokens placed in the returned map are
 * not closed by this code.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.crypto.BlockedPinException;
import com.meldetix.podpisuj.desktopapp.crypto.ExtPkcs11SignatureToken;
import com.meldetix.podpisuj.desktopapp.crypto.IncorrectPinException;
import com.meldetix.podpisuj.desktopapp.crypto.PinLengthRangeException;
import com.meldetix.podpisuj.desktopapp.crypto.SecusignSignatureToken;
import com.meldetix.podpisuj.desktopapp.crypto.TokenActionCancelledException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenRemovedException;
import com.meldetix.podpisuj.desktopapp.crypto.UserTypeAwarePasswordInputCallback;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

public class QueryKeyStoreOperation extends Operation<Map<SignatureTokenConnection, List<DSSPrivateKeyEntry>>> {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
            }.getClass().getEnclosingClass());

            /**
             * Always one of the two metadata subtypes, because only those two constructors exist;
             * function() branches on which one it is.
             */
            private final KeyStoreMetadata keyStoreMetadata;
            /**
             * The caller's prompt. For smart cards it is handed to the token directly; for remote
             * signing it is only the fallback behind stored credentials.
             */
            private final UserTypeAwarePasswordInputCallback passwordInputCallback;

            /**
             * Rejects metadata without a library path up front, so function() never passes a null
             * path to ExtPkcs11SignatureToken.
             */
            public QueryKeyStoreOperation(SmartCardKeyStoreMetadata keyStoreMetadata, UserTypeAwarePasswordInputCallback passwordInputCallback) {
                Objects.requireNonNull(keyStoreMetadata, "Keystore metadata must not be null.");
                Objects.requireNonNull(keyStoreMetadata.getPkcs11LibraryPath(), "PKCS11 library path must not be null.");
                Objects.requireNonNull(passwordInputCallback, "Password input callback must not be null.");
                this.keyStoreMetadata = keyStoreMetadata;
                this.passwordInputCallback = passwordInputCallback;
            }

            /**
             * The metadata guarantees only URL and username; any missing password is later
             * requested through the callback.
             */
            public QueryKeyStoreOperation(SecusignKeyStoreMetadata keyStore, UserTypeAwarePasswordInputCallback passwordInputCallback) {
                Objects.requireNonNull(keyStore, "Keystore metadata must not be null.");
                Objects.requireNonNull(passwordInputCallback, "Password input callback must not be null.");
                this.keyStoreMetadata = keyStore;
                this.passwordInputCallback = passwordInputCallback;
            }

            @Override
            protected Map<SignatureTokenConnection, List<DSSPrivateKeyEntry>> function() throws Exception {
                // Class-level lock, so no two instances run this body at the same time; PKCS#11
                // slot enumeration, token opening and PIN prompts therefore happen one query at a
                // time.
                synchronized (QueryKeyStoreOperation.class) {

                    // Checked after the lock is acquired, so an operation cancelled while it
                    // waited returns null instead of opening a token.
                    if (isCancelled()) {
                        return null;
                    }
                    // Insertion-ordered, although each branch adds at most one entry. An empty map
                    // is returned when no slot description matched the reader.
                    final Map<SignatureTokenConnection, List<DSSPrivateKeyEntry>> tokens = new LinkedHashMap<>();
                    try {
                        if (this.keyStoreMetadata instanceof SmartCardKeyStoreMetadata) {
                            logger.debug("Getting available slots containing a signature token using pkcs11 library " + ((SmartCardKeyStoreMetadata)this.keyStoreMetadata).getPkcs11LibraryPath() + ".");
                            // An empty slot map is only a warning; the loop then adds nothing and
                            // the empty map is returned.
                            final Map<Integer, CK_SLOT_INFO> slots = ExtPkcs11SignatureToken.getSlots(((SmartCardKeyStoreMetadata)this.keyStoreMetadata).getPkcs11LibraryPath());
                            String msg = "Got " + slots.size() + " slot(s) using pkcs11 library " + ((SmartCardKeyStoreMetadata)this.keyStoreMetadata).getPkcs11LibraryPath() + ".";
                            if (slots.isEmpty()) {
                                logger.warn(msg);
                            }
                            else {
                                logger.debug(msg);
                            }
                            // Only the first slot belonging to the selected reader is used
                            for (Map.Entry<Integer, CK_SLOT_INFO> entry : slots.entrySet()) {
                                final int slotId = entry.getKey();
                                // slotDescription is a fixed-length character field that PKCS#11
                                // pads with blanks, and contains() tolerates that padding. For
                                // example, reader "Reader A 0" matches the slot text "Reader A 0"
                                // followed by spaces.
                                final String slotDescription = new String(entry.getValue().slotDescription);
                                if (slotDescription.contains(((SmartCardKeyStoreMetadata)this.keyStoreMetadata).getReaderName())) {
                                    logger.debug("Getting signature token from slot " + slotId + "/" + slotDescription + ".");
                                    // The caller's callback is passed unchanged, so PIN requests
                                    // for this slot go straight to the user.
                                    final SignatureTokenConnection token = new ExtPkcs11SignatureToken(((SmartCardKeyStoreMetadata)this.keyStoreMetadata).getPkcs11LibraryPath(), this.passwordInputCallback, slotId);
                                    logger.debug("Getting keys from signature token.");
                                    final List<DSSPrivateKeyEntry> tokenKeys;
                                    try {
                                        tokenKeys = token.getKeys();
                                    }
                                    catch (Exception e) {
                                        // Closes the token only when reading keys fails, so a
                                        // connection that produced no key list is not handed back
                                        // open. The rethrown exception is then translated by the
                                        // catch blocks below.
                                        token.close();
                                        throw e;
                                    }
                                    msg = "Got " + tokenKeys.size() + " key(s) from slot " + slotId + "/" + slotDescription + ".";
                                    if (tokenKeys.isEmpty()) {
                                        logger.warn(msg);
                                    }
                                    else {
                                        logger.debug(msg);
                                    }
                                    tokens.put(token, tokenKeys);
                                    break;
                                }
                            }
                        }
                        else if (this.keyStoreMetadata instanceof SecusignKeyStoreMetadata) {
                            logger.debug("Getting signature token from SecuSign HSM " + this.keyStoreMetadata + ".");
                            // URL, username and authentication keystore come from the metadata.
                            // The anonymous callback decides for each user type whether a stored
                            // secret or the user's prompt answers.
                            final SignatureTokenConnection token = new SecusignSignatureToken(((SecusignKeyStoreMetadata)this.keyStoreMetadata).getUrl(), ((SecusignKeyStoreMetadata)this.keyStoreMetadata).getUsername(), ((SecusignKeyStoreMetadata)this.keyStoreMetadata).getAuthCertKeystore(), new UserTypeAwarePasswordInputCallback() {
                                // Stored credentials are supplied for user types 1 and 100; anything else is asked for
                                @Override
                                public UserTypeAwarePasswordInputCallback.Result getPassword(long userType) {
                                    if (userType == CKU_USER && ((SecusignKeyStoreMetadata)QueryKeyStoreOperation.this.keyStoreMetadata).getPassword() != null) {
                                        // toCharArray() returns a fresh array on every request, so
                                        // the stored String itself is never handed out.
                                        return new UserTypeAwarePasswordInputCallback.Result(((SecusignKeyStoreMetadata)QueryKeyStoreOperation.this.keyStoreMetadata).getPassword().toCharArray(), 0L);
                                    }
                                    if (userType == CKU_KEYSTORE && ((SecusignKeyStoreMetadata)QueryKeyStoreOperation.this.keyStoreMetadata).getAuthCertKeystorePassword() != null) {
                                        return new UserTypeAwarePasswordInputCallback.Result(((SecusignKeyStoreMetadata)QueryKeyStoreOperation.this.keyStoreMetadata).getAuthCertKeystorePassword().toCharArray(), 0L);
                                    }
                                    // Reached for any other user type, or when the stored secret
                                    // for that type is null. For example, an account configured
                                    // without a password makes the user enter it.
                                    return QueryKeyStoreOperation.this.passwordInputCallback.getPassword(userType);
                                }
                                
                                // The no-argument form resolves as a CKU_USER request, so it still
                                // returns the stored password when one is set.
                                public char[] getPassword() {
                                    return getPassword(CKU_USER).password;
                                }
                            });
                            logger.debug("Getting keys from signature token.");
                            // Any exception from getKeys() goes directly to the translation below.
                            final List<DSSPrivateKeyEntry> tokenKeys = token.getKeys();
                            final String msg = "Got " + tokenKeys.size() + " key(s) from SecuSign HSM " + this.keyStoreMetadata + ".";
                            if (tokenKeys.isEmpty()) {
                                logger.warn(msg);
                            }
                            else {
                                logger.debug(msg);
                            }
                            tokens.put(token, tokenKeys);
                        }
                        return tokens;
                    }
                    catch (TokenActionCancelledException ex) {
                        // Each known token exception becomes an OperationException carrying a
                        // localized message and the original as its cause.
                        throw new OperationException(App.get().getResourceBundle().getString("operation.cancelled.by_the_user"), ex);
                    }
                    catch (IncorrectPinException ex2) {
                        throw new OperationException(App.get().getResourceBundle().getString("token.pin_incorrect"), ex2);
                    }
                    catch (BlockedPinException ex3) {
                        throw new OperationException(App.get().getResourceBundle().getString("token.pin_blocked"), ex3);
                    }
                    catch (PinLengthRangeException ex4) {
                        throw new OperationException(App.get().getResourceBundle().getString("token.pin_length_range"), ex4);
                    }
                    catch (TokenRemovedException ex5) {
                        throw new OperationException(App.get().getResourceBundle().getString("token.removed"), ex5);
                    }
                    catch (OperationException ex6) {
                        // Rethrown unchanged so the generic handler below does not wrap it again
                        // under a less specific message.
                        throw ex6;
                    }
                    catch (Exception ex7) {
                        logger.error("Exception caught", ex7);
                        // For a smart card, localized text T and library /lib/x.so give T, a
                        // newline, ("/lib/x.so") and a final period. For remote metadata the
                        // message is just T followed by a period.
                        String msg2 = App.get().getResourceBundle().getString("querykeystoreoperation.store_access_error");
                        if (this.keyStoreMetadata instanceof SmartCardKeyStoreMetadata) {
                            msg2 = msg2 + "\n(\"" + ((SmartCardKeyStoreMetadata)this.keyStoreMetadata).getPkcs11LibraryPath() + "\")";
                        }
                        msg2 = msg2 + ".";
                        throw new OperationException(msg2, ex7);
                    }
                }
            }
}
