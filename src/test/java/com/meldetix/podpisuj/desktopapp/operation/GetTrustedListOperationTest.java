package com.meldetix.podpisuj.desktopapp.operation;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.PkiFixture;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.screen.SettingsController;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import stubs.pki.TestPki;

/**
 * The trusted lists from their stand-in: online refresh, the offline cache, the scheduled refresh,
 * the settings' country boxes and a list of lists signed by a key the keystore does not hold.
 */
class GetTrustedListOperationTest {

    /**
     * Starts the app, runs the operation on this thread and returns its output; a failure inside
     * surfaces from get as an ExecutionException.
     */
    static GetTrustedListOperation.Output refresh(Boolean offline, Boolean online) throws Exception {
        AppFixture.start();
        GetTrustedListOperation operation = new GetTrustedListOperation(offline, online);
        operation.run();
        return operation.get();
    }

    /**
     * Only the Slovak list exists; it names the test CA and the test TSA.
     */
    static void assertSlovakListOnly(GetTrustedListOperation.Output output) throws Exception {
        // When no countries were requested, every country counts as requested. Every requested
        // country except SK must then be reported missing; for SK, CZ and HU that would be CZ and
        // HU.
        Set<String> missing = new HashSet<>(output.getRequestedCountries() != null ? output.getRequestedCountries() : Arrays.asList(GetTrustedListOperation.ALL_COUNTRIES));
        missing.remove("SK");
        assertEquals(missing, output.getMissing());
        assertEquals(Set.of(), output.getUnusable());
        // Both the CA and the TSA certificate must be trusted through the Slovak list.
        for (String name : new String[]{"ca.pem", "tsa.pem"}) {
            assertTrue(output.getTrustedListsCertificateSource().isTrusted(new CertificateToken(TestPki.loadCertificate(PkiFixture.PKI.resolve(name)))), name);
        }
    }

    @Test
    void onlineRefreshLoadsTheListsAndLaterCallsReuseThem() throws Exception {
        GetTrustedListOperation.Output online = refresh(false, true);
        assertSlovakListOnly(online);
        // The null-flag run must return the very same source instance, not a reloaded copy.
        assertSame(online.getTrustedListsCertificateSource(), refresh(null, null).getTrustedListsCertificateSource());
    }

    @Test
    @SuppressWarnings("unchecked")
    void offlineRefreshReadsTheCacheAndTheSixHourlyRefreshGoesOnline() throws Exception {
        // The online run fills the cache that the offline run then reads.
        refresh(false, true);
        assertSlovakListOnly(refresh(true, false));

        // The scheduled service is a private static field. Its task is built through createTask
        // and run directly, so the test does not wait out the six-hour period.
        Field field = GetTrustedListOperation.class.getDeclaredField("refreshTrustedListService");
        field.setAccessible(true);
        ScheduledService<GetTrustedListOperation.Output> service = (ScheduledService<GetTrustedListOperation.Output>) field.get(null);
        assertEquals(Duration.hours(6), service.getPeriod());
        // getDeclaredMethod searches only the service's own class, so this depends on createTask
        // being declared there.
        Method createTask = service.getClass().getDeclaredMethod("createTask");
        createTask.setAccessible(true);
        Task<GetTrustedListOperation.Output> task = (Task<GetTrustedListOperation.Output>) createTask.invoke(service);
        task.run();
        assertSlovakListOnly(task.get());
    }

    @Test
    void settingsCountryBoxesShowTheLoadedListsAndStoreTheChoice() throws Exception {
        AppFixture.start();
        TilePane countries = fx(() -> {
            App.get().getMainController().showScreen(new SettingsController());
            // CSS and layout are applied before the lookup, so that the country pane is part of
            // the scene graph.
            App.get().getPrimaryStage().getScene().getRoot().applyCss();
            App.get().getPrimaryStage().getScene().getRoot().layout();
            return (TilePane) App.get().getPrimaryStage().getScene().lookup("#tilePaneAvailableTL");
        });
        // One box per country appears once the lists are loaded; the wait allows up to 30 seconds.
        AppFixture.waitFor(() -> countries.getChildren().size() == GetTrustedListOperation.ALL_COUNTRIES.length, 30_000);
        Map<String, CheckBox> boxes = fx(() -> countries.getChildren().stream().map(node -> (CheckBox) node).collect(Collectors.toMap(CheckBox::getText, box -> box)));
        // The loaded SK list is shown in green and the absent CZ list in red. SK is disabled and
        // cannot be unticked.
        assertEquals(Color.DARKGREEN, fx(boxes.get("SK")::getTextFill));
        assertEquals(Color.RED, fx(boxes.get("CZ")::getTextFill));
        assertTrue(fx(boxes.get("SK")::isDisabled));

        CheckBox hu = boxes.get("HU");
        boolean selected = fx(hu::isSelected);
        try {
            // Firing toggles the box and stores the choice. Firing again in finally restores the
            // user's earlier setting.
            fx(() -> { hu.fire(); return null; });
            assertEquals(!selected, UserData.getRequestedCountries().contains("HU"));
        } finally {
            fx(() -> { hu.fire(); return null; });
        }
    }

    @Test
    void listOfListsSignedByAnotherKeyIsUnusable() throws Exception {
        AppFixture.start();
        String keystore = System.getProperty("podpisujLotlKeystore");
        Path other = Files.createTempFile(Path.of("target"), "other-lotl-signer", ".p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // A new self-signed CA with a 2048-bit key that did not sign the list of lists. The store
        // uses the configured password so the operation can open it.
        keyStore.setCertificateEntry("other", TestPki.createCaCertificate(TestPki.generateKeyPair(2048), "CN=Other LOTL Signer"));
        try (OutputStream outputStream = Files.newOutputStream(other)) {
            keyStore.store(outputStream, System.getProperty("podpisujLotlKeystorePassword").toCharArray());
        }
        System.setProperty("podpisujLotlKeystore", other.toString());
        try {
            // With its signer unknown, only the list of lists, EU, is reported unusable.
            assertEquals(Set.of("EU"), refresh(false, true).getUnusable());
        } finally {
            System.setProperty("podpisujLotlKeystore", keystore);
            // After the keystore is restored, this online refresh reloads usable lists for the
            // tests that follow.
            refresh(false, true);
        }
    }
}
