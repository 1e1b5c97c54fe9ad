/*
 * Represents a wrong-PIN failure as a DSSException subtype. It can be built from a plain message
 * or found as a CKR_PIN_INCORRECT PKCS11Exception nested in another DSSException.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.model.DSSException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class IncorrectPinException extends DSSException	{
	private static final long	serialVersionUID	= 1L;
	public IncorrectPinException(String errorMessage) {
		super(errorMessage);
	}
	private IncorrectPinException(Throwable cause) {
		super(cause);
	}
	/**
	 * Scans ex and its causes for a PKCS11Exception whose message is exactly CKR_PIN_INCORRECT.
	 * Returns the wrapper, or null when nothing matches.
	 */
	public static IncorrectPinException tryConvert(DSSException ex) {
		Throwable th = ex;
		while(th != null) {
			if(th instanceof PKCS11Exception && th.getMessage() != null && th.getMessage().equals("CKR_PIN_INCORRECT")) {
				return new IncorrectPinException(th);
			}
			th = th.getCause();
		}
		return null;
	}

}
