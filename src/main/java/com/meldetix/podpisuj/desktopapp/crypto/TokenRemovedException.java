/*
 * Detects a removed token in the cause chain of a DSSException, reported either by the provider
 * message "Token has been removed" or by the PKCS#11 code CKR_DEVICE_REMOVED, and returns an
 * exception wrapping the matching cause, or null when neither matches.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.model.DSSException;

import java.security.ProviderException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class TokenRemovedException extends DSSException {
	
	private static final long serialVersionUID = 1L;
	
	private TokenRemovedException(Throwable cause) {
		super(cause);
	}
	
	public static TokenRemovedException tryConvert(DSSException ex) {
		for (Throwable th = ex; th != null; th = th.getCause()) {
			if ((th instanceof ProviderException && th.getMessage() != null && th.getMessage().equals("Token has been removed")) || (th instanceof PKCS11Exception && th.getMessage() != null && th.getMessage().equals("CKR_DEVICE_REMOVED"))) { // Devices were removed
				return new TokenRemovedException(th);
			}
		}
		return null;
	}
}
