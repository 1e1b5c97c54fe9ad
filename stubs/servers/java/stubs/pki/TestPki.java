// Stand-in for the public PKI of a qualified trust service provider (CA, qualified signing
// certificates, TSA certificate). Makes a local test CA and its certificates at set-up; nothing here
// is committed key material.
package stubs.pki;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Writes the test PKI into a directory: ca.pem, ca.key.pem, signer.pem, signer.key.pem, revoked.pem,
 * revoked.key.pem, revoked-serials.txt, tsa.pem, tsa.key.pem. Certificates are PEM, keys are
 * unencrypted PKCS#8 PEM. A directory that already holds all files is left as it is.
 */
public class TestPki {

	/**
	 * Issued certificates carry OCSP and caIssuers addresses on this fixed loopback port, not a
	 * provider's public addresses. PkiServers must therefore listen on 18081 for DSS's online OCSP
	 * and AIA lookups to reach it.
	 */
	public static final String BASE_URL = "http://127.0.0.1:18081";

	private static final List<String> FILES = List.of("ca.pem", "ca.key.pem", "signer.pem", "signer.key.pem", "revoked.pem", "revoked.key.pem", "revoked-serials.txt", "tsa.pem", "tsa.key.pem");

	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		Path directory = Path.of(args.length > 0 ? args[0] : "target/pki");
		if (FILES.stream().allMatch(file -> Files.isRegularFile(directory.resolve(file)))) {
			System.out.println("test pki kept in " + directory.toAbsolutePath());
			return;
		}
		Files.createDirectories(directory);

		KeyPair caKeyPair = generateKeyPair(2048);
		X509Certificate caCertificate = createCaCertificate(caKeyPair, "CN=Test Qualified CA, O=Test Trust Services, C=SK");
		write(directory, "ca", caCertificate, caKeyPair.getPrivate());

		KeyPair signerKeyPair = generateKeyPair(2048);
		write(directory, "signer", createSignerCertificate(signerKeyPair, "CN=Tester Signer, GIVENNAME=Tester, SURNAME=Signer, SERIALNUMBER=PNOSK-1234567890, C=SK", caCertificate, caKeyPair.getPrivate()), signerKeyPair.getPrivate());

		KeyPair revokedKeyPair = generateKeyPair(2048);
		X509Certificate revokedCertificate = createSignerCertificate(revokedKeyPair, "CN=Revoked Signer, GIVENNAME=Revoked, SURNAME=Signer, SERIALNUMBER=PNOSK-1234567891, C=SK", caCertificate, caKeyPair.getPrivate());
		write(directory, "revoked", revokedCertificate, revokedKeyPair.getPrivate());
		Files.writeString(directory.resolve("revoked-serials.txt"), revokedCertificate.getSerialNumber().toString(16) + "\n", StandardCharsets.US_ASCII);

		KeyPair tsaKeyPair = generateKeyPair(2048);
		write(directory, "tsa", createTsaCertificate(tsaKeyPair, "CN=Test TSA, O=Test Trust Services, C=SK", caCertificate, caKeyPair.getPrivate()), tsaKeyPair.getPrivate());

		System.out.println("test pki written to " + directory.toAbsolutePath());
	}

	public static KeyPair generateKeyPair(int keyLength) throws GeneralSecurityException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(keyLength, random);
		return keyPairGenerator.generateKeyPair();
	}

	public static X509Certificate createCaCertificate(KeyPair keyPair, String subject) throws GeneralSecurityException, IOException, OperatorCreationException {
		JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder builder = newBuilder(new X500Name(subject), new X500Name(subject), Duration.ofDays(3650), keyPair);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
		return sign(builder, keyPair.getPrivate());
	}

	/**
	 * A qualified signing certificate: nonRepudiation and digitalSignature, QcCompliance and QcSSCD,
	 * OCSP and caIssuers addresses of the local stand-in. A null issuer makes it self-signed.
	 */
	public static X509Certificate createSignerCertificate(KeyPair keyPair, String subject, X509Certificate issuerCertificate, PrivateKey issuerKey) throws GeneralSecurityException, IOException, OperatorCreationException {
		X509v3CertificateBuilder builder = newEndEntityBuilder(keyPair, subject, issuerCertificate);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature));
		ASN1EncodableVector qcStatements = new ASN1EncodableVector();
		qcStatements.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance));
		qcStatements.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD));
		builder.addExtension(Extension.qCStatements, false, new DERSequence(qcStatements));
		return sign(builder, issuerKey != null ? issuerKey : keyPair.getPrivate());
	}

	public static X509Certificate createTsaCertificate(KeyPair keyPair, String subject, X509Certificate issuerCertificate, PrivateKey issuerKey) throws GeneralSecurityException, IOException, OperatorCreationException {
		X509v3CertificateBuilder builder = newEndEntityBuilder(keyPair, subject, issuerCertificate);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return sign(builder, issuerKey);
	}

	private static X509v3CertificateBuilder newEndEntityBuilder(KeyPair keyPair, String subject, X509Certificate issuerCertificate) throws GeneralSecurityException, IOException {
		JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
		X500Name issuer = issuerCertificate != null ? X500Name.getInstance(issuerCertificate.getSubjectX500Principal().getEncoded()) : new X500Name(subject);
		X509v3CertificateBuilder builder = newBuilder(issuer, new X500Name(subject), Duration.ofDays(730), keyPair);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
		if (issuerCertificate != null) {
			builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerCertificate));
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, BASE_URL + "/ocsp")),
					new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, BASE_URL + "/ca.crt"))
			}));
		}
		return builder;
	}

	private static X509v3CertificateBuilder newBuilder(X500Name issuer, X500Name subject, Duration validity, KeyPair keyPair) {
		// Valid from a day back, so a slightly wrong clock does not matter.
		Instant notBefore = Instant.now().minus(Duration.ofDays(1));
		return new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random).add(BigInteger.ONE), Date.from(notBefore), Date.from(notBefore.plus(validity)), subject, keyPair.getPublic());
	}

	private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey issuerKey) throws GeneralSecurityException, OperatorCreationException {
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static void write(Path directory, String name, X509Certificate certificate, PrivateKey privateKey) throws GeneralSecurityException, IOException {
		writePem(directory.resolve(name + ".pem"), new PemObject("CERTIFICATE", certificate.getEncoded()));
		// Java encodes RSA private keys as PKCS#8.
		writePem(directory.resolve(name + ".key.pem"), new PemObject("PRIVATE KEY", privateKey.getEncoded()));
	}

	private static void writePem(Path file, PemObject pemObject) throws IOException {
		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.US_ASCII); PemWriter pemWriter = new PemWriter(writer)) {
			pemWriter.writeObject(pemObject);
		}
	}

	public static X509Certificate loadCertificate(Path file) throws IOException, GeneralSecurityException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII); PEMParser pemParser = new PEMParser(reader)) {
			return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) pemParser.readObject());
		}
	}

	public static PrivateKey loadPrivateKey(Path file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII); PEMParser pemParser = new PEMParser(reader)) {
			return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pemParser.readObject());
		}
	}
}
