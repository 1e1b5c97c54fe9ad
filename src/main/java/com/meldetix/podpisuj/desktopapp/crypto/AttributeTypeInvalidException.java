/*
 * Turns a PKCS#11 failure reporting CKR_ATTRIBUTE_TYPE_INVALID into an unchecked exception. The
 * failure may be nested anywhere in a cause chain.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import sun.security.pkcs11.wrapper.PKCS11Exception;

class AttributeTypeInvalidException extends RuntimeException {
	private static final long	serialVersionUID	= 1L;
	private AttributeTypeInvalidException(Throwable cause) {
		super(cause);
	}
	/**
	 * Walks the cause chain from ex outward and wraps the first PKCS11Exception whose message is
	 * either form of CKR_ATTRIBUTE_TYPE_INVALID. Returns null when none matches or ex is null.
	 */
	static AttributeTypeInvalidException tryConvert(Throwable ex) {
		while(ex != null) {
			if(ex instanceof PKCS11Exception && ex.getMessage() != null && 
					(ex.getMessage().equals("CKR_ATTRIBUTE_TYPE_INVALID") || ex.getMessage().equals("CKR_ATTRIBUTE_TYPE_INVALID 0x202"))) {
				return new AttributeTypeInvalidException(ex);
			}
			ex = ex.getCause();
		}
		return null;
	}
}
