/*
 * Supplies a PIN or password to the token code by asking the user in a modal dialog, whichever
 * thread the request arrives on. The dialog is wrapped in a FutureTask that runs directly on the
 * FX thread or is queued onto it, and the caller blocks on the task's result. A filled Result is
 * returned, cancelling raises TokenActionCancelledException, and other failures become
 * OperationException.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.crypto.TokenActionCancelledException;
import com.meldetix.podpisuj.desktopapp.crypto.UserTypeAwarePasswordInputCallback;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DialogPasswordInputCallback implements UserTypeAwarePasswordInputCallback {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	/**
	 * Only CKU_USER, CKU_CONTEXT_SPECIFIC and CKU_KEYSTORE are accepted, and any other value fails
	 * before a dialog is built. CKU_KEYSTORE gets the generic prompt with the numeric type
	 * appended.
	 */
	@Override
	public Result getPassword(long userType) {

		if ((userType != CKU_USER) && (userType != CKU_CONTEXT_SPECIFIC) && (userType != CKU_KEYSTORE)) {
			throw new IllegalArgumentException("Unexpected user type value (" + userType + ").");
		}

		FutureTask<Optional<Result>> showAndWaitDialogTask = new FutureTask<>(() -> {

			Dialog<UserTypeAwarePasswordInputCallback.Result> dialog = new Dialog<>();
			dialog.setTitle(App.get().getResourceBundle().getString("dialogpasswordinputcallback.header"));
			if (userType == CKU_USER) {
				dialog.setHeaderText(App.get().getResourceBundle().getString("dialogpasswordinputcallback.enter.cku_user"));
			}
			else if (userType == CKU_CONTEXT_SPECIFIC) {
				dialog.setHeaderText(App.get().getResourceBundle().getString("dialogpasswordinputcallback.enter.cku_context_specific"));
			}
			else {
				dialog.setHeaderText(App.get().getResourceBundle().getString("dialogpasswordinputcallback.enter.other") + " (" + userType + ")");
			}

			GridPane grid = new GridPane();
			grid.setMinWidth(225.0d);
			grid.setPadding(new Insets(10, 10, 10, 10));
			grid.setVgap(4.0d);

			PasswordField passwordField = new PasswordField();
			// An edit that adds a character outside \p{Print} is reverted to the previous text. In
			// Java regex that class covers only printable ASCII and space, so control and
			// non-ASCII characters can't be typed or pasted.
			passwordField.textProperty().addListener((ChangeListener<String>) (observable, oldText, newText) -> passwordField.setText(newText.matches("[\\p{Print}]*") ? newText : oldText));
			grid.add(passwordField, 0, 0);
			passwordField.prefWidthProperty().bind(grid.widthProperty());

			CheckBox checkBoxCachePassword = new CheckBox(App.get().getResourceBundle().getString("dialogpasswordinputcallback.cache"));
			// The cache option appears only for CKU_CONTEXT_SPECIFIC. For other types it can't be
			// selected, so the caching period is 0.
			if (userType == CKU_CONTEXT_SPECIFIC) {
				grid.add(checkBoxCachePassword, 0, 1);
				GridPane.setHalignment(checkBoxCachePassword, HPos.RIGHT);
			}

			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			dialog.setResultConverter(dialogButton -> {
				if (dialogButton == ButtonType.OK) {
					// The caching period is multiplied by 1000, so 300 becomes 300000. The field
					// is cleared once its text has been copied into the char array.
					Result result = new Result(passwordField.getText().toCharArray(), checkBoxCachePassword.isSelected() ? UserData.getSignaturePinCachingPeriod() * 1000l : 0);
					passwordField.clear();
					return result;
				}
				else {
					// Cancel or closing the window yields null, which showAndWait turns into an
					// empty Optional.
					return null;
				}
			});
			// OK stays disabled until at least one character is entered.
			dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(passwordField.textProperty().isEmpty());
			dialog.setOnShown(event -> passwordField.requestFocus());

			return dialog.showAndWait();

		});

		// Running the task inline on the FX thread keeps get() from waiting on a task that could
		// only run on the thread that is blocked.
		if (Platform.isFxApplicationThread()) {
			showAndWaitDialogTask.run();
		}
		else {
			Platform.runLater(showAndWaitDialogTask);
		}

		try {
			Optional<UserTypeAwarePasswordInputCallback.Result> result = showAndWaitDialogTask.get();
			if (result.isPresent()) {
				return result.get();
			}
			else {
				// An empty result means the user cancelled the dialog.
				throw new TokenActionCancelledException();
			}
		}
		catch (InterruptedException | ExecutionException ex) {
			// ExecutionException wraps anything thrown while building or showing the dialog.
			logger.error("Exception caught", ex);
			throw new OperationException(App.get().getResourceBundle().getString("dialogpasswordinputcallback.error_occurred"), ex);
		}

	}

	@Override
	public char[] getPassword() {
		// Always prompts as CKU_USER and drops the caching period from the result.
		return getPassword(CKU_USER).password;
	}

}
