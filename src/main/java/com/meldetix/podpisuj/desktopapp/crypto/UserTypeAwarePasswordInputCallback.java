/*
 * A password callback that is told which secret is wanted: the login password (CKU_USER), a PIN
 * for one signature (CKU_CONTEXT_SPECIFIC) or a keystore password (CKU_KEYSTORE). It returns the
 * secret together with how long it may be cached, where 0 means no caching.
 */
package com.meldetix.podpisuj.desktopapp.crypto;

import eu.europa.esig.dss.token.PasswordInputCallback;

public interface UserTypeAwarePasswordInputCallback extends PasswordInputCallback {
	
	public static final long CKU_USER = 1;
	
	public static final long CKU_CONTEXT_SPECIFIC = 2;
	
	public static final long CKU_KEYSTORE = 100;
	
	public Result getPassword(long userType);
	
	public static class Result {
		public final char[] password;
		public final long cachingPeriod;
		public Result(char[] password, long cachingPeriod) {
			if (cachingPeriod < 0) {
				throw new IllegalArgumentException("Caching period must be non-negative.");
			}
			this.password = password;
			this.cachingPeriod = cachingPeriod;
		}
	}
}
