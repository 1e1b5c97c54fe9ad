/*
 * Checks ValidateCertificateOperation on certificates built on the spot with TestPki, comparing
 * both the Boolean result and the localized status message. assertCheck wraps each certificate in
 * a minimal DSSPrivateKeyEntry whose chain holds only that certificate. It then runs the operation
 * synchronously and reads its message through fx. A refusal is expected to return false. A
 * certificate whose revocation status cannot be settled is expected to return null.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.PkiFixture;

import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import stubs.pki.TestPki;

/**
 * The certificate check's rules: the offline refusals and the undetermined result without
 * revocation data (valid and revoked certificates are checked in SelectKeyTest).
 */
class ValidateCertificateOperationTest {

    /**
     * expected is a Boolean rather than a boolean so that null can express the undetermined
     * outcome that get() returns when revocation data is missing.
     */
    private static void assertCheck(Boolean expected, String messageKey, X509Certificate certificate) throws Exception {
        CertificateToken token = new CertificateToken(certificate);
        // The chain contains only the certificate itself, so any issuer data has to come from the
        // certificate and not from the entry.
        ValidateCertificateOperation operation = new ValidateCertificateOperation(new DSSPrivateKeyEntry() {
            @Override
            public CertificateToken getCertificate() {
                return token;
            }

            @Override
            public CertificateToken[] getCertificateChain() {
                return new CertificateToken[]{token};
            }

            @Override
            public EncryptionAlgorithm getEncryptionAlgorithm() {
                return EncryptionAlgorithm.RSA;
            }
        }, new ProFormaOperationRecorder());
        operation.run();
        assertEquals(expected, operation.get());
        assertEquals(App.get().getResourceBundle().getString(messageKey), fx(operation::getMessage));
    }

    @Test
    void weakSelfSignedAndUnqualifiedCertificatesAreRefused() throws Exception {
        AppFixture.start();
        KeyPair ca = TestPki.generateKeyPair(2048);
        X509Certificate caCertificate = TestPki.createCaCertificate(ca, "CN=Rules CA");

        // Uses a 1024-bit key under a proper CA, while every other certificate here has 2048 bits,
        // so the key size is the only reason for this refusal.
        assertCheck(false, "validatecertificateoperation.status.not_ok.weak_key",
                TestPki.createSignerCertificate(TestPki.generateKeyPair(1024), "CN=Weak", caCertificate, ca.getPrivate()));
        // A null issuer certificate and a null issuer key make TestPki produce a certificate that
        // is its own issuer, and the self_signed status is expected for it.
        assertCheck(false, "validatecertificateoperation.status.not_ok.self_signed",
                TestPki.createSignerCertificate(TestPki.generateKeyPair(2048), "CN=Self", null, null));
        // A TSA certificate from the same 2048-bit CA is still refused, with not_qualified, so
        // issuer and key size alone do not pass the check.
        assertCheck(false, "validatecertificateoperation.status.not_ok.not_qualified",
                TestPki.createTsaCertificate(TestPki.generateKeyPair(2048), "CN=Plain", caCertificate, ca.getPrivate()));
    }

    @Test
    void certificateWithoutOcspAnswerIsUndetermined() throws Exception {
        AppFixture.start();
        // PkiFixture is started so that revocation lookups get answers. The CA below is generated
        // fresh, so those answers cannot match it, and the result is expected to be null.
        PkiFixture.start();
        // Issued by a CA the stand-in does not know: its caIssuers and OCSP answers do not fit
        KeyPair ca = TestPki.generateKeyPair(2048);
        X509Certificate caCertificate = TestPki.createCaCertificate(ca, "CN=Unknown CA");

        assertCheck(null, "validatecertificateoperation.status.not_ok.revocation_data_not_available",
                TestPki.createSignerCertificate(TestPki.generateKeyPair(2048), "CN=Orphan", caCertificate, ca.getPrivate()));
    }
}
