/*
 * Connects the DSS signing framework to a remote signing service reached by SOAP over HTTP(S).
 * getKeyStore asks the service once for its certificates and builds an in-memory keystore in which
 * each usable certificate is paired with a freshly generated local private key, so DSS can list
 * and select entries; each alias carries the service's certificate ID and authentication mode.
 * Signing finds the chosen certificate in that keystore, hashes the data locally, sends only the
 * hash to the service and returns the SignedData it answers with. Each SOAP call opens its own
 * connection through openConnection, and PINs may be cached per key for a period the callback
 * chooses.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecusignSignatureToken extends AbstractKeyStoreTokenConnection {

	/**
	 * The anonymous subclass's enclosing class is this class, so the logger is named after
	 * SecusignSignatureToken without writing the class literal.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	public URL getUrl() {
		return url;
	}
	
	private final URL url;
	
	public String getUsername() {
		return username;
	}
	
	private final String username;
	
	private final UserTypeAwarePasswordInputCallback callback;
	
	/**
	 * Optional PKCS12 bytes for TLS client authentication; when null, HTTPS connections keep their
	 * default socket factory and only Basic authentication is sent.
	 */
	private final byte[] authCertKeystore;
	
	/**
	 * Built lazily by getKeyStore and reused for the lifetime of the token; it holds locally
	 * generated keys paired with the service's certificates.
	 */
	private KeyStore proformaKeystore;
	
	/**
	 * Random per-instance password that protects both the in-memory keystore and each of its
	 * entries; getKeyProtectionParameter returns the same array so DSS can read the entries back.
	 */
	private final char[] proformaKeystorePassword = UUID.randomUUID().toString().toCharArray();
	
	/**
	 * url, username and callback must be non-null; authCertKeystore may be null to skip
	 * client-certificate TLS.
	 */
	public SecusignSignatureToken(URL url, String username, byte[] authCertKeystore, UserTypeAwarePasswordInputCallback callback) {
		Objects.requireNonNull(url);
		Objects.requireNonNull(username);
		Objects.requireNonNull(callback);
		this.url = url;
		this.username = username;
		this.authCertKeystore = authCertKeystore;
		this.callback = callback;
	}
	
	/**
	 * Builds a fresh connection for one SOAP call. For HTTPS with a client keystore, the callback
	 * is asked for the keystore password (CKU_KEYSTORE), which both loads the PKCS12 and unlocks
	 * its keys for the TLS context. The callback is then asked for the user password (CKU_USER),
	 * so it is consulted on every request.
	 */
	private HttpURLConnection openConnection() throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException, CertificateException {
		HttpURLConnection request = (HttpURLConnection) this.url.openConnection();
		if (request instanceof HttpsURLConnection) {
			if (this.authCertKeystore != null) {
				UserTypeAwarePasswordInputCallback.Result authCertKeystorePasswordCallbackResult = this.callback.getPassword(UserTypeAwarePasswordInputCallback.CKU_KEYSTORE);
				KeyStore keystore = KeyStore.getInstance("PKCS12");
				try (InputStream keystoreInputStream = new ByteArrayInputStream(this.authCertKeystore)) {
					keystore.load(keystoreInputStream, authCertKeystorePasswordCallbackResult.password);
				}
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				keyManagerFactory.init(keystore, authCertKeystorePasswordCallbackResult.password);
				SSLContext sslContext = SSLContext.getInstance("TLS");
		            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		            ((HttpsURLConnection) request).setSSLSocketFactory(sslContext.getSocketFactory());
			}
		}
		request.setRequestProperty("User-Agent", "Signer");
		UserTypeAwarePasswordInputCallback.Result basicAuthPasswordCallbackResult = callback.getPassword(UserTypeAwarePasswordInputCallback.CKU_USER);
		// Basic credentials are username:password in UTF-8, Base64-encoded; for example user with
		// password pw becomes "Basic dXNlcjpwdw==".
		request.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((this.username + ":" + new String(basicAuthPasswordCallbackResult.password)).getBytes(StandardCharsets.UTF_8)));
		request.setRequestProperty("Content-Type", "text/xml");
		// Required so callers can write the SOAP body through getOutputStream, which also turns
		// the request into a POST.
		request.setDoOutput(true);
		return request;
	}

	/**
	 * Synchronized and cached: the first call does the ListCerts2 round trip, and later calls,
	 * including the repeated ones inside sign, return the same keystore. Any failure, such as a
	 * non-zero service result, a non-200 status or a malformed entry, is wrapped in DSSException
	 * and nothing is cached, so the next call tries again.
	 */
	@Override
	protected synchronized KeyStore getKeyStore() throws DSSException {
		if (this.proformaKeystore != null) {
			return this.proformaKeystore;
		}
		try {
			HttpURLConnection request = openConnection();
			request.setRequestProperty("SOAPAction", "http://software602.com/secusign/ListCerts2");
			try (OutputStream outputStream = request.getOutputStream()) {
				String requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
						+ "    <soap:Body>\n"
						+ "        <ListCerts2 xmlns=\"http://software602.com/secusign/\">\n" 
						+ "            <IncludeNotEnabled>0</IncludeNotEnabled>\n" 
						+ "        </ListCerts2>\n"
						+ "    </soap:Body>\n" 
						+ "</soap:Envelope>";
				byte[] requestBody = requestXml.getBytes(StandardCharsets.UTF_8);
				outputStream.write(requestBody, 0, requestBody.length);
			}
			int status = request.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				try (InputStream inputStream = request.getInputStream()) {
					DocumentBuilderFactory documentBuilderFactory = DomUtils.getSecureDocumentBuilderFactory();
					// Namespace awareness is turned off so the XPath expressions below can use
					// unprefixed paths such as /Envelope/Body instead of namespace prefixes.
					documentBuilderFactory.setFeature("http://xml.org/sax/features/namespaces", false);
					Document document = documentBuilderFactory.newDocumentBuilder().parse(inputStream);
					XPath xPath = XPathFactory.newInstance().newXPath();
					String listCerts2Result = (String) xPath.evaluate("/Envelope/Body/ListCerts2Response/ListCerts2Result", document, XPathConstants.STRING);
					// A result of "0" means success; any other value aborts the listing and
					// reports the service's status message.
					if (!listCerts2Result.equals("0")) {
						String listCerts2StatusMessage = (String) xPath.evaluate("/Envelope/Body/ListCerts2Response/StatusMessage", document, XPathConstants.STRING);
						throw new RuntimeException("SecuSign ListCerts2 method returned result " + listCerts2Result + "/" + listCerts2StatusMessage + ".");
					}
					KeyStore newKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					// Loading from null initialises an empty keystore, which must happen before
					// setKeyEntry can be called.
					newKeyStore.load(null, proformaKeystorePassword);
					NodeList pkcs11CertInfoEntries = (NodeList) xPath.evaluate("/Envelope/Body/ListCerts2Response/CertList/CertInfo2", document, XPathConstants.NODESET);
					if (pkcs11CertInfoEntries != null) {
						for (int i = 0; i < pkcs11CertInfoEntries.getLength(); i++) {
							Node pkcs11CertInfoEntry = pkcs11CertInfoEntries.item(i);
							// Each CertInfo2 entry needs Alias, X509CertData, Status and AuthMode
							// children; if one is absent, evaluate yields null, getTextContent
							// throws and the whole listing fails.
							String pkcs11CertInfoEntry_alias = ((Node) xPath.evaluate("Alias", pkcs11CertInfoEntry, XPathConstants.NODE)).getTextContent();
							X509Certificate pkcs11CertInfoEntry_certificate = SignatureValidationResult.loadCertificate(Base64.getDecoder().decode(((Node) xPath.evaluate("X509CertData", pkcs11CertInfoEntry, XPathConstants.NODE)).getTextContent()));
							String pkcs11CertInfoEntry_status = ((Node) xPath.evaluate("Status", pkcs11CertInfoEntry, XPathConstants.NODE)).getTextContent();
							String pkcs11CertInfoEntry_authMode = ((Node) xPath.evaluate("AuthMode", pkcs11CertInfoEntry, XPathConstants.NODE)).getTextContent();
							// Only ENABLED certificates with RSA keys are exposed; any other entry
							// is skipped without notice.
							if (pkcs11CertInfoEntry_status.equals("ENABLED") && X509Utils.getKeyAlgorithm(pkcs11CertInfoEntry_certificate).equals("RSA")) {
								// A local RSA pair of the certificate's own key length is
								// generated, for example 2048 bits for a 2048-bit certificate; its
								// private key later serves only as the key for the PIN cache, not
								// for signing.
								KeyPairGenerator keyGen = KeyPairGenerator.getInstance(X509Utils.getKeyAlgorithm(pkcs11CertInfoEntry_certificate));
								keyGen.initialize(X509Utils.getKeyLength(pkcs11CertInfoEntry_certificate).intValue(), new SecureRandom());
								KeyPair keyPair = keyGen.generateKeyPair();
								X509Certificate[] signingCertificateChain = new X509Certificate[] { pkcs11CertInfoEntry_certificate };
								// The alias joins the certificate ID and auth mode with '|', for
								// example ID abc with mode PIN gives "abc|PIN"; sign splits it
								// back into these two parts.
								newKeyStore.setKeyEntry(pkcs11CertInfoEntry_alias + "|" + pkcs11CertInfoEntry_authMode, keyPair.getPrivate(), proformaKeystorePassword, signingCertificateChain); // Make sure key length matches
							}
						}
					}
					this.proformaKeystore = newKeyStore;
					return this.proformaKeystore;
				} finally {
					// Runs whether parsing succeeds or throws.
					request.disconnect();
				}
			} else {
				throw new IOException("SecuSign ListCerts2 method returned status " + status + ".");
			}
		} catch (Exception ex) {
			throw new DSSException(ex);
		}
	}

	@Override
	protected KeyStore.PasswordProtection getKeyProtectionParameter() {
		return new KeyStore.PasswordProtection(this.proformaKeystorePassword);
	}

	/**
	 * Each request disconnects its own connection, so there is nothing to release here; the
	 * keystore and cached PINs stay in place.
	 */
	@Override
	public void close() {
	}

	/**
	 * Combines the key entry's encryption algorithm with the requested digest, for example RSA
	 * with SHA256 gives RSA_SHA256, then delegates.
	 */
	@Override
	public SignatureValue sign(ToBeSigned toBeSigned, DigestAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyEntry) throws DSSException {
		EncryptionAlgorithm encryptionAlgorithm = keyEntry.getEncryptionAlgorithm();
		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.getAlgorithm(encryptionAlgorithm, digestAlgorithm);
		return sign(toBeSigned, signatureAlgorithm, keyEntry);
	}

	/**
	 * Any exception that is not a DSSException is wrapped in one; that DSSException is then
	 * offered to each tryConvert in turn, and the first non-null result is thrown instead of it.
	 */
	@Override
	public SignatureValue sign(ToBeSigned toBeSigned, SignatureAlgorithm signatureAlgorithm, DSSPrivateKeyEntry keyEntry) throws DSSException {
		try {
			byte[] bytes = toBeSigned.getBytes();
			AlgorithmParameterSpec param = initParameters(signatureAlgorithm, signatureAlgorithm.getDigestAlgorithm());
			try {
				byte[] signatureValue = sign(bytes, signatureAlgorithm, param, keyEntry);
				SignatureValue value = new SignatureValue();
				value.setAlgorithm(signatureAlgorithm);
				value.setValue(signatureValue);
				return value;
			} catch (Exception ex) {
				if (ex instanceof DSSException) {
					throw (DSSException) ex;
				}
				throw new DSSException(ex);
			}
		} catch (DSSException ex) {
			DSSException moreSpecificException;
			// Order matters: the first converter that recognises the cause chain wins, so a
			// cancellation is reported ahead of a removal or a PIN error.
			if ((moreSpecificException = TokenActionCancelledException.tryConvert(ex)) == null && 
				(moreSpecificException = TokenRemovedException.tryConvert(ex)) == null && 
				(moreSpecificException = IncorrectPinException.tryConvert(ex)) == null && 
				(moreSpecificException = BlockedPinException.tryConvert(ex)) == null && 
				(moreSpecificException = PinLengthRangeException.tryConvert(ex)) == null) {
				throw ex;
			}
			throw moreSpecificException;
		}
	}
	
	/**
	 * Remembered PINs keyed by the keystore's local private key, which stands for the selected
	 * certificate; each value wipes itself after its idle period. Access goes only through the two
	 * synchronized methods below.
	 */
	private final Map<PrivateKey, VolatileValue> mapOfCachedPasswords = new HashMap<>();

	/**
	 * Returns the cached PIN or null. Reading a live entry restarts its idle countdown, while an
	 * entry that has already wiped itself is removed from the map at this point.
	 */
	private synchronized char[] getCachedPassword(PrivateKey privateKey) {
		char[] password = mapOfCachedPasswords.containsKey(privateKey) ? mapOfCachedPasswords.get(privateKey).getValue() : null;
		if (mapOfCachedPasswords.containsKey(privateKey) && password == null) {
			mapOfCachedPasswords.remove(privateKey);
		}
		return password;
	}

	/**
	 * An existing entry is always wiped before it is replaced; passing a null password only
	 * removes it.
	 */
	private synchronized void setCachedPassword(PrivateKey privateKey, char[] password, long period) {
		if (mapOfCachedPasswords.containsKey(privateKey)) {
			mapOfCachedPasswords.get(privateKey).vaporize();
			if (password == null) {
				mapOfCachedPasswords.remove(privateKey);
			}
		}
		if (password != null) {
			mapOfCachedPasswords.put(privateKey, new VolatileValue(password, period));
		}
	}

	// Escapes text placed into the SOAP request body
	private static String escapeXml(String text) {
		// For example a<b&c becomes a&lt;b&amp;c; & is replaced first so that the entities added
		// afterwards are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Accepts only KSPrivateKeyEntry entries from this token's keystore. The entry is matched to
	 * an alias by comparing certificates, and the alias supplies the certificate ID and auth mode.
	 * In PIN mode a cached PIN is reused, otherwise the callback is asked with
	 * CKU_CONTEXT_SPECIFIC; other modes send no PIN. The data is hashed locally and only the hash
	 * goes to the service.
	 */
	private byte[] sign(byte[] bytes, SignatureAlgorithm signatureAlgorithm, AlgorithmParameterSpec param, DSSPrivateKeyEntry keyEntry) throws GeneralSecurityException, IOException {
		if (!(keyEntry instanceof KSPrivateKeyEntry)) {
			throw new IllegalArgumentException("Only KSPrivateKeyEntry are supported");
		}
		PrivateKey privateKey = ((KSPrivateKeyEntry) keyEntry).getPrivateKey();
		logger.info("Signature algorithm : {}", signatureAlgorithm);
		HttpURLConnection request = openConnection();
		request.setRequestProperty("SOAPAction", "http://software602.com/secusign/SignHashEx");
		UserTypeAwarePasswordInputCallback.Result passwordCallbackResult;
		try (OutputStream outputStream = request.getOutputStream()) {
			// getKeyStore is cached, so calling it for each alias does not repeat the SOAP call;
			// an alias whose lookup throws simply does not match.
			String alias = Collections.list(getKeyStore().aliases()).stream().filter(certAlias -> {
				try {
					return getKeyStore().getCertificate(certAlias).equals(keyEntry.getCertificate().getCertificate());
				} catch (Exception ex) {
					return false;
				}
			}).findFirst().orElseThrow(() -> new IllegalArgumentException("Could not find keystore alias for given key entry."));
			String certificateId = alias.split("\\|")[0];
			String authMode = alias.split("\\|")[1];
			logger.info("Auth mode : {}", authMode);
			if (authMode.equalsIgnoreCase("PIN")) {
				char[] cachedPassword = getCachedPassword(privateKey);
				// A cached PIN is wrapped with caching period 0, so the success path below does
				// not store it again.
				passwordCallbackResult = cachedPassword != null ? new UserTypeAwarePasswordInputCallback.Result(cachedPassword, 0) : callback.getPassword(UserTypeAwarePasswordInputCallback.CKU_CONTEXT_SPECIFIC);
			} else {
				passwordCallbackResult = null;
			}
			// The digest OID is also used as the algorithm name for MessageDigest.getInstance, for
			// example 2.16.840.1.101.3.4.2.1 for SHA-256. The CertificatePIN element is sent only
			// when a PIN was obtained.
			String requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "    <soap:Body>\n"
					+ "        <SignHashEx xmlns=\"http://software602.com/secusign/\">\n"
					+ "            <Hash>" + Base64.getEncoder().encodeToString(MessageDigest.getInstance(signatureAlgorithm.getDigestAlgorithm().getOid()).digest(bytes)) + "</Hash>\n"
					+ "            <HashAlgOID>" + signatureAlgorithm.getDigestAlgorithm().getOid() + "</HashAlgOID>\n"
					+ "            <CertificateID>" + escapeXml(certificateId) + "</CertificateID>\n"
					+ ((passwordCallbackResult != null) ? "            <CertificatePIN>" + escapeXml(new String(passwordCallbackResult.password)) + "</CertificatePIN>\n" : "")
					+ "            <SignatureFormat>1</SignatureFormat>\n"
					+ "        </SignHashEx>\n"
					+ "    </soap:Body>\n"
					+ "</soap:Envelope>";
			byte[] requestBody = requestXml.getBytes(StandardCharsets.UTF_8);
			outputStream.write(requestBody, 0, requestBody.length);
		}
		int status = request.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			try (InputStream inputStream = request.getInputStream()) {
				String response = new String(inputStream.readAllBytes());
				String signHashExResult = XmlUtils.getXmlElementValue(response, "/Envelope/Body/SignHashExResponse/SignHashExResult");
				// A non-zero result throws before the caching step below, so a rejected PIN is
				// never remembered.
				if (!signHashExResult.equals("0")) {
					String signHashExStatusMessage = XmlUtils.getXmlElementValue(response, "/Envelope/Body/SignHashExResponse/StatusMessage");
					String msg = "SecuSign SignHashEx method returned result " + signHashExResult + "/" + signHashExStatusMessage + ".";
					if (signHashExResult.equals("3")) { // 3 = invalid PIN
						throw new IncorrectPinException(msg);
					} else {
						throw new DSSException(msg);
					}
				}
				byte[] signedData = Base64.getDecoder().decode(XmlUtils.getXmlElementValue(response, "/Envelope/Body/SignHashExResponse/SignedData"));
				// A PIN is cached only after the service has accepted it, and only when the
				// callback asked for a positive period.
				if (passwordCallbackResult != null && passwordCallbackResult.cachingPeriod > 0) {
					setCachedPassword(privateKey, passwordCallbackResult.password, passwordCallbackResult.cachingPeriod);
				}
				return signedData;
			} finally {
				request.disconnect();
			}
		} else {
			throw new IOException("SecuSign SignHashEx method returned status " + status + ".");
		}
	}
}
