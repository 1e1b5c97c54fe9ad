package com.meldetix.podpisuj.desktopapp;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.docusols.rest.api.client.dto.v1_5.EzzkProfile;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.P2E_Operation;
import com.meldetix.podpisuj.desktopapp.screen.qconv.P2E_PrepController;

import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ListView;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.TestPki;

/**
 * Qualified conversion jobs on the tenant with QCSK and a qualified TSA, through the conversion
 * screens as the user drives them, and the rules the conversion operations rest on.
 */
class QualifiedConversionTest {

    @TempDir
    Path dir;

    @SuppressWarnings("unchecked")
    static <T> T node(String id) throws Exception {
        return fx(() -> (T) App.get().getPrimaryStage().getScene().lookup("#" + id));
    }

    static void waitFx(Callable<Boolean> condition) throws Exception {
        AppFixture.waitFor(() -> {
            try {
                return fx(condition);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, 60_000);
    }

    /** Anna on tenant 101, with an EZZK profile stored (the dialog itself is PortalTest's). */
    static void loginWithEzzkProfile() throws Exception {
        PortalTest.login(PortalTest.ANNA, "anna-heslo", false);
        PortalTest.selectTenant(101);
        EzzkProfile profile = new EzzkProfile();
        profile.setUsername("ezzk-obec");
        profile.setPassword("ezzk-heslo");
        ClientContext.getTenantResource().postTenantEzzkProfile(101L, profile);
    }

    /** The PKI's signer key as a DSS token, selected as the program's key. */
    static void selectSignerKey() throws Exception {
        char[] password = "test".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("signer", TestPki.loadPrivateKey(PkiFixture.PKI.resolve("signer.key.pem")), password, new Certificate[]{
                TestPki.loadCertificate(PkiFixture.PKI.resolve("signer.pem")), TestPki.loadCertificate(PkiFixture.PKI.resolve("ca.pem"))});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        keyStore.store(bytes, password);
        Pkcs12SignatureToken token = new Pkcs12SignatureToken(bytes.toByteArray(), new KeyStore.PasswordProtection(password));
        fx(() -> { App.get().setTokenKeyEntry(token, token.getKeys().get(0)); return null; });
    }

    static String records(long tenantId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + AppFixture.portal.getPort() + "/api/v1/tenants/" + tenantId + "/operations"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna@example.test:anna-heslo".getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    File png(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Shows the form of the selected operation: confirms the "no mandate" question, waits for the filled form. */
    static WebView showForm() throws Exception {
        Button showForm = node("buttonShowForm");
        waitFx(() -> !showForm.isDisabled());
        Platform.runLater(showForm::fire);
        PortalTest.press(PortalTest.dialog(App.get().getResourceBundle().getString("p2e_prep.alert.certificate_has_no_mandate.header")), ButtonBar.ButtonData.YES);
        waitFx(() -> node("webView") instanceof WebView view
                && Boolean.TRUE.equals(view.getEngine().executeScript("document.getElementById('buttonsPlaceholder') != null"
                        + " && document.getElementById('buttonsPlaceholder').style.display == 'none'")));
        return node("webView");
    }

    @AfterEach
    void logout() throws Exception {
        fx(() -> {
            App.get().setTokenKeyEntry(null, null);
            App.get().getMainController().showScreen(App.get().getMainController());
            ClientContext.logout();
            return null;
        });
    }

    @Test
    void paperToElectronicSignsDocumentWithCertificateAndRecordsIt() throws Exception {
        AppFixture.start();
        PkiFixture.start();
        loginWithEzzkProfile();
        selectSignerKey();
        File input = png("scan.png");
        fx(() -> { App.get().getMainController().showScreen(new P2E_PrepController(List.of(new FileBlob(input)), false)); return null; });
        ListView<BlobOperation> list = node("listView");
        P2E_Operation operation = fx(() -> (P2E_Operation) list.getItems().get(0));

        WebView form = showForm();
        fx(() -> form.getEngine().executeScript("el('OriginalDocumentPageCount').value = '2'; el('OriginalDocumentNonEmptyPageCount_1').value = '3';"
                + " el('OriginalDocumentPageCount_1').value = '2';"));
        fx(() -> { ((Button) node("buttonAuthorize")).fire(); return null; });
        waitFx(operation::isInFinalState);

        assertEquals(Worker.State.SUCCEEDED, fx(operation::getState), fx(operation::getMessage));
        File output = ((FileBlob) fx(operation::getValue)).getFile();
        assertEquals(new File(dir.toFile(), "scan.png.asice"), output);
        try (ZipFile zip = new ZipFile(output)) {
            assertTrue(zip.getEntry("scan.png") != null, zip.stream().toList().toString());
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".xml.xdcf")), zip.stream().toList().toString());
            String signature = new String(zip.getInputStream(zip.getEntry("META-INF/signatures001.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(signature.contains("SignatureTimeStamp"), signature);
        }
        String records = records(101);
        assertTrue(records.contains("\"id\":\"" + operation.getId() + "\"") && records.contains("\"title\":\"P2E_Operation\""), records);
    }
}
