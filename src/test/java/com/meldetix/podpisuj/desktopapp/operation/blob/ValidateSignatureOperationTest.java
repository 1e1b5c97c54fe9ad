/*
 * Validates files signed by SignedFixture with the DSS-backed SignatureValidator. It reads each
 * outcome through SignatureValidationResult and the operation's final message. validate() and
 * text() are package-visible and are also used by ExtendSignatureOperationTest. validate() starts
 * the app fixture, runs the operation on its own thread and joins it, so get() never has to wait.
 * The cases are: every format with a timestamp, unsigned and unrecognized files, a tampered XAdES
 * signature with a revoked signer, and validation at the signing time.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.SignedFixture;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Validation with the DSS engine against the trusted list, OCSP and TSA stand-ins.
 */
class ValidateSignatureOperationTest {

    static ValidateSignatureOperation validate(Blob blob, Date validationTime) throws Exception {
        AppFixture.start();
        // A null validationTime validates at the current time. The last test passes a date and
        // shows that it becomes the result's validation time.
        ValidateSignatureOperation operation = new ValidateSignatureOperation(blob, SignatureValidator.class, null, validationTime, new ProFormaOperationRecorder());
        // on a thread of its own: a cancel interrupts the thread that runs it
        Thread thread = new Thread(operation);
        thread.start();
        // join() blocks until the operation finishes, so its result and message are final when
        // this method returns.
        thread.join();
        return operation;
    }

    static String text(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    @Test
    void eachFormatIsAQualifiedSignatureWithQualifiedTimestamp() throws Exception {
        // Each format is signed with a timestamp (true), so every signature is expected to reach
        // BASELINE_T and QESIG.
        for (String format : new String[]{"pades", "xades", "cades", "asics", "asice"}) {
            ValidateSignatureOperation operation = validate(SignedFixture.sign(format, "signer", true), null);
            SignatureValidationResult result = operation.get();
            String id = result.getSignatureIds().get(0);
            assertEquals(1, result.getNumberOfPassedSignatures(), format);
            assertEquals(Indication.TOTAL_PASSED, result.getSignatureIndication(id), format);
            assertEquals(SignatureQualification.QESIG, result.getSignatureQualification(id), format);
            assertTrue(result.getSignatureLevel(id).name().endsWith("_BASELINE_T"), format);
            assertTrue(result.getSigningTime(id) != null && !result.getSignatureScopes(id).isEmpty(), format);
            // The first certificate chain id belongs to the signing certificate, whose common name
            // the fixture sets.
            assertEquals("Tester Signer", X509Utils.getSubjectCommonName(result.getUsedCertificate(result.getSignatureCertificateChainIds(id).get(0))));
            String timestamp = result.getTimestampIds(id).get(0);
            assertTrue(result.isTimestampQualified(timestamp) && result.getTimestampProductionTime(timestamp) != null, format);
            assertEquals("Test TSA", X509Utils.getSubjectCommonName(result.getTimestampCertificate(timestamp)));
            assertEquals(text("validatesignatureoperation.finished.all_passed"), fx(operation::getMessage));
        }
    }

    @Test
    void fileWithoutSignatureHasNoneAndUnknownFormatIsCancelled() throws Exception {
        ValidateSignatureOperation plain = validate(new MemoryBlob(SignedFixture.pdf(), "plain.pdf"), null);
        assertEquals(0, plain.get().getSignaturesCount());
        assertEquals(text("validatesignatureoperation.finished.not_signed"), fx(plain::getMessage));

        // Declaring a local called text does not hide the text(...) method, because Java looks up
        // method names apart from variable names.
        ValidateSignatureOperation text = validate(new MemoryBlob("text".getBytes(StandardCharsets.UTF_8), "plain.txt"), null);
        // Bytes that are not recognized as any signature format make the operation cancel with the
        // handled message. This differs from the unsigned PDF, which finishes with zero
        // signatures.
        assertTrue(text.isCancelled());
        assertEquals(text("validatesignatureoperation.error.format_not_recognized_handled"), fx(text::getMessage));
    }

    @Test
    void brokenSignatureFailsAndRevokedSignerIsIndeterminate() throws Exception {
        FileBlob signed = SignedFixture.sign("xades", "signer", false);
        // Changing >Text< to >Texts< alters the signed content, so the digest check reports
        // HASH_FAILURE.
        String xml = Files.readString(signed.getFile().toPath()).replace(">Text<", ">Texts<");
        ValidateSignatureOperation broken = validate(new MemoryBlob(xml.getBytes(StandardCharsets.UTF_8), "broken.xml"), null);
        String id = broken.get().getSignatureIds().get(0);
        assertEquals(Indication.TOTAL_FAILED, broken.get().getSignatureIndication(id));
        assertEquals(SubIndication.HASH_FAILURE, broken.get().getSignatureSubIndication(id));
        assertEquals(text("validatesignatureoperation.finished.at_least_one_failed"), fx(broken::getMessage));

        // The signer is revoked and there is no proof that the signature existed before the
        // revocation, so the outcome is INDETERMINATE with REVOKED_NO_POE.
        ValidateSignatureOperation revoked = validate(SignedFixture.sign("pades", "revoked", true), null);
        id = revoked.get().getSignatureIds().get(0);
        assertEquals(Indication.INDETERMINATE, revoked.get().getSignatureIndication(id));
        assertEquals(SubIndication.REVOKED_NO_POE, revoked.get().getSignatureSubIndication(id));
        assertEquals(SignatureQualification.INDETERMINATE_QESIG, revoked.get().getSignatureQualification(id));
        assertEquals(text("validatesignatureoperation.finished.none_failed_at_least_one_indeterminate"), fx(revoked::getMessage));
    }

    @Test
    void validationAtTheDeclaredSigningTimeIsMarked() throws Exception {
        FileBlob signed = SignedFixture.sign("pades", "signer", false);
        // A first validation at the current time supplies the signature's declared signing time,
        // which becomes the custom time for the second run.
        SignatureValidationResult now = validate(signed, null).get();
        Date signingTime = now.getSigningTime(now.getSignatureIds().get(0));

        ValidateSignatureOperation operation = validate(signed, signingTime);
        assertTrue(operation.atCustomValidationTime());
        assertEquals(signingTime, operation.get().getValidationTime());
        // The signature's validation errors serve as the failure message, so a failure here shows
        // why it did not pass.
        assertEquals(Indication.TOTAL_PASSED, operation.get().getSignatureIndication(operation.get().getSignatureIds().get(0)), operation.get().getValidationErrors(operation.get().getSignatureIds().get(0)).toString());
        // Builds the expected text from the all-passed message by replacing its final period with
        // a space, the custom-time note in parentheses and a period: X. becomes X (Y).
        assertEquals(text("validatesignatureoperation.finished.all_passed").replaceFirst("\\.$", " (" + text("validatesignatureoperation.finished.at_custom_validation_time") + ")."),
                fx(operation::getMessage));
    }
}
