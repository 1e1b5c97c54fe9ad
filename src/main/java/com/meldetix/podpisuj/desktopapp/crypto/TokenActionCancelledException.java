/*
 * Looks for a cancelled token action in the cause chain of a DSSException and turns it into this
 * dedicated exception type, so callers can tell a user's cancel apart from other signing errors.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.model.DSSException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class TokenActionCancelledException extends DSSException {
	
	private static final long serialVersionUID = 1L;
	
	public TokenActionCancelledException() {
	}
	
	private TokenActionCancelledException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Walks the chain starting at ex itself. A PKCS#11 CKR_CANCEL or CKR_FUNCTION_CANCELED gives a
	 * new instance wrapping that cause, an existing instance anywhere in the chain gives one
	 * wrapping ex, and otherwise it returns null.
	 */
	public static TokenActionCancelledException tryConvert(DSSException ex) {
		for (Throwable th = ex; th != null; th = th.getCause()) {
			if (th instanceof PKCS11Exception && th.getMessage() != null && (th.getMessage().equals("CKR_CANCEL") || th.getMessage().equals("CKR_FUNCTION_CANCELED"))) { // Action was cancelled on the token
				return new TokenActionCancelledException(th);
			} else if (th instanceof TokenActionCancelledException) {
				return new TokenActionCancelledException(ex);
			}
		}
		return null;
	}
}
