package com.meldetix.podpisuj.desktopapp.operation;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meldetix.docusols.rest.api.client.dto.v1_5.ValidationServiceProfile;
import com.meldetix.podpisuj.desktopapp.AdesWpFixture;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.PkiFixture;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.screen.SettingsController;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.Signature;
import java.util.concurrent.ExecutionException;

import javafx.scene.control.Labeled;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.TestPki;

/**
 * Qualified validation through the SecuSign validation program stand-in: Settings shows its version, a
 * qualified and a failed signature come back from its report, and its status lines map to the
 * operation's errors.
 */
class QualifiedValidationTest {

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
        // Each argument configures one environment: outdated requires a minimum version of 99,
        // limited allows no validations, and norole names another validator. The status test
        // expects a distinct error for each.
        AdesWpFixture.start("outdated.minimumVersion=99", "limited.validationLimit=0", "norole.validators=someone-else");
    }

    @AfterAll
    static void stop() throws Exception {
        AdesWpFixture.stop();
    }

    /** The validation profile of tenant 101 in the portal stand-in, in the given environment. */
    private static ValidationServiceProfile profile(String environment) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The profile is read as an ObjectNode so that its environment can be overwritten before
        // it is bound to the DTO.
        ObjectNode profile = (ObjectNode) mapper.readTree(Path.of("stubs/portal/portal.json").toFile()).get("tenants").get(0).get("validationServiceProfile");
        return mapper.treeToValue(profile.put("environment", environment), ValidationServiceProfile.class);
    }

    private static ValidateSignatureOperation validate(byte[] pdf, String environment) throws Exception {
        ValidateSignatureOperation operation = new ValidateSignatureOperation(new MemoryBlob(pdf, "signed.pdf"),
                SW602ValidationService.class, profile(environment), null, new ProFormaOperationRecorder());
        operation.run();
        return operation;
    }

    /** A one-page PDF with a PAdES-B signature of the test PKI's qualified signer. */
    private static byte[] signedPdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // PDFBox writes an unsigned one-page PDF, which DSS then signs.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.setSigningCertificate(new CertificateToken(TestPki.loadCertificate(PkiFixture.PKI.resolve("signer.pem"))));
        PAdESService service = new PAdESService(new CommonCertificateVerifier());
        DSSDocument document = new InMemoryDocument(pdf.toByteArray(), "signed.pdf");
        // SHA256withRSA must match the SHA256 digest set above, and the algorithm handed back is
        // read from the same parameters.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(TestPki.loadPrivateKey(PkiFixture.PKI.resolve("signer.key.pem")));
        signature.update(service.getDataToSign(document, parameters).getBytes());
        // Returns raw bytes rather than a DSS document, so a test can alter them before
        // validating.
        return service.signDocument(document, parameters, new SignatureValue(parameters.getSignatureAlgorithm(), signature.sign())).openStream().readAllBytes();
    }

    private static String text(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    @Test
    void settingsShowTheProgramVersion() throws Exception {
        fx(() -> { App.get().getMainController().showScreen(new SettingsController()); return null; });
        // Polls for up to 30 seconds until the status label shows the installed text. Checked
        // exceptions are rethrown unchecked because the wait takes a boolean supplier.
        AppFixture.waitFor(() -> {
            try {
                return fx(() -> {
                    // The scroll pane adds its content to the scene graph only when laid out.
                    App.get().getPrimaryStage().getScene().getRoot().applyCss();
                    App.get().getPrimaryStage().getScene().getRoot().layout();
                    // Only the start of the label is fixed: the installed text, the version and a
                    // comma; the rest is not checked.
                    return ((Labeled) App.get().getPrimaryStage().getScene().lookup("#labelQualifiedValidationServiceStatus")).getText();
                }).startsWith("(" + text("settings.validation.service.status.installed") + " v1.0.0, ");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, 30_000);
    }

    @Test
    void qualifiedSignaturePassesWithReports() throws Exception {
        ValidateSignatureOperation operation = validate(signedPdf(), "test");
        SignatureValidationResult result = operation.get();
        // The PDF holds one signature, so the first id is the one checked.
        String id = result.getSignatureIds().get(0);

        assertTrue(result.isQualified());
        assertEquals(1, result.getNumberOfPassedSignatures());
        assertEquals(1, result.getNumberOfQualifiedSignatures());
        assertEquals(SignatureQualification.QESIG, result.getSignatureQualification(id));
        assertEquals(SignatureLevel.PAdES_BASELINE_B, result.getSignatureLevel(id));
        assertTrue(result.isSigningCertificateQualified(id));
        // The signer's trust service provider must come from the Slovak trusted list.
        assertEquals("SK", result.getSigningCertificateTrustServiceProviders(id).get(0).getTL().getCountryCode());
        assertEquals(text("validatesignatureoperation.finished.all_passed"), fx(operation::getMessage));
        // Report index 1 is a PDF file, recognized by its first four bytes.
        assertEquals("validation-report.pdf", result.getReports().get(1).getName());
        assertArrayEquals("%PDF".getBytes(), result.getReports().get(1).openStream().readNBytes(4));
    }

    @Test
    void alteredDocumentFailsWithoutQualification() throws Exception {
        byte[] pdf = signedPdf();
        // The binary comment after the header lies inside the signed byte range.
        pdf[new String(pdf, 0, 20, "ISO-8859-1").indexOf('\n') + 2] ^= 1;
        ValidateSignatureOperation operation = validate(pdf, "test");
        SignatureValidationResult result = operation.get();
        String id = result.getSignatureIds().get(0);

        // The flipped byte makes the signature fail outright, and a failed signature gets no
        // qualification.
        assertEquals(Indication.TOTAL_FAILED, result.getSignatureIndication(id));
        assertEquals(SignatureQualification.NA, result.getSignatureQualification(id));
        assertEquals(0, result.getNumberOfQualifiedSignatures());
        assertFalse(result.getValidationErrors(id).isEmpty());
        assertEquals(text("validatesignatureoperation.finished.at_least_one_failed"), fx(operation::getMessage));
    }

    @Test
    void statusLinesAndBootstrapFailureGiveTheirErrors() throws Exception {
        byte[] pdf = signedPdf();
        // Each environment yields its own error; the message sits on the cause of the
        // ExecutionException from get.
        assertEquals(text("validatesignatureoperation.error.version_obsolete"), assertThrows(ExecutionException.class, validate(pdf, "outdated")::get).getCause().getMessage());
        assertEquals(text("validatesignatureoperation.error.validation_limit"), assertThrows(ExecutionException.class, validate(pdf, "limited")::get).getCause().getMessage());
        assertEquals(text("validatesignatureoperation.error.role_not_available"), assertThrows(ExecutionException.class, validate(pdf, "norole")::get).getCause().getMessage());

        // An existing file that is no program: canBootstrap holds, starting it fails.
        String java = System.setProperty("podpisujSecusignJavaPath", Path.of("pom.xml").toAbsolutePath().toString());
        try {
            assertEquals(text("validatesignatureoperation.error.could_not_bootstrap"), assertThrows(ExecutionException.class, validate(pdf, "test")::get).getCause().getMessage());
        } finally {
            System.setProperty("podpisujSecusignJavaPath", java);
        }
    }
}
