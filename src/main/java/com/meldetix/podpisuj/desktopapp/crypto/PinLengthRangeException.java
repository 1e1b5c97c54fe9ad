/*
 * Detects a CKR_PIN_LEN_RANGE PKCS#11 failure, where the entered PIN length is outside the token's
 * accepted range, and re-raises it as its own DSSException subtype.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.model.DSSException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PinLengthRangeException extends DSSException	{
	private static final long	serialVersionUID	= 1L;
	private PinLengthRangeException(Throwable cause) {
		super(cause);
	}
	/**
	 * Walks ex and each nested cause and wraps the first PKCS11Exception whose message is exactly
	 * CKR_PIN_LEN_RANGE. Returns null if the chain has none.
	 */
	public static PinLengthRangeException tryConvert(DSSException ex) {
		Throwable th = ex;
		while(th != null) {
			if(th instanceof PKCS11Exception && th.getMessage() != null && th.getMessage().equals("CKR_PIN_LEN_RANGE")) {
				return new PinLengthRangeException(th);
			}
			th = th.getCause();
		}
		return null;
	}
}
