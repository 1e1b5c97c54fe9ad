package com.meldetix.podpisuj.desktopapp.ades;

/**
 * This exception is intended to be thrown when there is a problem to bootstrap
 * services for qualified validation of signatures in documents.
 */
public class BootstrapException extends RuntimeException {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a bootstrap exception by passing the underlying cause.
	 * 
	 * @param cause The cause for occurrence of this exception.
	 */
	public BootstrapException(Throwable cause) {
		// Wraps only the cause, with no message of its own. It is unchecked, so callers need not
		// declare it.
		super(cause);
	}
}
