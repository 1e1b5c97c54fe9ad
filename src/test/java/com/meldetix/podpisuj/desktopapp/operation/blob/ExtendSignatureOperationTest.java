/*
 * Drives ExtendSignatureOperation on files signed by SignedFixture: first from B to T through a
 * timestamp authority profile, then from T to LTA. It also checks the isExtendable rules that
 * refuse an extension. Validation and message lookup reuse the helpers of
 * ValidateSignatureOperationTest. extend() writes output next to the input file and runs the
 * operation only if its construction did not already cancel it. level() turns the first signature
 * into text such as PAdES_BASELINE_T TOTAL_PASSED for regex checks.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperationTest.text;
import static com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperationTest.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetix.docusols.rest.api.client.dto.v1_5.TsaProfile;
import com.meldetix.podpisuj.desktopapp.SignedFixture;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

import stubs.pki.TestPki;

/**
 * Extension to T with the TSA stand-in and to LTA, and the rules that refuse an extension.
 */
class ExtendSignatureOperationTest {

    /**
     * The TSA profile as JSON, which Jackson reads into TsaProfile. It points at the fixture's
     * TSA_URL and marks the authority as qualified.
     */
    static final String TSA = "{\"name\":\"Testovacia TSA\",\"url\":\"" + SignedFixture.TSA_URL + "\",\"qualified\":true,\"custom\":false,\"billable\":false}";

    static SignatureValidationResult result(FileBlob blob) throws Exception {
        return validate(blob, null).get();
    }

    static ExtendSignatureOperation extend(SignatureValidationResult result, boolean toLta) throws Exception {
        // The output directory is the input's parent, which is why the first test finds the
        // extended file beside the signed one. The cast requires the validated input to be a
        // FileBlob.
        ExtendSignatureOperation operation = new ExtendSignatureOperation(result, ((FileBlob) result.getInput()).getFile().getParentFile(),
                new ObjectMapper().readValue(TSA, TsaProfile.class), toLta, new ProFormaOperationRecorder());
        // An extension that cannot be done is cancelled already in the constructor, as the refused
        // case shows. In that case run is skipped and only the message is checked.
        if (!operation.isCancelled()) {
            operation.run();
        }
        return operation;
    }

    static String level(FileBlob blob) throws Exception {
        SignatureValidationResult result = result(blob);
        return result.getSignatureLevel(result.getSignatureIds().get(0)).name() + " " + result.getSignatureIndication(result.getSignatureIds().get(0));
    }

    @Test
    void extendsToTWithTheTsaAndThenToLta() throws Exception {
        // Covers PDF and ASiC-E signatures. The [PX] in the level regex accepts both the PAdES and
        // XAdES level names.
        for (String format : new String[]{"pades", "asice"}) {
            FileBlob signed = SignedFixture.sign(format, "signer", false);
            // With false as its third argument, SignedFixture signs without a timestamp, so the
            // signature starts at B and this step adds the T timestamp.
            ExtendSignatureOperation toT = extend(result(signed), false);
            FileBlob t = (FileBlob) toT.get();
            assertEquals(signed.getFile().getParentFile(), t.getFile().getParentFile());
            assertEquals(text("extendsignatureoperation.finished"), fx(toT::getMessage));
            assertTrue(level(t).matches("[PX]AdES_BASELINE_T TOTAL_PASSED"), level(t));

            FileBlob lta = (FileBlob) extend(result(t), true).get();
            assertTrue(level(lta).matches("[PX]AdES_BASELINE_LTA TOTAL_PASSED"), level(lta));
        }
    }

    @Test
    void failedUnsignedAndTimestampLessSignaturesAreNotExtendedToLta() throws Exception {
        FileBlob b = SignedFixture.sign("pades", "signer", false);
        SignatureValidationResult bResult = result(b);
        // A B signature can get a timestamp but not an archive timestamp, since LTA needs a T
        // signature to build on.
        assertTrue(ExtendSignatureOperation.isExtendable(bResult, false));
        assertFalse(ExtendSignatureOperation.isExtendable(bResult, true));
        ExtendSignatureOperation refused = extend(bResult, true);
        assertTrue(refused.isCancelled());
        assertEquals(text("extendsignatureoperation.not_possible"), fx(refused::getMessage));

        // a revoked signer's T signature gets no archive timestamp, but may get a timestamp
        SignatureValidationResult revoked = result(SignedFixture.sign("pades", "revoked", true));
        assertFalse(ExtendSignatureOperation.isExtendable(revoked, true));
        assertTrue(ExtendSignatureOperation.isExtendable(revoked, false));

        // Changing >Text< to >Texts< breaks the signed digest, so the broken signature is refused.
        // A plain PDF is refused as well because it holds no signature.
        String xml = Files.readString(SignedFixture.sign("xades", "signer", false).getFile().toPath()).replace(">Text<", ">Texts<");
        SignatureValidationResult broken = validate(new MemoryBlob(xml.getBytes(StandardCharsets.UTF_8), "broken.xml"), null).get();
        assertFalse(ExtendSignatureOperation.isExtendable(broken, false));
        assertFalse(ExtendSignatureOperation.isExtendable(validate(new MemoryBlob(SignedFixture.pdf(), "plain.pdf"), null).get(), false));

        // a B signature whose signing certificate has expired since
        KeyPair keyPair = TestPki.generateKeyPair(2048);
        Instant now = Instant.now();
        // The certificate was valid from three days ago until one day ago, so it has already
        // expired when the check runs.
        var expired = SignedFixture.certificateWithoutOcsp(keyPair, now.minus(Duration.ofDays(3)), now.minus(Duration.ofDays(1)));
        // A dynamic proxy swaps only getUsedCertificate for the expired certificate and forwards
        // every other call to bResult. The refusal therefore comes from the certificate alone.
        SignatureValidationResult expiredResult = (SignatureValidationResult) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SignatureValidationResult.class},
                (proxy, method, args) -> method.getName().equals("getUsedCertificate") ? expired : method.invoke(bResult, args));
        assertFalse(ExtendSignatureOperation.isExtendable(expiredResult, false));
    }
}
