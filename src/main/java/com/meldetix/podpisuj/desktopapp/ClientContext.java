/*
 * Holds the desktop client's session state in static members: the service base address, the login
 * credentials, and JavaFX properties for the current user, the last user logged in under API
 * constraints, and the chosen tenant. Login methods store the credentials and fetch the current
 * user from the service. They then hand that user to setUser on the FX Application Thread, which
 * checks the tenant constraints, updates the properties and remember-me data, and finally sets the
 * tenant. Callers on other threads read property values through FutureTasks posted with
 * Platform.runLater, so every property read and write happens on that thread. It also builds REST
 * resource clients that carry the stored credentials and client headers, runs the EZZK
 * evidence-number request with a configuration dialog, and reads the server clock from an HTTP
 * Date header.
 */
package com.meldetix.podpisuj.desktopapp;

import com.meldetix.docusols.rest.api.client.dto.v1_5.EzzkProfile;
import com.meldetix.docusols.rest.api.client.dto.v1_5.EzzkResult;
import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.docusols.rest.api.client.dto.v1_5.User;
import com.meldetix.docusols.rest.api.client.http.HttpInvoker;
import com.meldetix.docusols.rest.api.client.resource.v1_5.TenantResource;
import com.meldetix.docusols.rest.api.client.resource.v1_5.UserResource;
import com.meldetix.docusols.rest.api.client.serdes.v1_5.UserSerDes;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientContext {
	/**
	 * The anonymous class's enclosing class is ClientContext, so the logger is named after this
	 * class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

	/**
	 * Set once in the static block below; if the value cannot be parsed, class initialization
	 * fails with a RuntimeException.
	 */
	public static final URL SERVICE_BASE_URL;
	static {
		// The podpisujServiceBaseUrl system property overrides the built-in default.
		String serviceBaseUrlString = System.getProperty("podpisujServiceBaseUrl", "https://www.esign-portal.example");
		try {
			URL url = new URL(serviceBaseUrlString);
			// Keeps only the scheme, host and an explicit port, and drops any path, query or
			// fragment. getPort returns -1 when the value has no port, so no colon is added. For
			// example, a value with host h, port 8443 and path /app/x reduces to its scheme plus
			// h:8443.
			SERVICE_BASE_URL = new URL(url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? (":" + url.getPort()) : ""));
			logger.warn("Service base URL set to " + SERVICE_BASE_URL + ".");
		} catch (MalformedURLException ex) {
			logger.error("Could not set service base URL from " + serviceBaseUrlString + " (" + ex.getMessage() + ").");
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Shared credentials read by every resource built below and written only through
	 * setAuthentication. Both sides synchronize on the class, so a resource never gets the
	 * username from one login and the password from another.
	 */
	private static String username;
	private static String password;

	/**
	 * Current user. Like lastApiUser and tenant, it is written only on the FX Application Thread
	 * by setUser and setTenant, and outside code sees only its read-only view.
	 */
	private static final ReadOnlyObjectWrapper<User> user = new ReadOnlyObjectWrapper<>(null);
	private static final ReadOnlyObjectWrapper<User> lastApiUser = new ReadOnlyObjectWrapper<>(null);			// a last logged in user with a tenant with enabled API

	private static final ReadOnlyObjectWrapper<Tenant> tenant = new ReadOnlyObjectWrapper<>(null);

	private ClientContext() {
	}

	private static synchronized void setAuthentication(String newUsername, String newPassword) {
		username = newUsername;
		password = newPassword;
	}

	/**
	 * Builds a fresh resource on each call, so a later setAuthentication affects only resources
	 * built after it. Host, port and protocol come from SERVICE_BASE_URL, and the headers describe
	 * the client version and its platform.
	 */
	public static synchronized UserResource getUserResource() {
		UserResource userResource = UserResource.builder()
				.endpoint(SERVICE_BASE_URL.getHost(), SERVICE_BASE_URL.getPort(), SERVICE_BASE_URL.getProtocol())
				.authentication(username, password)
				.header("client-version", App.VERSION)
				.header("client-os-name", OSUtils.OS_NAME)
				.header("client-os-version", OSUtils.OS_VERSION)
				.header("client-java-version", OSUtils.JAVA_VERSION)
				.header("client-java-vm-bits", OSUtils.JAVA_VM_BITS)
				.header("client-machine-arch", OSUtils.MACHINE_ARCH)
				.build();
		return userResource;
	}

	/**
	 * Built the same way as getUserResource, for tenant-level calls such as the EZZK requests
	 * below.
	 */
	public static synchronized TenantResource getTenantResource() {
		TenantResource tenantResource = TenantResource.builder()
				.endpoint(SERVICE_BASE_URL.getHost(), SERVICE_BASE_URL.getPort(), SERVICE_BASE_URL.getProtocol())
				.authentication(username, password)
				.header("client-version", App.VERSION)
				.header("client-os-name", OSUtils.OS_NAME)
				.header("client-os-version", OSUtils.OS_VERSION)
				.header("client-java-version", OSUtils.JAVA_VERSION)
				.header("client-java-vm-bits", OSUtils.JAVA_VM_BITS)
				.header("client-machine-arch", OSUtils.MACHINE_ARCH)
				.build();
		return tenantResource;
	}

	public static ReadOnlyObjectProperty<User> userProperty() {
		// The returned property is meant for listeners and bindings, which must be attached on the
		// FX Application Thread; calls from any other thread fail fast here.
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("Method must only be used from the FX Application Thread");
		}

		return user.getReadOnlyProperty();
	}

	public static User getUser() {
		// use a FutureTask to ensure that only a FX Application Thread calls user.get(). Either directly or through Platform.runLater()
		FutureTask<User> getUserTask = new FutureTask<>(() -> user.get());
		// On the FX thread the task runs inline. Elsewhere it is queued, and get() below blocks
		// the caller until the FX thread has run it.
		if (Platform.isFxApplicationThread()) {
			getUserTask.run();
		} else {
			Platform.runLater(getUserTask);
		}

		try {
			return getUserTask.get();
		} catch (InterruptedException | ExecutionException ex) {
			// Interruption or a failure inside the task surfaces as an unchecked exception, so
			// callers need no checked handling.
			throw new RuntimeException(ex);
		}
	}

	public static ReadOnlyObjectProperty<User> lastApiUserProperty() {
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("Method must only be used from the FX Application Thread");
		}

		return lastApiUser.getReadOnlyProperty();
	}

	public static User getLastApiUser() {
		// use a FutureTask to ensure that only a FX Application Thread calls lastApiUser.get(). Either directly or through Platform.runLater()
		FutureTask<User> getLastApiUserTask = new FutureTask<>(() -> lastApiUser.get());
		if (Platform.isFxApplicationThread()) {
			getLastApiUserTask.run();
		} else {
			Platform.runLater(getLastApiUserTask);
		}

		try {
			return getLastApiUserTask.get();
		} catch (InterruptedException | ExecutionException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Checks the new user's tenants against the constraints, then updates user, lastApiUser and
	 * remember-me data, and sets the tenant. A null user means logout and needs no constraints.
	 * Must run on the FX Application Thread because setTenant enforces it. A constraint failure
	 * throws before any property is changed.
	 */
	private static void setUser(User newUser, PostLoginConstraints constraints) throws ClientContextException {
		if (newUser != null) {
			Objects.requireNonNull(constraints, "Post login constraints must not be null.");
		}

		Tenant newTenant;
		if (newUser != null) {
			// A stable sort that moves tenants without a blocked reason ahead of blocked ones and
			// otherwise keeps the server's order. For blocked B, open A and blocked C it yields A,
			// B, C, so tenants.get(0) below prefers an unblocked tenant.
			List<Tenant> tenants = Arrays.stream(newUser.getTenants())
			    .sorted((t1, t2) -> {
			        if (t1.getBlockedReason() == null && t2.getBlockedReason() != null) return -1;
			        if (t1.getBlockedReason() != null && t2.getBlockedReason() == null) return 1;
			        return 0;
			    }).collect(Collectors.toList());

			// check tenants constraints
			if (tenants.isEmpty()) {
				throw new ClientContextException("No tenant defined for the user.");
			}

			// With a required id, only the matching tenant survives; an id the user does not have
			// fails the login.
			if (constraints.enforceTenantId != null) {
				tenants = tenants.stream().filter(t -> constraints.enforceTenantId.equals(t.getId())).collect(Collectors.toList());
				if (tenants.isEmpty()) {
					throw new ClientContextException("No tenant with preferred id " + constraints.enforceTenantId + " exists for the user.");
				}
			}
			// Keeps tenants whose functions include the API name and demands exactly one of them.
			// With several matches, the caller must also pass a tenant id so the list is narrowed
			// first.
			if (constraints.enforceApiTenant) {
				tenants = tenants.stream().filter(t -> t.getFunctions() != null && Arrays.asList(t.getFunctions()).contains(BusFunction.API.name())).collect(Collectors.toList());
				if (tenants.isEmpty()) {
					throw new ClientContextException("Could not find tenants with API function in this context.");
				} else if (tenants.size() > 1) {
					throw new ClientContextException("More than one tenant with API function found (and returned) in this context. Use orgId parameter to filter a specific tenant.");
				}
			}

			// check for blocked tenant
			if (tenants.get(0).getBlockedReason() != null && !constraints.allowBlockedTenant) {
				throw new ClientContextException("Tenant is blocked.");
			}

			newTenant = tenants.get(0);
		} else {
			newTenant = null;
		}

		logger.info("Setting user to: " + (newUser != null ? newUser.getEmail() : null));
		// The user must be set before setTenant runs, because setTenant checks the tenant against
		// getUser() and would throw for a null user.
		user.set(newUser);

		// store the new user also as a last logged in user with a tenant enabled API
		if (newUser == null || constraints.enforceApiTenant) {
			lastApiUser.set(newUser);
		}

		// prepare remember me token if requested and we are logging in a new user
		if (newUser != null && Boolean.TRUE.equals(constraints.rememberMe)) {
			try {
				String rememberMeToken = ClientContext.getUserResource().getRequestRememberMeToken().getValue();
				UserData.setRememberMeUser(newUser.getEmail());
				UserData.setRememberMeSecret(rememberMeToken);
			} catch (Exception ex) {
				logger.error("Error getting remember me token", ex);
			}
		} else if (newUser == null || Boolean.FALSE.equals(constraints.rememberMe)) {
			UserData.setRememberMeUser(null);
			UserData.setRememberMeSecret(null);
		}

		setTenant(newTenant);
	}

	/**
	 * A failed request or a non-2xx status raises ClientContextException, and constraint failures
	 * from setUser are rethrown unchanged. Works from any thread through the same FutureTask
	 * hand-off as getUser.
	 */
	public static void loginWithPassword(String username, String password, Boolean rememberMe) throws ClientContextException {
		Objects.requireNonNull(username, "Username must not be null.");
		Objects.requireNonNull(password, "Password must not be null.");

		HttpInvoker.HttpResponse httpResponse;
		try {
			// The credentials are stored before the request and stay stored whether or not the
			// login succeeds.
			setAuthentication(username, password);
			httpResponse = getUserResource().getMeHttpResponse();
		} catch (Exception ex) {
			throw new ClientContextException("Could not login user " + username + " with password.", ex);
		}

		// Integer division groups statuses by class: 204 gives 2 and is accepted, while 401 gives
		// 4 and is rejected with its code.
		if (httpResponse.getStatusCode() / 100 == 2) {
			// logging in as a regular user - only the default post-login constraints apply
			User me = UserSerDes.toDTO(httpResponse.getContent());

			FutureTask<Void> setUserTask = new FutureTask<>(() -> {
				// The single-argument constraints allow a blocked tenant and require neither a
				// tenant id nor an API tenant.
				setUser(me, new PostLoginConstraints(rememberMe));
				return null;
			});
			if (Platform.isFxApplicationThread()) {
				setUserTask.run();
			} else {
				Platform.runLater(setUserTask);
			}

			try {
				setUserTask.get();
			} catch (InterruptedException | ExecutionException ex) {
				// setUser's own exception arrives wrapped in an ExecutionException and is
				// unwrapped here, so callers see the original message.
				if (ex.getCause() instanceof ClientContextException) {
					throw (ClientContextException)ex.getCause();
				} else {
					throw new ClientContextException("Could not login user " + username + " with password.", ex);
				}
			}
		} else {
			throw new ClientContextException("Could not login user " + username + " with password. Server responded with code " + httpResponse.getStatusCode() + ".", httpResponse.getStatusCode());
		}
	}

	/**
	 * Works like loginWithPassword. With setUser false it only checks the credentials against the
	 * service: the session properties stay unchanged, but the credentials remain stored.
	 */
	public static void loginWithCompositePassword(String username, String compositePassword, Long preferredTenantId, boolean setUser) throws ClientContextException {
		Objects.requireNonNull(username, "Username must not be null.");
		Objects.requireNonNull(compositePassword, "Composite password must not be null.");

		HttpInvoker.HttpResponse httpResponse;
		try {
			setAuthentication(username, compositePassword);
			httpResponse = getUserResource().getMeHttpResponse();
		} catch (Exception ex) {
			throw new ClientContextException("Could not login user " + username + " with composite password.", ex);
		}

		if (httpResponse.getStatusCode() / 100 == 2) {
			User me = UserSerDes.toDTO(httpResponse.getContent());

			if (setUser) {
				FutureTask<Void> setUserTask = new FutureTask<>(() -> {
					// Clears remember-me data, refuses a blocked tenant, applies the preferred
					// tenant id when one is given, and requires exactly one API tenant, which also
					// records the user as lastApiUser.
					setUser(me, new PostLoginConstraints(false, false, preferredTenantId, true));
					return null;
				});
				if (Platform.isFxApplicationThread()) {
					setUserTask.run();
				} else {
					Platform.runLater(setUserTask);
				}

				try {
					setUserTask.get();
				} catch (InterruptedException | ExecutionException ex) {
					if (ex.getCause() instanceof ClientContextException) {
						throw (ClientContextException)ex.getCause();
					} else {
						throw new ClientContextException("Could not login user " + username + " with composite password.", ex);
					}
				}
			}
		} else {
			throw new ClientContextException("Could not login user " + username + " with composite password. Server responded with code " + httpResponse.getStatusCode() + ".", httpResponse.getStatusCode());
		}
	}

	/**
	 * Clears user, lastApiUser, remember-me data and tenant through setUser. Failures are logged
	 * and never thrown to the caller.
	 */
	public static void logout() {
		try {
			FutureTask<Void> setUserTask = new FutureTask<>(() -> {
				setUser(null, null);
				return null;
			});
			if (Platform.isFxApplicationThread()) {
				setUserTask.run();
			} else {
				Platform.runLater(setUserTask);
			}
			setUserTask.get();
		} catch (Exception ex) {
			logger.error("Could not logout user", ex);
		}
	}

	public static ReadOnlyObjectProperty<Tenant> tenantProperty() {
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("Method must only be used from the FX Application Thread");
		}

		return tenant.getReadOnlyProperty();
	}

	public static Tenant getTenant() {
		// use a FutureTask to ensure that only a FX Application Thread calls tenant.get(). Either directly or through Platform.runLater()
		FutureTask<Tenant> getTenantTask = new FutureTask<>(() -> tenant.get());
		if (Platform.isFxApplicationThread()) {
			getTenantTask.run();
		} else {
			Platform.runLater(getTenantTask);
		}

		try {
			return getTenantTask.get();
		} catch (InterruptedException | ExecutionException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Rejects a tenant when no user is set, or when it is not among the user's tenants as judged
	 * by Tenant equality. Null is always accepted and clears the tenant.
	 */
	public static void setTenant(Tenant newTenant) {
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("Method must only be used from the FX Application Thread");
		}

		// On the FX thread getUser runs its task inline, so this call does not block.
		User currentUser = getUser();
		if (currentUser == null && newTenant != null) {
			throw new IllegalStateException();
		}
		if (newTenant != null && !Arrays.asList(currentUser.getTenants()).contains(newTenant)) {
			throw new IllegalArgumentException();
		}

		logger.info("Setting tenant to: " + (newTenant != null ? newTenant.getName() : null));
		tenant.set(newTenant);
	}

	/**
	 * Builds and shows a dialog that collects EZZK credentials and notification settings, and
	 * saves them through saveEZZKProfile when the save button is pressed. Returns the evidence
	 * number from a successful save, or null when the dialog is cancelled or closed. Reads the
	 * current tenant and user, so both must be set.
	 */
	private static String showEzzkConfigDialog() {
		// display EZZK configuration popup
		VBox vBox = new VBox();
		vBox.setSpacing(10);

		Label labelICO = new Label(App.get().getResourceBundle().getString("ezzkconfig.ico"));
		TextField textFieldICO = new TextField(ClientContext.getTenant().getIco());
		textFieldICO.setDisable(true);
		vBox.getChildren().add(new VBox(labelICO, textFieldICO));

		Label labelUsername = new Label(App.get().getResourceBundle().getString("ezzkconfig.username"));
		TextField textFieldUsername = new TextField();
		// Each label turns red while its field is empty, matching the conditions that disable the
		// save button.
		labelUsername.textFillProperty().bind(Bindings.createObjectBinding(() -> textFieldUsername.getText().isEmpty() ? Color.RED : Color.BLACK, textFieldUsername.textProperty()));
		vBox.getChildren().add(new VBox(labelUsername, textFieldUsername));

		Label labelPassword = new Label(App.get().getResourceBundle().getString("ezzkconfig.password"));
		TextField textFieldPassword = new TextField();
		labelPassword.textFillProperty().bind(Bindings.createObjectBinding(() -> textFieldPassword.getText().isEmpty() ? Color.RED : Color.BLACK, textFieldPassword.textProperty()));
		vBox.getChildren().add(new VBox(labelPassword, textFieldPassword));

		Label labelEdeskAddress = new Label(App.get().getResourceBundle().getString("ezzkconfig.notification.edesk_address"));
		// Prefilled with the sk form of the tenant's ico; if that ico is not 8 to 10 digits, the
		// field starts out invalid.
		TextField textFieldEdeskAddress = new TextField("ico://sk/" + ClientContext.getTenant().getIco());
		// Accepts the sk or cz prefix, an optional slash, 8 to 10 digits, and an optional
		// underscore followed by more digits. With sk/ and 12345678 it matches; with only 7 digits
		// it does not.
		String edeskRegex = "ico://(sk|cz)/?[0-9]{8,10}(_[0-9]+)?";
		labelEdeskAddress.textFillProperty().bind(Bindings.createObjectBinding(() -> !textFieldEdeskAddress.getText().matches(edeskRegex) ? Color.RED : Color.BLACK, textFieldEdeskAddress.textProperty()));
		vBox.getChildren().add(new VBox(labelEdeskAddress, textFieldEdeskAddress));

		CheckBox checkBoxNotificationEmail = new CheckBox(App.get().getResourceBundle().getString("ezzkconfig.notification.email"));
		TextField textFieldNotificationEmail = new TextField(ClientContext.getUser().getEmail());
		checkBoxNotificationEmail.textFillProperty().bind(Bindings.createObjectBinding(() -> textFieldNotificationEmail.getText().isEmpty() ? Color.RED : Color.BLACK, textFieldNotificationEmail.textProperty()));
		// The email field is editable only while the box is ticked, and its text is sent only
		// then.
		textFieldNotificationEmail.disableProperty().bind(checkBoxNotificationEmail.selectedProperty().not());
		vBox.getChildren().add(new VBox(checkBoxNotificationEmail, textFieldNotificationEmail));

		Label labelStatus = new Label();
		labelStatus.setTextFill(Color.RED);
		vBox.getChildren().add(labelStatus);

		Hyperlink hyperlinkHelp = new Hyperlink(App.get().getResourceBundle().getString("ezzkconfig.help"));
		hyperlinkHelp.setOnAction(event -> {
			// Resets the visited state so the link keeps its unvisited look after every click.
			hyperlinkHelp.setVisited(false);
			App.get().getHostServices().showDocument("https://www.esign-portal.example/ezzk");
		});
		vBox.getChildren().add(hyperlinkHelp);

		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle(App.get().getResourceBundle().getString("ezzkconfig.header"));
		alert.setHeaderText(App.get().getResourceBundle().getString("ezzkconfig.title"));
		alert.getDialogPane().setContent(vBox);
		alert.getDialogPane().setPrefWidth(600);

		// get the assigned evidence number
		AtomicReference<String> ezzkEvidenceNumber = new AtomicReference<>(null);

		// add buttons
		alert.getButtonTypes().clear();
		ButtonType buttonSave = new ButtonType(App.get().getResourceBundle().getString("ezzkconfig.save"), ButtonBar.ButtonData.APPLY);
		ButtonType buttonCancel = new ButtonType(App.get().getResourceBundle().getString("ezzkconfig.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().addAll(buttonCancel, buttonSave);
		for (ButtonType t : alert.getButtonTypes()) {
			Button button = (Button)alert.getDialogPane().lookupButton(t);
			// Cancel is the default button, so pressing Enter does not save.
			button.setDefaultButton(t == buttonCancel);
			if (t == buttonSave) {
				// enable saving only for valid input and keep the dialog open when saving the profile fails
				button.disableProperty().bind(textFieldUsername.textProperty().isEmpty().or(textFieldPassword.textProperty().isEmpty()).or(textFieldEdeskAddress.textProperty().isEmpty()).or(Bindings.createBooleanBinding(() -> !textFieldEdeskAddress.getText().matches(edeskRegex), textFieldEdeskAddress.textProperty())).or(textFieldNotificationEmail.textProperty().isEmpty()));
				// An event filter runs before the dialog's own handler closes it. Consuming the
				// event when saving fails or throws keeps the dialog open and shows the error in
				// the status label.
				button.addEventFilter(ActionEvent.ACTION, event -> {
					try {
						EzzkResult saveEZZKResult = saveEZZKProfile(textFieldUsername.getText(), textFieldPassword.getText(), ClientContext.getTenant().getName(), ClientContext.getTenant().getIco(), textFieldEdeskAddress.getText(), checkBoxNotificationEmail.isSelected() ? textFieldNotificationEmail.getText() : null);
						if (saveEZZKResult.getEvidenceNumber() != null) {
							ezzkEvidenceNumber.set(saveEZZKResult.getEvidenceNumber());
						} else {
							labelStatus.setText(saveEZZKResult.getErrorMessage());
							event.consume();
						}
					} catch (Exception ex) {
						labelStatus.setText(ex.getMessage());
						event.consume();
					}
				});
			}
		}

		// Deferred so that focus is requested after the dialog is shown.
		Platform.runLater(textFieldUsername::requestFocus);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == buttonSave) {
			return ezzkEvidenceNumber.get();
		} else {
			return null;
		}
	}

	/**
	 * Fills an EzzkProfile from the dialog values and posts it for the current tenant. The
	 * notification email is set only when it is non-null, and the result's error message is
	 * returned to the caller for display.
	 */
	private static EzzkResult saveEZZKProfile(String username, String password, String personName, String ico, String ezzkEdesk, String ezzkNotifEmail) throws Exception {
		Objects.requireNonNull(username, "Username must not be null.");
		Objects.requireNonNull(password, "Password must not be null.");
		Objects.requireNonNull(personName, "Person name must not be null.");
		Objects.requireNonNull(ico, "ICO name must not be null.");
		Objects.requireNonNull(ezzkEdesk, "Edesk address name must not be null.");

		EzzkProfile ezzkProfile = new EzzkProfile();
		ezzkProfile.setUsername(username);
		ezzkProfile.setPassword(password);
		ezzkProfile.setOrgName(personName);
		ezzkProfile.setOrgIdentifier(ico);
		ezzkProfile.setOrgIdentifierType(7);
		ezzkProfile.setOrgEdeskAddress(ezzkEdesk);
		if (ezzkNotifEmail != null) {
			ezzkProfile.setNotificationEmail(ezzkNotifEmail);
		}
		EzzkResult ezzkResult = ClientContext.getTenantResource().postTenantEzzkProfile(ClientContext.getTenant().getId(), ezzkProfile);
		// This one server error text is replaced with a fixed user-facing message; any other
		// message passes through unchanged.
		if (ezzkResult.getErrorMessage() != null && ezzkResult.getErrorMessage().equals("CORE-003 ACCOUNT_OR_CREDENTIALS_INVALID")) {
			ezzkResult.setErrorMessage("Nesprávne meno alebo heslo do EZZK.");
		}
		return ezzkResult;
	}

	/**
	 * Asks the service for an evidence number for the current tenant. When the server answers with
	 * the one error message matched below, it opens the configuration dialog and uses that
	 * dialog's result instead. Throws ClientContextException if the dialog yields nothing, or a
	 * plain Exception carrying any other server message. Must run on the FX thread because it may
	 * show a dialog.
	 */
	public static String requestConversionRecordEvidenceNumber() throws Exception {
		if (!Platform.isFxApplicationThread()) {
			throw new IllegalStateException("Method must only be used from the FX Application Thread");
		}

		EzzkResult ezzkResult = ClientContext.getTenantResource().getTenantEzzkRequestEvidenceNumber(ClientContext.getTenant().getId());
		if (ezzkResult.getEvidenceNumber() != null) {
			return ezzkResult.getEvidenceNumber();
		} else if (ezzkResult.getErrorMessage() != null && ezzkResult.getErrorMessage().equals("Nemáte nastavené prihlásenie do EZZK.")) {
			String ezzkEvidenceNumber = showEzzkConfigDialog();
			if (ezzkEvidenceNumber != null) {
				return ezzkEvidenceNumber;
			} else {
				throw new ClientContextException("Nepodarilo sa získať evidenčné číslo EZZK.");
			}
		} else {
			throw new Exception(ezzkResult.getErrorMessage());
		}
	}

	/**
	 * Returns the server's clock in milliseconds since the epoch, read from the Date header of a
	 * HEAD request to SERVICE_BASE_URL. Returns null when the status is not 200, the header is
	 * missing, or anything fails. Errors are logged, never thrown.
	 */
	public static Long getServerTime() {
		try {
			HttpURLConnection request = (HttpURLConnection)ClientContext.SERVICE_BASE_URL.openConnection();
			request.setRequestMethod("HEAD");
			try {
				int status = request.getResponseCode();
				if (status == 200) {
					String dateHeader = request.getHeaderField("Date");
					if (dateHeader == null) {
						logger.error("Could not get server time from " + ClientContext.SERVICE_BASE_URL + " (no Date header).");
						return null;
					}
					logger.debug("Date header: " + dateHeader);
					// A year outside 2020 to 2099 is only logged; parsing still follows.
					if (!dateHeader.matches(".* 20[2-9][0-9] .*")) {
						logger.error("Could not get server time from " + ClientContext.SERVICE_BASE_URL + " (unexpected Date header value " + dateHeader + ").");
					}
					// HTTP dates use English day and month names, so the US locale keeps parsing
					// independent of the user's locale. The zzz pattern accepts zone names such as
					// GMT.
					DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					Date date = df.parse(dateHeader);
					return date.getTime();
				} else {
					logger.error("Could not get server time from " + ClientContext.SERVICE_BASE_URL + " (server responded with status code " + status + ").");
					return null;
				}
			} finally {
				// Runs after every outcome, including the early returns.
				request.disconnect();
			}
		} catch (Exception ex) {
			logger.error("Could not get server time from " + ClientContext.SERVICE_BASE_URL + " (" + ex.getMessage() + ").");
			return null;
		}
	}

	/**
	 * Immutable settings that tell setUser how to pick and vet a tenant and how to treat
	 * remember-me data after a login.
	 */
	private static class PostLoginConstraints {
		public final Boolean rememberMe;					// true if remember me token should be prepared and stored, false to clear the remember me token, null to not touch it
		public final boolean allowBlockedTenant;			// true to allow logging in a tenant that is blocked, false to deny logging in a blocked tenant
		public final Long enforceTenantId;					// null if any tenant can be used, or a specific tenant id that should be used for this user
		public final boolean enforceApiTenant;				// if true, the system will make sure that only a single tenant found for the given user that has API functionality is available

		/**
		 * Defaults for plain logins: blocked tenants are allowed, any tenant id is accepted, and
		 * no API tenant is required.
		 */
		PostLoginConstraints(Boolean rememberMe) {
			this(rememberMe, true, null, false);
		}

		PostLoginConstraints(Boolean rememberMe, boolean allowBlockedTenant, Long enforceTenantId, boolean enforceApiTenant) {
			this.rememberMe = rememberMe;
			this.allowBlockedTenant = allowBlockedTenant;
			this.enforceTenantId = enforceTenantId;
			this.enforceApiTenant = enforceApiTenant;
		}
	}
}
