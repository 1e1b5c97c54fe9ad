/*
 * Describes a smart card found in a reader: the reader name, the ATR as a hex string, and the
 * PKCS#11 library path chosen for the card. QueryKeyStoreOperation uses the reader name to pick
 * the slot and the path to choose the library.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.podpisuj.desktopapp.SmartCardList;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist.SmartCard;

import java.util.Objects;

public class SmartCardKeyStoreMetadata implements KeyStoreMetadata {
    private final String readerName;
            private final String smartCardATR;
            /**
             * Null when no usable library file was found; QueryKeyStoreOperation's constructor
             * refuses metadata in that state.
             */
            private final String pkcs11LibraryPath;
            
            public String getReaderName() {
                return this.readerName;
            }

            public String getSmartCardATR() {
                return this.smartCardATR;
            }

            public String getPkcs11LibraryPath() {
                return this.pkcs11LibraryPath;
            }

            public SmartCardKeyStoreMetadata(String readerName, String smartCardATR, String pkcs11LibraryPath) {
                Objects.requireNonNull(readerName, "Reader name must not be null.");
                Objects.requireNonNull(smartCardATR, "Smart card ATR must not be null.");
                this.readerName = readerName;
                this.smartCardATR = smartCardATR;
                this.pkcs11LibraryPath = pkcs11LibraryPath;
            }

            @Override
            public String toString() {
                // Looked up again on every call; an ATR without a SmartCardList entry is shown as
                // its raw hex string.
                final SmartCard smartCard = SmartCardList.getSmartCardByATR(this.getSmartCardATR());
                return (smartCard != null) ? SmartCardList.getSmartCardName(smartCard) : this.getSmartCardATR();
            }
}
