/*
 * Checks the rules the portal features rest on, against the portal that AppFixture starts: which
 * tenant an API login with a composite password may take, how a plain password login differs from
 * it, which refusal status the login screen names, and whether an operation's record reaches the
 * tenant or fails the operation. Each test starts the app with AppFixture.start() and logs out in
 * a finally block, so ClientContext holds no user for the next test. compositePassword builds a
 * freshly signed credential for each call. The recording test reads records back over the portal's
 * REST API with Basic authentication.
 */
package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.PortalTest.ANNA;
import static com.meldetix.podpisuj.desktopapp.PortalTest.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.docusols.rest.api.commons.CryptoMaterialDto;
import com.meldetix.docusols.rest.api.commons.ValidateCertificateOperationDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecordingException;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.RecordableOperation;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The rules the portal jobs rest on: tenant choice after a login, the login screen's status
 * messages, and operation recording.
 */
class PortalRulesTest {

    /**
     * A user with the two API tenants 104 and 105, used where ANNA's tenants cannot show the API
     * rules.
     */
    private static final String JAN = "jan@example.test";

    /**
     * partnerId:timestamp:code as a partner page builds it for the local API login.
     */
    private static String compositePassword(String email) throws Exception {
        // The millisecond timestamp is both signed and sent in clear, so the receiver can
        // recompute the MAC from the email and the second field; each call therefore yields a new
        // code.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("partner-1-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return "partner-1:" + timestamp + ":" + HexFormat.of().formatHex(mac.doFinal((email + ":" + timestamp).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns only the message of the refused login, so callers can compare texts; assertThrows
     * fails the test if the login succeeds instead.
     */
    private static String apiLoginFailure(String email, String password, Long tenantId) {
        return assertThrows(ClientContextException.class, () -> ClientContext.loginWithCompositePassword(email, password, tenantId, true)).getMessage();
    }

    @Test
    void apiLoginNeedsExactlyOneUnblockedApiTenant() throws Exception {
        AppFixture.start();
        try {
            // jan: 104 (API) and 105 (API, blocked)
            assertTrue(apiLoginFailure(JAN, compositePassword(JAN), null).startsWith("More than one tenant with API function"));
            // The preferred tenant exists and has the API function, but it is blocked.
            assertEquals("Tenant is blocked.", apiLoginFailure(JAN, compositePassword(JAN), 105L));
            // Tenant 101 exists but does not belong to Jan.
            assertEquals("No tenant with preferred id 101 exists for the user.", apiLoginFailure(JAN, compositePassword(JAN), 101L));
            // ANNA's tenant 102 exists but lacks the API function.
            assertEquals("Could not find tenants with API function in this context.", apiLoginFailure(ANNA, compositePassword(ANNA), 102L));
            // A code signed for ANNA's email but presented with Jan's email is refused with HTTP
            // status 403 rather than with a message.
            assertEquals(403, assertThrows(ClientContextException.class,
                    () -> ClientContext.loginWithCompositePassword(JAN, compositePassword(ANNA), 104L, true)).getStatusCode());
            // None of the refused logins may leave a user in ClientContext.
            assertNull(ClientContext.getUser());

            // Remember-me data is set beforehand so the test can show that a successful API login
            // clears the stored secret.
            UserData.setRememberMeUser(ANNA);
            UserData.setRememberMeSecret("token");
            ClientContext.loginWithCompositePassword(JAN, compositePassword(JAN), 104L, true);
            assertEquals(JAN, ClientContext.getUser().getEmail());
            assertEquals(104L, ClientContext.getTenant().getId());
            // An API login also records its user as the last API user; logout resets it, which the
            // check after the finally block confirms.
            assertSame(ClientContext.getUser(), ClientContext.getLastApiUser());
            assertNull(UserData.getRememberMeSecret());
            // After an API login the main screen's grid is disabled; the lookup runs on the FX
            // thread through fx.
            assertTrue(fx(() -> App.get().getPrimaryStage().getScene().lookup("#gridPaneMainScreen").isDisabled()));
        } finally {
            ClientContext.logout();
        }
        assertNull(ClientContext.getLastApiUser());
    }

    @Test
    void passwordLoginIsNoApiLoginAndSetTenantTakesOnlyTheUsersOwn() throws Exception {
        AppFixture.start();
        // Before any login, setTenant throws IllegalStateException. fx wraps the FX-thread failure
        // in ExecutionException, so the test inspects its cause.
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, () -> fx(() -> { ClientContext.setTenant(new Tenant()); return null; })).getCause());
        try {
            ClientContext.loginWithPassword(JAN, "jan-heslo", null);
            // Without a preferred tenant the password login settles on 104, and unlike the API
            // login it leaves no last API user.
            assertEquals(104L, ClientContext.getTenant().getId());
            assertNull(ClientContext.getLastApiUser());
            // Once a user is logged in, a Tenant that is not among the user's own tenants is
            // refused with IllegalArgumentException.
            assertInstanceOf(IllegalArgumentException.class, assertThrows(ExecutionException.class, () -> fx(() -> { ClientContext.setTenant(new Tenant()); return null; })).getCause());
        } finally {
            ClientContext.logout();
        }
    }

    @Test
    void loginScreenNamesRefusalByStatus() throws Exception {
        AppFixture.start();
        ResourceBundle bundle = App.get().getResourceBundle();
        try {
            // Each refusal is shown with its own bundle text: a wrong password, and a user who has
            // never logged in.
            assertEquals(bundle.getString("login.incorrect_username_or_password"), login(ANNA, "zle-heslo", false));
            assertEquals(bundle.getString("login.user_has_never_been_logged_in"), login("peter@example.test", "peter-heslo", false));
            // A minimum version above the running client makes the portal refuse even a correct
            // login as outdated; the finally block lowers it again so later tests can log in.
            AppFixture.portal.setMinimumClientVersion("9.9.9");
            assertEquals(bundle.getString("login.outdated_version"), login(ANNA, "anna-heslo", false));
        } finally {
            AppFixture.portal.setMinimumClientVersion("1.0.0");
        }
        // None of the three refused logins left a user behind.
        assertNull(ClientContext.getUser());
    }

    /**
     * Its simple name matches the record class ValidateCertificateOperationDto, as recording
     * requires; it produces a file and records a certificate check.
     */
    static class ValidateCertificateOperation extends RecordableOperation<File> {
        /**
         * The file is created up front so the test can check that a refused record deletes it.
         */
        final File output;

        ValidateCertificateOperation(OperationRecorder recorder) throws Exception {
            super(recorder);
            output = File.createTempFile("record", ".txt");
        }

        @Override
        protected File execute() {
            // The DTO given to setOperationDto is what the recorder sends. Its id from getId() and
            // its title are what the test later finds among the tenant's records.
            setOperationDto(new ValidateCertificateOperationDto(getId(), Title.ValidateCertificateOperation,
                    new ValidateCertificateOperationDto.InputDto(new CryptoMaterialDto(null, null)),
                    new ValidateCertificateOperationDto.OutputDto(new ValidateCertificateOperationDto.OutputDto.SummaryDto(true, null, null, null, null))));
            return output;
        }
    }

    @Test
    void operationIsRecordedForTenantAndRefusedRecordFailsIt() throws Exception {
        AppFixture.start();
        try {
            login(ANNA, "anna-heslo", false);
            // The recorder is bound to the tenant resource and to the current tenant, 101, which
            // is ANNA's tenant after login.
            ValidateCertificateOperation recorded = new ValidateCertificateOperation(new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()));
            // run() executes the operation and its recording; get() then returns execute()'s file
            // or throws the failure wrapped in ExecutionException.
            recorded.run();
            assertSame(recorded.output, recorded.get());
            // Reads tenant 101's records straight from the portal with ANNA's credentials,
            // independent of ClientContext.
            HttpURLConnection connection = (HttpURLConnection) new URL(ClientContext.SERVICE_BASE_URL + "/api/v1/tenants/101/operations").openConnection();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((ANNA + ":anna-heslo").getBytes(StandardCharsets.UTF_8)));
            String records = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Both the id and the title must appear, so a record of some other operation does not
            // pass.
            assertTrue(records.contains("\"id\":\"" + recorded.getId() + "\"") && records.contains("\"title\":\"ValidateCertificateOperation\""), records);

            // tenant 104 refuses records: the operation fails and its file is deleted
            ClientContext.loginWithCompositePassword(JAN, compositePassword(JAN), 104L, false);
            ValidateCertificateOperation refused = new ValidateCertificateOperation(new PortalOperationRecorder(ClientContext.getTenantResource(), 104L));
            refused.run();
            ExecutionException failure = assertThrows(ExecutionException.class, refused::get);
            assertInstanceOf(OperationRecordingException.class, failure.getCause());
            // A refused record fails the operation and also removes the file that execute()
            // produced.
            assertFalse(refused.output.exists());
        } finally {
            ClientContext.logout();
        }
    }
}
