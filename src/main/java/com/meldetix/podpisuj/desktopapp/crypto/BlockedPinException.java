/*
 * Recognises a locked-PIN PKCS#11 failure inside a DSSException and re-raises it as a dedicated
 * DSSException subtype that callers can catch on its own.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.model.DSSException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class BlockedPinException extends DSSException	{
	private static final long	serialVersionUID	= 1L;
	private BlockedPinException(Throwable cause) {
		super(cause);
	}
	/**
	 * Checks ex itself, then each cause in turn, for a PKCS11Exception whose message is exactly
	 * CKR_PIN_LOCKED. Returns the wrapping exception, or null if nothing matches.
	 */
	public static BlockedPinException tryConvert(DSSException ex) {
		Throwable th = ex;
		while(th != null) {
			if(th instanceof PKCS11Exception && th.getMessage() != null && th.getMessage().equals("CKR_PIN_LOCKED")) {
				return new BlockedPinException(th);
			}
			th = th.getCause();
		}
		return null;
	}
}
