package com.meldetix.podpisuj.desktopapp.ades;

/**
 * This exception is intended to be thrown in case the version in use is no longer valid.
 */
public class VersionObsoleteException extends RuntimeException {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a version obsolete exception.
	 * 
	 * @param message Message to be thrown within the exception.
	 */
	public VersionObsoleteException(String message) {
		// Unchecked, so it passes through callers that do not declare it. The message is kept
		// exactly as given.
		super(message);
	}
}
