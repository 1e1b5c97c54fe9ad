/*
 * Runs the card key store query with a fixed PIN answer and checks two outcomes: a wrong PIN and
 * which slot gets opened. query() builds a fresh operation for each call, runs it on the test
 * thread and returns it, so get() either returns at once or throws. A wrong PIN comes back as an
 * ExecutionException whose cause carries the localized incorrect-PIN text and wraps
 * IncorrectPinException. Only the slot whose name matches the requested reader gives key entries.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.crypto.ExtPkcs11SignatureToken;
import com.meldetix.podpisuj.desktopapp.crypto.IncorrectPinException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenActionCancelledException;
import com.meldetix.podpisuj.desktopapp.crypto.UserTypeAwarePasswordInputCallback;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/**
 * PIN errors and the slot choice of the card's key store query, on the smart card stand-in.
 */
class QueryKeyStoreOperationTest {

    private static final String ATR = "3B88800154455354434152440B";
    private static final String DRIVER = "/usr/local/lib/test-smartcard/libp11shim.so";

    /** Answers every PIN request with the given PIN; null cancels. */
    private record Pin(String pin) implements UserTypeAwarePasswordInputCallback {
        /**
         * userType is ignored, so every kind of PIN request gets the same PIN. A null PIN throws
         * TokenActionCancelledException rather than returning an empty password.
         */
        @Override
        public Result getPassword(long userType) {
            if (pin == null) {
                throw new TokenActionCancelledException();
            }
            return new Result(pin.toCharArray(), 0);
        }

        @Override
        public char[] getPassword() {
            // The no-argument form goes through the typed form with CKU_USER, so both entry points
            // follow the same cancel rule.
            return getPassword(CKU_USER).password;
        }
    }

    /**
     * run() executes synchronously here, so the returned operation is already finished when get()
     * is called on it.
     */
    private static QueryKeyStoreOperation query(String readerName, String pin) {
        QueryKeyStoreOperation operation = new QueryKeyStoreOperation(new SmartCardKeyStoreMetadata(readerName, ATR, DRIVER), new Pin(pin));
        operation.run();
        return operation;
    }

    @Test
    void wrongPinFailsAsIncorrectPin() throws Exception {
        AppFixture.start();
        // Finalizes the PKCS#11 modules after the app starts and before the query, so the query
        // does not begin with module state left by earlier work in the same JVM.
        ExtPkcs11SignatureToken.finalizePkcs11Modules();

        ExecutionException wrong = assertThrows(ExecutionException.class, () -> query("Test Card Reader 00 00", "9999").get());
        assertEquals(App.get().getResourceBundle().getString("token.pin_incorrect"), wrong.getCause().getMessage());
        assertInstanceOf(IncorrectPinException.class, wrong.getCause().getCause());
    }

    @Test
    void onlyTheSlotNamingTheReaderIsOpened() throws Exception {
        AppFixture.start();
        // The driver's token slot names reader 00 00, the empty SoftHSM slot names no reader
        assertTrue(query("Test Card Reader 00 01", null).get().isEmpty());
        // Takes the entry list of the first returned slot. With the matching reader and PIN 1234,
        // the test expects exactly one key entry in it.
        assertEquals(1, query("Test Card Reader 00 00", "1234").get().values().iterator().next().size());
    }
}
