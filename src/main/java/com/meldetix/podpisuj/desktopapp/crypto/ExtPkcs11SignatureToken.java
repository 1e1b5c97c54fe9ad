/*
 * Extends the DSS PKCS#11 token so that signing can perform a per-signature context-specific login
 * and so that token failures surface as narrower DSSException subclasses. Static helpers load a
 * PKCS#11 library, list the slots that hold a token, and finalize every loaded module. getKeys and
 * sign run the base-class or local signing logic, then pass any DSSException through tryConvert
 * methods that search its cause chain for a known PKCS11Exception message. Signing reads the key's
 * CKA_ALWAYS_AUTHENTICATE attribute and the token flags through reflection into SunPKCS11
 * internals. It then asks the callback for a PIN or reuses a cached one, and logs into the
 * signature's own session between initSign and update.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A PKCS#11 token (hardware cryptographic device) signature creation implementation
 */

public class ExtPkcs11SignatureToken extends Pkcs11SignatureToken {
	/**
	 * The anonymous class's enclosing class is ExtPkcs11SignatureToken, so the logger is named
	 * after this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	/**
	 * Tries each converter in turn and returns the first non-null result, so the order decides
	 * which subtype wins if the cause chain holds more than one match. Returns null when no
	 * converter recognises the failure.
	 */
	private DSSException tryToMakeMoreSpecific(DSSException dssException) {
		DSSException d;
		return (d = InvalidSlotIdException.tryConvert(dssException)) != null ? d :
			   (d = TokenActionCancelledException.tryConvert(dssException)) != null ? d :
			   (d = TokenRemovedException.tryConvert(dssException)) != null ? d :
			   (d = IncorrectPinException.tryConvert(dssException)) != null ? d :
			   (d = BlockedPinException.tryConvert(dssException)) != null ? d :
			   (d = PinLengthRangeException.tryConvert(dssException)) != null ? d :
			   null;
	}

	/**
	 * Kept separately from the superclass so that sign can request a CKU_CONTEXT_SPECIFIC password
	 * on its own.
	 */
	private final UserTypeAwarePasswordInputCallback callback;
	/**
	 * Passed directly to C_GetTokenInfo as the slot identifier when the token flags are read.
	 */
	private final int slotId;

	@SuppressWarnings("deprecation")
	private static PKCS11 getPkcs11Instance(String pkcs11LibraryPath) throws IOException, PKCS11Exception {
		CK_C_INITIALIZE_ARGS INIT_ARGS_FALSE   = new CK_C_INITIALIZE_ARGS();
		String functionList = "C_GetFunctionList";
		return PKCS11.getInstance(pkcs11LibraryPath, functionList, INIT_ARGS_FALSE, false);
	}
	/**
	 * Either returns true or throws; it never returns false, so callers must treat an IOException
	 * or PKCS11Exception as "not a PKCS#11 library".
	 */
	public static boolean isPkcs11Library(String pkcs11LibraryPath) throws IOException, PKCS11Exception {
		getPkcs11Instance(pkcs11LibraryPath);
		return true;
	}

	/**
	 * Asks only for slots with a token present. The LinkedHashMap keeps the order the library
	 * reports, and each long slot ID is narrowed to int for the key.
	 */
	public static Map<Integer, CK_SLOT_INFO> getSlots(String pkcs11LibraryPath) throws IOException, PKCS11Exception {
		Map<Integer, CK_SLOT_INFO> slots = new LinkedHashMap<>();
		PKCS11 pkcs11 = getPkcs11Instance(pkcs11LibraryPath);
		for(long slotId : pkcs11.C_GetSlotList(true)) {
			slots.put((int)slotId, pkcs11.C_GetSlotInfo(slotId));
		}
		return slots;
	}

	@SuppressWarnings("unchecked")
	public static void finalizePkcs11Modules() {
		try {
			final Field moduleMapField = PKCS11.class.getDeclaredField("moduleMap");
			moduleMapField.setAccessible(true);
			final Map<String, PKCS11> moduleMap = (Map<String, PKCS11>)moduleMapField.get(null);

			for(Map.Entry<String, PKCS11> entry : moduleMap.entrySet()) {
				logger.info("Finalizing PKCS11 module " + entry.getKey());
				try {
					entry.getValue().C_Finalize(PKCS11Constants.NULL_PTR);
				}
				catch(PKCS11Exception ex) {
					logger.error("Could not finalize PKCS11 module " + entry.getKey(), ex);
				}
			}
			moduleMap.clear();
		}
		catch(Exception ex) {
			logger.error("Error while trying to finalize PKCS11 modules", ex);
		}
	}

	public ExtPkcs11SignatureToken(String pkcs11Library, UserTypeAwarePasswordInputCallback callback, int slotIndex) {
		super(pkcs11Library, callback, slotIndex);
		this.callback = callback;
		this.slotId = slotIndex;
	}

	@Override
	public List<DSSPrivateKeyEntry> getKeys() throws DSSException {
		try {
			return super.getKeys();
		}
		catch(DSSException e) {
			DSSException d = tryToMakeMoreSpecific(e);
			if(d == null) {
				throw e;
			}
			throw d;
		}
	}

