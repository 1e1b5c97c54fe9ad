/*
 * Base class for background JavaFX tasks with a random id. Subclasses implement function, and the
 * final call wraps it: on success it logs, and on any throwable it logs, sets the task message to
 * a user-readable text and rethrows. start runs the task on its own daemon thread. cancel(String)
 * logs the reason, sets it as the message, falling back to a localized default when it is null,
 * then cancels the task.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobOperation;

import eu.europa.esig.dss.model.DSSDocument;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Operation<V> extends Task<V>
{
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	private final UUID id = UUID.randomUUID();

	public final UUID getId()
	{
		return id;
	}

	protected final void checkThread()
	{
		if (!Platform.isFxApplicationThread())
		{
			throw new IllegalStateException("Method must only be used from the FX Application Thread");
		}
	}

	public final void start()
	{
		Thread t = new Thread(this);
		// As a daemon thread, a running operation does not keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}

	public final boolean isInFinalState()
	{
		Worker.State state = getState();
		return state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED;
	}

	private List<String> getInputBlobNames()
	{
		// Only BlobOperation has input documents; other operations log an empty list.
		return this instanceof BlobOperation<?> ? ((BlobOperation<?>)this).getInput().stream().map(DSSDocument::getName).toList() : List.of();
	}

	public final boolean cancel(String message)
	{
		logger.warn(this.getClass().getSimpleName() + "(" + getId() + ", " + getInputBlobNames().toString() + ") cancelled with message \"" + message + "\".");
		if (message == null)
			message = App.get().getResourceBundle().getString("operation.cancelled.without_given_reason");
		updateMessage(message);
		// Returns Task.cancel's result, which is false when the task has already finished.
		return super.cancel();
	}

	protected Operation()
	{
		updateTitle(this.getClass().getSimpleName());
	}

	protected abstract V function() throws Exception;

	@Override
	protected final V call() throws Exception
	{
		try
		{
			V result = function();
			// function may cancel itself and return null, so success is logged only when the task
			// is not cancelled.
			if (!isCancelled())
			{
				logger.info(this.getClass().getSimpleName() + "(" + getId() + ", " + getInputBlobNames().toString() + ") succeeded.");
			}
			return result;
		}
		catch (Throwable th)
		{
			String logMessage = this.getClass().getSimpleName() + "(" + getId() + ", " + getInputBlobNames().toString() + ") failed";

			// When a FileNotFoundException message ends with this suffix, removing it leaves the
			// file path. For example, "C:\a.pdf (The process…)" becomes "C:\a.pdf" in the
			// localized message.
			String messageFileBeingUsed = " (The process cannot access the file because it is being used by another process)";

			// Messages of OperationException are shown to the user as they are; every other
			// failure gets a generic localized message.
			if (th instanceof OperationException)
			{
				logger.error(logMessage, th);
				updateMessage(th.getMessage());
			}
			else if (th instanceof FileNotFoundException && th.getMessage() != null && th.getMessage().contains(messageFileBeingUsed))
			{
				logger.warn(logMessage, th);
				String filePath = th.getMessage().replace(messageFileBeingUsed, "");
				String opMessage = MessageFormat.format(App.get().getResourceBundle().getString("operation.failed.file_used_by_another_process"), filePath);
				updateMessage(opMessage);
			}
			else
			{
				logger.error(logMessage, th);
				updateMessage(App.get().getResourceBundle().getString("operation.failed"));
			}

			// Rethrowing makes the Task end in FAILED with this exception.
			throw th;
		}
	}
}
