/*
 * Unchecked exception for a failed operation, with an optional cause, so callers need not declare
 * it.
 */
package com.meldetix.podpisuj.desktopapp.operation;

/**
 * Unchecked failure of an operation. Its message is meant to be shown to the user.
 */
public class OperationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public OperationException(String message)
	{
		super(message);
	}

	public OperationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