	@Override
	public SignatureValue sign(ToBeSigned toBeSigned, SignatureAlgorithm digestAlgorithm, DSSPrivateKeyEntry keyEntry) throws DSSException {
		try {
			String javaSignatureAlgorithm = digestAlgorithm.getJCEId();
			byte[] bytes = toBeSigned.getBytes();
			AlgorithmParameterSpec param = initParameters(digestAlgorithm, digestAlgorithm.getDigestAlgorithm());
			try {
				// Any non-DSS failure, including the IllegalArgumentException for an unsupported
				// key entry, is wrapped here so that the outer catch sees only DSSException.
				byte[] signatureValue = sign(bytes, javaSignatureAlgorithm, param, keyEntry);
				SignatureValue value = new SignatureValue();
				value.setAlgorithm(digestAlgorithm);
				value.setValue(signatureValue);
				return value;
			}
			catch (Exception ex) {
				if (ex instanceof DSSException) {
					throw (DSSException) ex;
				}
				throw new DSSException(ex);
			}
		}
		catch(DSSException e) {
			DSSException d;
			// Uses the same first-match chain as tryToMakeMoreSpecific, except that
			// InvalidSlotIdException is not among the candidates.
			if((d = TokenActionCancelledException.tryConvert(e)) == null
					&& (d = TokenRemovedException.tryConvert(e)) == null
					&& (d = IncorrectPinException.tryConvert(e)) == null
					&& (d = BlockedPinException.tryConvert(e)) == null
					&& (d = PinLengthRangeException.tryConvert(e)) == null) {
				throw e;
			}
			throw d;
		}
	}

	/**
	 * Maps a key to its remembered PIN. Entries are added only when the callback asks for a
	 * positive caching period.
	 */
	private final Map<PrivateKey, VolatileValue> mapOfCachedPasswords = new HashMap<>();

	/**
	 * An entry whose value comes back null is removed on read, so the next lookup falls through to
	 * the callback.
	 */
	private synchronized char[] getCachedPassword(PrivateKey privateKey) {
		char[] password = mapOfCachedPasswords.containsKey(privateKey) ? mapOfCachedPasswords.get(privateKey).getValue() : null;
		if(mapOfCachedPasswords.containsKey(privateKey) && password == null) {
			mapOfCachedPasswords.remove(privateKey);
		}
		return password;
	}
	/**
	 * Passing null clears the key. The old value is always vaporized before it is replaced or
	 * removed. With no existing entry and a null password, nothing changes.
	 */
	private synchronized void setCachedPassword(PrivateKey privateKey, char[] password, long period) {
		if(mapOfCachedPasswords.containsKey(privateKey)) {
			mapOfCachedPasswords.get(privateKey).vaporize();
			if(password == null) {
				mapOfCachedPasswords.remove(privateKey);
			}
		}
		if(password != null) {
			mapOfCachedPasswords.put(privateKey, new VolatileValue(password, period));
		}
	}

