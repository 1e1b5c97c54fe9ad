/*
 * JUnit tests that start both API servers through ApiTest.servers() and drive them over HTTP. They
 * check the gate each request must pass before its endpoint runs. ApiTest helpers build requests
 * and authorization codes. assertError reads the first server's error JSON at /error/cause and
 * /error/message, while sign2 returns the second server's error object with code, message and
 * details. After each test the client context is logged out, so the next test starts without a
 * user.
 */
package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.ApiTest.ANNA;
import static com.meldetix.podpisuj.desktopapp.ApiTest.JAN;
import static com.meldetix.podpisuj.desktopapp.ApiTest.S1;
import static com.meldetix.podpisuj.desktopapp.ApiTest.S2;
import static com.meldetix.podpisuj.desktopapp.ApiTest.apiLogin;
import static com.meldetix.podpisuj.desktopapp.ApiTest.code;
import static com.meldetix.podpisuj.desktopapp.ApiTest.form;
import static com.meldetix.podpisuj.desktopapp.ApiTest.get;
import static com.meldetix.podpisuj.desktopapp.ApiTest.json;
import static com.meldetix.podpisuj.desktopapp.ApiTest.post;
import static com.meldetix.podpisuj.desktopapp.ApiTest.request;
import static com.meldetix.podpisuj.desktopapp.ApiTest.send;
import static com.meldetix.podpisuj.desktopapp.ApiTest.servers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The checks in front of the endpoints: the authorization code, the API user, the tenant's
 * functions, the shared lock, CORS and private-network answers, and the error JSON of both servers.
 */
class ApiRulesTest {

