/*
 * Detects a CKR_SLOT_ID_INVALID PKCS#11 failure inside a DSSException and re-raises it as its own
 * DSSException subtype.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.model.DSSException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class InvalidSlotIdException extends DSSException	{
	private static final long	serialVersionUID	= 1L;
	private InvalidSlotIdException(Throwable cause) {
		super(cause);
	}
	/**
	 * Starts at ex and follows getCause until a PKCS11Exception with the exact CKR_SLOT_ID_INVALID
	 * message is found. Returns null otherwise.
	 */
	public static InvalidSlotIdException tryConvert(DSSException ex) {
		Throwable th = ex;
		while(th != null) {
			if(th instanceof PKCS11Exception && th.getMessage() != null && th.getMessage().equals("CKR_SLOT_ID_INVALID")) {
				return new InvalidSlotIdException(th);
			}
			th = th.getCause();
		}
		return null;
	}
}
