/*
 * Drives the login form loaded from FXML. It signs in through ClientContext with the entered
 * credentials, records the user's e-mail as the last user, and returns to whichever screen was
 * visible when the form was loaded. Server refusals appear as localized text in the error label,
 * while unexpected failures open an error dialog.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ClientContextException;
import com.meldetix.podpisuj.desktopapp.UserData;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	@FXML
	private URL location;

	@FXML
	private ResourceBundle resources;

	@FXML
	private Hyperlink linkOrderService;

	@FXML
	private TextField username;

	@FXML
	private PasswordField password;

	@FXML
	private Hyperlink linkForgotPassword;

	@FXML
	private Label labelError;

	@FXML
	private CheckBox checkBoxRememberMe;

	@FXML
	private Button buttonLogin;

	/**
	 * The return target for both login and cancel. It is set in initialize, and when it is null
	 * neither action navigates anywhere.
	 */
	private Object previousScreenController;

	@FXML
	private void doLogin(ActionEvent event) {
		try {
			labelError.setText(null);
			ClientContext.loginWithPassword(username.getText(), password.getText(), checkBoxRememberMe.isSelected());
			UserData.setLastUser(ClientContext.getUser().getEmail());
			if (previousScreenController != null) {
				App.get().getMainController().showScreen(previousScreenController);
			}
		}
		catch (ClientContextException ex) {
			// Codes 403, 409 and 470 each have their own message key and are logged at info level.
			// Any other code is logged as a warning and shows the generic message.
			if ((ex.getStatusCode() == 403) || (ex.getStatusCode() == 409) || (ex.getStatusCode() == 470)) {
				logger.info("Could not login user", ex);
			}
			else {
				logger.warn("Could not login user", ex);
			}
			if (ex.getStatusCode() == 403) {
				labelError.setText(resources.getString("login.incorrect_username_or_password"));
			}
			else if (ex.getStatusCode() == 409) {
				labelError.setText(resources.getString("login.user_has_never_been_logged_in"));
			}
			else if (ex.getStatusCode() == 470) {
				labelError.setText(resources.getString("login.outdated_version"));
			}
			else {
				labelError.setText(resources.getString("login.other_error"));
			}
		}
		catch (Exception ex) {
			// Anything other than ClientContextException opens the generic error dialog, including
			// failures after sign-in such as saving the last user.
			logger.error("Could not login user", ex);
			CustomDialog.showErrorAlert(ex);
		}
	}

	@FXML
	private void doCancel(ActionEvent event) {
		if (previousScreenController != null) {
			App.get().getMainController().showScreen(previousScreenController);
		}
	}

	@FXML
	private void initialize() {
		// Whatever screen the main controller reports as visible when the form loads becomes the
		// return target.
		previousScreenController = App.get().getMainController().getVisibleScreenController();
		// Login stays disabled while either the username or the password is empty.
		buttonLogin.disableProperty().bind(username.textProperty().isEmpty().or(password.textProperty().isEmpty()));
		if (UserData.getLastUser() != null) {
			username.setText(UserData.getLastUser());
		}
		linkOrderService.setOnAction(event -> {
			// Resetting visited keeps the link from staying styled as visited after the page
			// opens.
			linkOrderService.setVisited(false);
			App.get().getHostServices().showDocument("https://www.signing-service.example/order");
		});
		linkForgotPassword.setOnAction(event -> {
			linkForgotPassword.setVisited(false);
			App.get().getHostServices().showDocument(ClientContext.SERVICE_BASE_URL + "/home?p_p_id=com_liferay_login_web_portlet_LoginPortlet&p_p_lifecycle=0&p_p_state=maximized&p_p_mode=view&" +
					"_com_liferay_login_web_portlet_LoginPortlet_mvcRenderCommandName=%2Flogin%2Fforgot_password");
		});
		// Any edit to the password clears an old error message.
		password.textProperty().addListener((InvalidationListener) observable -> labelError.setText(null));
		// The focus request is queued so that it runs after initialize returns.
		Platform.runLater(() -> username.requestFocus());
	}

}