    /**
     * Passes the body as the failure message, so a wrong status shows what the server actually
     * answered.
     */
    private static void assertError(int status, String cause, String message, HttpResponse<String> response) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        assertEquals(cause, json(response).at("/error/cause").asText());
        assertEquals(message, json(response).at("/error/message").asText());
    }

    /**
     * A null code sends no query parameter at all, which is how the missing-code case is reached.
     */
    private static HttpResponse<String> cardTerminal(String authorizationCode) throws Exception {
        return get(S1 + "/cardterminal" + (authorizationCode != null ? "?authorizationCode=" + authorizationCode : ""));
    }

    @AfterEach
    void logout() {
        // ClientContext is used through static calls, so a user logged in by one test would
        // otherwise still be there in the next.
        ClientContext.logout();
    }

    @Test
    void authorizationCodeMustBeThereWellFormedValidAndNewerThanTheLast() throws Exception {
        servers();
        // Before any login the endpoint answers 401, even though a code is supplied.
        assertEquals(401, cardTerminal(code(ANNA)).statusCode());
        // Login itself demands a code and fails with 400 when it is absent.
        assertError(400, "IllegalArgumentException", "Authorization code is missing.",
                post(S1 + "/login", form("username", ANNA, "partnerId", "partner-1")));
        apiLogin(ANNA, null);

        assertError(400, "IllegalArgumentException", "Authorization code is missing.", cardTerminal(null));
        // Neither "123" nor "1:2:3" has the shape the server expects, so both are rejected before
        // validity is checked.
        assertError(400, "IllegalArgumentException", "Authorization code is ill-formatted.", cardTerminal("123"));
        assertError(400, "IllegalArgumentException", "Authorization code is ill-formatted.", cardTerminal("1:2:3"));
        // A well-formed code made for JAN is not valid while ANNA is the logged-in user.
        assertError(400, "IllegalArgumentException", "Authorization code is not valid.", cardTerminal(code(JAN)));
        // first is made before second. Once second has been accepted, a replay of second and the
        // older first are both refused, so every code must be newer than the last one used.
        String first = code(ANNA);
        String second = code(ANNA);
        assertEquals(200, cardTerminal(second).statusCode());
        assertError(400, "IllegalArgumentException", "Authorization code timestamp is not valid.", cardTerminal(second));
        assertError(400, "IllegalArgumentException", "Authorization code timestamp is not valid.", cardTerminal(first));
        // the header serves as well as the parameter
        assertEquals(200, send(request(S1 + "/cardterminal").header("X-Authorization-Code", code(ANNA))).statusCode());
    }

    @Test
    void onlyTheApiUserWithAnApiTenantGetsIn() throws Exception {
        servers();
        // Org 105 belongs to a blocked tenant, so login fails even with JAN's own code.
        assertError(400, "ClientContextException", "Tenant is blocked.",
                post(S1 + "/login", form("username", JAN, "partnerId", "partner-1", "orgId", "105", "authorizationCode", code(JAN))));
        // A code made for ANNA cannot log JAN in, and neither failed login leaves a user behind.
        assertEquals(400, post(S1 + "/login", form("username", JAN, "partnerId", "partner-1", "orgId", "104", "authorizationCode", code(ANNA))).statusCode());
        assertNull(ClientContext.getUser());

        // A user logged in by password is not the API user, so the API endpoints refuse it with
        // 400.
        ClientContext.loginWithPassword(ANNA, "anna-heslo", null);
        assertError(400, "IllegalStateException", "Current user is not the api user.", cardTerminal(code(ANNA)));
    }

    @Test
    void tenantWithoutTheFunctionIsRefusedWithPaymentRequired() throws Exception {
        servers();
        // Tenant 104 lacks these functions. Each endpoint answers 402 before any real upload is
        // needed.
        apiLogin(JAN, 104L);
        // A multipart body holding only the closing boundary, well formed but with no parts.
        HttpRequest.BodyPublisher empty = HttpRequest.BodyPublishers.ofString("--b--\r\n");
        for (String path : new String[]{"/authorizationclause", "/qualifiedconversion/p2e", "/qualifiedconversion/e2p"}) {
            HttpResponse<String> response = send(request(S1 + path + "?authorizationCode=" + code(JAN))
                    .header("Content-Type", "multipart/form-data; boundary=b").POST(empty));
            assertEquals(402, response.statusCode(), path + " " + response.body());
        }
        // The card terminal endpoint needs none of those functions, so the same tenant still gets
        // 200.
        assertEquals(200, cardTerminal(code(JAN)).statusCode());
    }

    @Test
    void aSecondRequestWhileOneHoldsTheLockIsBusy() throws Exception {
        servers();
        // held tells the test that the other thread owns the lock, and release tells that thread
        // to let go.
        CompletableFuture<Boolean> held = new CompletableFuture<>();
        CompletableFuture<Void> release = new CompletableFuture<>();
        Thread holder = new Thread(() -> {
            // The lock is taken on a separate thread, so the servers' request threads find it held
            // by someone else.
            ApiUtils.getLock().lock();
            try {
                held.complete(true);
                release.join();
            } finally {
                ApiUtils.getLock().unlock();
            }
        });
        holder.start();
        // Waits up to 10 seconds for the lock to be taken, so the requests below cannot run before
        // it is held.
        held.get(10, TimeUnit.SECONDS);
        try {
            // Login, logout and the second server's sign all answer 503 at once instead of waiting
            // for the lock.
            assertEquals(503, post(S1 + "/login", form("username", ANNA, "partnerId", "partner-1", "authorizationCode", code(ANNA))).statusCode());
            assertEquals(503, post(S1 + "/logout", "").statusCode());
            assertEquals(503, send(request(S2 + "/sign").POST(HttpRequest.BodyPublishers.ofString("{}"))).statusCode());
        } finally {
            // Released in finally, so a failed assertion cannot leave the thread blocked and the
            // lock held for later tests.
            release.complete(null);
            holder.join();
        }
    }

    @Test
    void preflightsGetCorsAndPrivateNetworkAnswers() throws Exception {
        servers();
        // A preflight from a web origin that asks for the code header and for private-network
        // access.
        HttpResponse<String> response = send(request(S1 + "/cardterminal").method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "https://shop.example").header("Access-Control-Request-Method", "POST")
                .header("Access-Control-Request-Headers", "X-Authorization-Code").header("Access-Control-Request-Private-Network", "true"));
        assertEquals("https://shop.example", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(response.headers().firstValue("Access-Control-Allow-Headers").orElse("").contains("X-Authorization-Code"));
        // The private-network grant is sent back because the preflight asked for it.
        assertEquals("true", response.headers().firstValue("Access-Control-Allow-Private-Network").orElse(null));

        // The second server accepts this extension origin and echoes it back.
        response = send(request(S2 + "/sign").method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "moz-extension://abc").header("Access-Control-Request-Method", "POST"));
        assertEquals("moz-extension://abc", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // A browser's Origin header carries no path.
        response = send(request(S2 + "/sign").method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "https://www.acme-sign.example").header("Access-Control-Request-Method", "POST"));
        assertEquals("https://www.acme-sign.example", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // An origin the first server accepted above gets no Allow-Origin header from the second
        // server, so the two servers allow different origins.
        response = send(request(S2 + "/sign").method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "https://shop.example").header("Access-Control-Request-Method", "POST"));
        assertTrue(response.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
    }

    /**
     * Jackson's path() returns a missing node rather than null, so callers can chain path("code")
     * even when there is no error object.
     */
    private static JsonNode sign2(int status, String body) throws Exception {
        HttpResponse<String> response = send(request(S2 + "/sign").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(status, response.statusCode(), response.body());
        return json(response).path("error");
    }

    @Test
    void server2NamesMalformedAndUnprocessableInput() throws Exception {
        servers();
        // Text that is not JSON, an unknown extra field, and an unknown level are all
        // MALFORMED_INPUT with status 400.
        assertEquals("MALFORMED_INPUT", sign2(400, "not json").path("code").asText());
        assertEquals("MALFORMED_INPUT", sign2(400, "{\"document\":{\"content\":\"YQ==\"},\"payloadMimeType\":\"text/plain;base64\",\"parameters\":{\"level\":\"XAdES_BASELINE_B\"},\"extra\":1}").path("code").asText());
        assertEquals("MALFORMED_INPUT", sign2(400, "{\"document\":{\"content\":\"YQ==\"},\"payloadMimeType\":\"text/plain;base64\",\"parameters\":{\"level\":\"XAdES_C\"}}").path("code").asText());
        // JSON that parses but cannot be signed gets 422. Here a PAdES level is asked for a
        // plain-text document.
        JsonNode error = sign2(422, "{\"document\":{\"content\":\"YQ==\"},\"payloadMimeType\":\"text/plain;base64\",\"parameters\":{\"level\":\"PAdES_BASELINE_B\"}}");
        assertEquals("UNPROCESSABLE_INPUT", error.path("code").asText());
        assertEquals("IllegalArgumentException", error.path("message").asText());
        assertEquals("Input document must be PDF when requesting PAdES.", error.path("details").asText());
        // Content that is not base64 is also 422, not 400, because the JSON itself is well formed.
        assertEquals("UNPROCESSABLE_INPUT", sign2(422, "{\"document\":{\"content\":\"not base64!\"},\"payloadMimeType\":\"application/pdf;base64\",\"parameters\":{\"level\":\"PAdES_BASELINE_B\"}}").path("code").asText());
    }
}
