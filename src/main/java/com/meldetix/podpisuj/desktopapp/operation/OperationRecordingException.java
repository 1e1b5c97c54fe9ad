/*
 * OperationException subtype for failures while recording an operation; Operation.call shows its
 * message to the user as it is.
 */
package com.meldetix.podpisuj.desktopapp.operation;

public class OperationRecordingException extends OperationException
{
	private static final long serialVersionUID = 1L;

	public OperationRecordingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
