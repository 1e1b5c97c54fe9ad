/*
 * Thrown when the validation process reports that its validation limit was reached.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602;

public class ValidationLimitException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidationLimitException(String message) {
		super(message);
	}
}