	private byte[] sign(byte[] bytes, String javaSignatureAlgorithm, AlgorithmParameterSpec param, DSSPrivateKeyEntry keyEntry) throws GeneralSecurityException {
		if (!(keyEntry instanceof KSPrivateKeyEntry)) {
			throw new IllegalArgumentException("Only KSPrivateKeyEntry are supported.");
		}
		PrivateKey privateKey = ((KSPrivateKeyEntry) keyEntry).getPrivateKey();

		try {
			logger.info("Signature algorithm : {}", javaSignatureAlgorithm);
			Signature signature = getSignatureInstance(javaSignatureAlgorithm);
			if (param != null) {
				signature.setParameter(param);
			}

			// A login is needed only when the key demands authentication per use and the token
			// lacks a protected authentication path. If the CKF_PROTECTED_AUTHENTICATION_PATH bit
			// is set, the AND is non-zero and no PIN is requested.
			final boolean requiresContextSpecificLogin = isAlwaysAuthenticateKey(privateKey) && (getTokenInfo().flags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) == 0;
			logger.info("Requires context specific login : {}", requiresContextSpecificLogin);
			// initSign comes before the login so that the signature's provider object holds the
			// session whose id getSessionId reads.
			signature.initSign(privateKey);
			if(requiresContextSpecificLogin) {
				final char[] cachedPassword = getCachedPassword(privateKey);
				// A cached PIN is given a caching period of 0, so reusing it never renews the
				// cache entry. For example, a callback result with period 300 is cached once, and
				// later signatures reuse it without extending it.
				final UserTypeAwarePasswordInputCallback.Result result = cachedPassword != null ? new UserTypeAwarePasswordInputCallback.Result(cachedPassword, 0) : callback.getPassword(UserTypeAwarePasswordInputCallback.CKU_CONTEXT_SPECIFIC);
				executeContextSpecificLogin(signature, result.password);
				if(result.cachingPeriod > 0) {
					setCachedPassword(privateKey, result.password, result.cachingPeriod);
				}
			}
			signature.update(bytes);

			return signature.sign();
		}
		catch(Exception ex) {
			// Any failure drops the cached PIN for this key, so a wrong or stale PIN is not reused
			// on the next attempt.
			setCachedPassword(privateKey, null, 0);
			throw ex;
		}
	}
	/**
	 * Reads the provider's private p11 field, giving the PKCS11 wrapper bound to this token's own
	 * library.
	 */
	private PKCS11 getPkcs11Instance() throws NoSuchFieldException, IllegalAccessException {
	    final Field p11Field = SunPKCS11.class.getDeclaredField("p11");
	    p11Field.setAccessible(true);
	    return (PKCS11)p11Field.get(getProvider());
	}
	private CK_TOKEN_INFO tokenInfo;
	/**
	 * Fetched once and then reused. A failed fetch is not stored, so the next call retries.
	 */
	private synchronized CK_TOKEN_INFO getTokenInfo() {
		if(tokenInfo == null) {
			try {
				tokenInfo = getPkcs11Instance().C_GetTokenInfo(slotId);
			}
			catch(Exception ex) {
				throw new DSSException("Could not get token info", ex);
			}
		}
		return tokenInfo;
	}
	private final Map<PrivateKey, Boolean> mapOfAlwaysAuthenticateKeys = new HashMap<PrivateKey, Boolean>();
	/**
	 * Caches the attribute per key, because reading it calls into the token through reflection on
	 * P11Key.fetchAttributes.
	 */
	private synchronized boolean isAlwaysAuthenticateKey(PrivateKey privateKey) {
		if(!mapOfAlwaysAuthenticateKeys.containsKey(privateKey)) {
			boolean isAlwaysAuthenticate;
			try {
				final CK_ATTRIBUTE[] alwaysAuthenticateAttribute = {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_ALWAYS_AUTHENTICATE)
				};
				final Method fetchAttributesMethod = Class.forName("sun.security.pkcs11.P11Key")
						.getDeclaredMethod("fetchAttributes", CK_ATTRIBUTE[].class);
				fetchAttributesMethod.setAccessible(true);
				final Object[] arguments = { (Object)alwaysAuthenticateAttribute };
				fetchAttributesMethod.invoke(privateKey, arguments);
				// The wrapper may hand back the value as a byte array or as a Boolean. Any other
				// form counts as false.
				if(alwaysAuthenticateAttribute[0].pValue instanceof byte[]) {
					isAlwaysAuthenticate = (alwaysAuthenticateAttribute[0].getByteArray()[0] != 0);
				} else if(alwaysAuthenticateAttribute[0].pValue instanceof Boolean) {
					isAlwaysAuthenticate = alwaysAuthenticateAttribute[0].getBoolean();
				} else {
					isAlwaysAuthenticate = false;
				}
			}
			catch(Exception ex) {
				// Only an attribute-type-invalid failure is tolerated. Any other failure aborts
				// signing with a DSSException.
				AttributeTypeInvalidException attributeTypeInvalidException = AttributeTypeInvalidException.tryConvert(ex);
				if(attributeTypeInvalidException == null) {
					throw new DSSException("Could not get CKA_ALWAYS_AUTHENTICATE attribute value", ex);
				}
				else {
					// We'll use false as the attribute is ignored
					isAlwaysAuthenticate = false;
				}
			}
			mapOfAlwaysAuthenticateKeys.put(privateKey, isAlwaysAuthenticate);
		}
		return mapOfAlwaysAuthenticateKeys.get(privateKey);
	}
	/**
	 * Follows Signature's delegate to its P11Signature SPI, then to that SPI's Session, and
	 * returns the native session handle.
	 */
	private long getSessionId(Signature signature) {
		try {
			final Field sigSpiField = Class.forName("java.security.Signature$Delegate") // Find and access hidden class member
					.getDeclaredField("sigSpi");
			sigSpiField.setAccessible(true);
			final Object sigSpi = sigSpiField.get(signature);
			final Field sessionField = Class.forName("sun.security.pkcs11.P11Signature")
					.getDeclaredField("session");
			sessionField.setAccessible(true);
			final Object session = sessionField.get(sigSpi);
			final Field idField = Class.forName("sun.security.pkcs11.Session")
					.getDeclaredField("id");
			idField.setAccessible(true);
			return (Long)idField.get(session);
		}
		catch(Exception ex) {
			throw new DSSException("Could not get session identifier", ex);
		}
	}
	/**
	 * Logs in with the CKU_CONTEXT_SPECIFIC user type on the signature's own session, which is the
	 * login a key with CKA_ALWAYS_AUTHENTICATE needs before each signing operation.
	 */
	private void executeContextSpecificLogin(Signature signature, char[] password) {
		try {
			final long sessionId = getSessionId(signature);
			getPkcs11Instance().C_Login(sessionId, UserTypeAwarePasswordInputCallback.CKU_CONTEXT_SPECIFIC, password);
		}
		catch(Exception ex) {
			throw new DSSException("Could not execute context specific login", ex);
		}
	}
}
