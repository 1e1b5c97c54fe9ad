/*
 * Builds signed files for tests from keys of the test PKI. A name or a key with its certificate
 * becomes an in-memory PKCS12 token. sign then hands one of five formats to the program's
 * SignatureCreator, or signs ASiC-S directly with DSS, and saves the result in a fresh directory
 * under target as a FileBlob. PkiFixture.start must run before any PKI file is read, and
 * AppFixture.start before signing, so the methods call them themselves. certificateWithoutOcsp and
 * pdf supply a custom signer certificate and a minimal PDF input.
 */
package com.meldetix.podpisuj.desktopapp;

import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureCreator;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;

import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.pki.TestPki;

/**
 * Signed test inputs, made with a key of the test PKI ("signer" or "revoked") through the
 * program's SignatureCreator (ASiC-S, which it only signs again, straight with DSS), written to a
 * fresh directory.
 */
public final class SignedFixture {

    /**
     * Timestamp server asked for level T signatures; something must be listening there when a test
     * requests a timestamp.
     */
    public static final String TSA_URL = "http://127.0.0.1:18081/tsa";

    private SignedFixture() {
    }

    /**
     * The key name picks both PEM files: "signer" reads "signer.key.pem" and "signer.pem" from the
     * PKI folder.
     */
    public static KeyStoreSignatureTokenConnection token(String name) throws Exception {
        PkiFixture.start();
        return token(TestPki.loadPrivateKey(PkiFixture.PKI.resolve(name + ".key.pem")), TestPki.loadCertificate(PkiFixture.PKI.resolve(name + ".pem")));
    }

    /**
     * Packs the key under the alias "key", with a chain of the certificate followed by the test
     * CA. The keystore is written to bytes and handed to the DSS token, and one password protects
     * both the file and the entry.
     */
    public static KeyStoreSignatureTokenConnection token(PrivateKey key, X509Certificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty keystore; without this, setKeyEntry throws.
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", key, "1234".toCharArray(), new Certificate[]{certificate, TestPki.loadCertificate(PkiFixture.PKI.resolve("ca.pem"))});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        keyStore.store(bytes, "1234".toCharArray());
        return new KeyStoreSignatureTokenConnection(bytes.toByteArray(), "PKCS12", new KeyStore.PasswordProtection("1234".toCharArray()));
    }

    /**
     * A qualified certificate of the test CA for the key, valid in the given period, that names
     * no OCSP responder (so no revocation data can be had for it).
     */
    public static X509Certificate certificateWithoutOcsp(KeyPair keyPair, Instant notBefore, Instant notAfter) throws Exception {
        PkiFixture.start();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(TestPki.loadCertificate(PkiFixture.PKI.resolve("ca.pem")),
                BigInteger.valueOf(System.nanoTime()), Date.from(notBefore), Date.from(notAfter), new X500Principal("CN=Signer Without OCSP, C=SK"), keyPair.getPublic());
        // The critical key usage allows non-repudiation only.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        // The QcCompliance statement marks the certificate as qualified. No authority information
        // access is added, which is why no OCSP responder is named.
        builder.addExtension(Extension.qCStatements, false, new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
        // Signed with the test CA key as SHA256withRSA, so that key must be RSA.
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(TestPki.loadPrivateKey(PkiFixture.PKI.resolve("ca.key.pem")))));
    }

    /**
     * One empty page is enough for a valid PDF that PAdES can sign.
     */
    public static byte[] pdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * Signs in one of the formats pades, xades, cades, asics, asice; with a timestamp of the TSA
     * stand-in (level T) when asked, else level B.
     */
    public static FileBlob sign(String format, String keyName, boolean timestamp) throws Exception {
        return sign(format, token(keyName), timestamp);
    }

    public static FileBlob sign(String format, KeyStoreSignatureTokenConnection token, boolean timestamp) throws Exception {
        // the program's start picks the XML transformer DSS needs
        AppFixture.start();
        // Uses the first key; tokens built by token() hold exactly one.
        DSSPrivateKeyEntry key = token.getKeys().get(0);
        // Without a timestamp source the signatures stay at level B.
        TSPSource tsp = timestamp ? new OnlineTSPSource(TSA_URL) : null;
        DSSDocument text = new InMemoryDocument("Testovací dokument.\n".getBytes(StandardCharsets.UTF_8), "dokument.txt");
        DSSDocument signed = switch (format) {
            case "pades" -> SignatureCreator.createPAdES(new InMemoryDocument(pdf(), "dokument.pdf"), null, null, tsp, token, key, false);
            case "xades" -> SignatureCreator.createXAdES(new InMemoryDocument("<dokument>Text</dokument>".getBytes(StandardCharsets.UTF_8), "dokument.xml"), tsp, token, key, false);
            case "cades" -> SignatureCreator.createCAdES(text, tsp, token, key, false);
            case "asice" -> SignatureCreator.createASiCwithXAdES(List.of(text, new InMemoryDocument(pdf(), "dokument.pdf")), tsp, token, key, false);
            // ASiC-S is signed directly with DSS as detached XAdES inside an ASiC-S container, at
            // level T or B like the other formats.
            case "asics" -> {
                ASiCWithXAdESSignatureParameters parameters = new ASiCWithXAdESSignatureParameters();
                parameters.setSigningCertificate(key.getCertificate());
                parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
                parameters.setSignatureLevel(timestamp ? SignatureLevel.XAdES_BASELINE_T : SignatureLevel.XAdES_BASELINE_B);
                parameters.setSignaturePackaging(SignaturePackaging.DETACHED);
                parameters.aSiC().setContainerType(ASiCContainerType.ASiC_S);
                ASiCWithXAdESService service = new ASiCWithXAdESService(new CommonCertificateVerifier());
                service.setTspSource(tsp);
                // DSS signing runs in three steps: data to sign from the parameters, the token's
                // signature over it, then the finished document. The digest given to token.sign
                // must match the SHA256 set in the parameters.
                yield service.signDocument(text, parameters, token.sign(service.getDataToSign(text, parameters), DigestAlgorithm.SHA256, key));
            }
            default -> throw new IllegalArgumentException(format);
        };
        // The ASiC formats use their own name as the extension, e.g. "asice" gives "podpisany
        // asice.asice".
        String extension = switch (format) {
            case "pades" -> "pdf";
            case "xades" -> "xml";
            case "cades" -> "txt.p7m";
            default -> format;
        };
        // The relative target directory must already exist in the working directory, or this
        // throws. Each call gets a new directory, so files from repeated calls never overwrite
        // each other.
        Path directory = Files.createTempDirectory(Path.of("target"), "signed");
        File file = directory.resolve("podpisany " + format + "." + extension).toAbsolutePath().toFile();
        signed.save(file.getPath());
        return new FileBlob(file);
    }
}
