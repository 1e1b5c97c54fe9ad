/*
 * Main window controller that keeps a stack of screens, one per controller class, and shows
 * exactly one of them; the main menu grid is itself a screen whose controller is this object.
 * Callers and event handlers go through showScreen, which loads or reuses a screen's FXML, tags
 * the node with its controller as user data and updates the visibleScreen property. In initialize,
 * toolbar, user menu and feature panels are bound to the logged-in user, the tenant, the last API
 * user and the API mode, so they refresh themselves when those properties change. Listeners on
 * those properties are held in static fields so that a later initialize can detach them before
 * adding new ones. The first initialize also tries a remembered login and may open a file for
 * validation.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.docusols.rest.api.client.dto.v1_5.User;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.BusFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ClientContextException;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.screen.authorizationclause.AuthorizationClausePrepController;
import com.meldetix.podpisuj.desktopapp.screen.qconv.E2P_PrepController;
import com.meldetix.podpisuj.desktopapp.screen.qconv.P2E_PrepController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController {

	/**
	 * The anonymous subclass's enclosing class is MainController, so the logger takes this class's
	 * name without naming it in the code.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

	@FXML
	private URL location;

	@FXML
	private ResourceBundle resources;

	@FXML
	private BorderPane borderPaneRoot;

	@FXML
	private StackPane stackPaneScreens;

	@FXML
	private GridPane gridPaneMainScreen;

	@FXML
	private Button buttonGoToMain;

	@FXML
	private Button buttonShowLogin;

	@FXML
	private Button buttonSettings;

    @FXML
    private Button buttonShowAbout;

	@FXML
	private Label labelScreenTitle;

	@FXML
	private MenuButton menuButtonUser;

	@FXML
	private MenuItem menuItemUserHome;

	@FXML
	private MenuItem menuItemTenantHome;

	@FXML
	private Menu menuSelectTenant;

	@FXML
	private GridPane gridPaneButtonBar;

	@FXML
	private VBox vBoxQualifiedConversion;

	@FXML
	private VBox vBoxAuthorizationClause;

	@FXML
	private HBox hBoxNeedMore;

	@FXML
	private Hyperlink linkNeedMore;

	@FXML
	private HBox hBoxNeedAccount;

	@FXML
	private Hyperlink linkNeedAccount;

	/**
	 * Holds the stack child currently shown. initialize sets it to the main grid before any
	 * listener is added, so change listeners never receive a null old value.
	 */
	private final ReadOnlyObjectWrapper<Node> visibleScreen = new ReadOnlyObjectWrapper<>(null);

	private ReadOnlyObjectProperty<Node> visibleScreenProperty() {
		return this.visibleScreen.getReadOnlyProperty();
	}

	/**
	 * Returns the user data of the visible node, which showScreen always sets to that screen's
	 * controller.
	 */
	public Object getVisibleScreenController() {

		return this.visibleScreen.get().getUserData();

	}

	/**
	 * Every child of stackPaneScreens must carry its controller as user data; both filters call
	 * getUserData().getClass() on each child, so an untagged child would throw. Showing a new
	 * instance of a class already on the stack replaces the old screen. For example, a second new
	 * LoginController() removes the earlier login node and loads a fresh one, while passing the
	 * same instance again reuses its node.
	 */
	public void showScreen(Object controller) {

		Objects.requireNonNull(controller, "Screen controller must not be null.");

		// Remove other screens of the same type, only one screen per controller type is kept.
		List<Node> screensToRemove = this.stackPaneScreens.getChildren().stream()
				.filter(node -> node.getUserData().getClass() == controller.getClass()
						&& node.getUserData() != controller)
				.collect(Collectors.toList());

		// After this removal, at most one child per class can remain: the one whose user data is
		// the given controller.
		this.stackPaneScreens.getChildren().removeAll(screensToRemove);

		Optional<Node> existingScreen = this.stackPaneScreens.getChildren().stream()
    		.filter(node -> node.getUserData().getClass() == controller.getClass()).findFirst();

		Node screen;

		// No node exists for this controller yet, so its FXML is loaded and the resulting node is
		// added to the stack.
		if (existingScreen.isEmpty()) {

    		try {

				screen = Utils.loadFxmlForController(controller, this.resources);

    		} catch (IOException ex) {

    			logger.error("Could not load fxml", ex);
    			// A load failure leaves the stack and the visible screen unchanged.
    			return;

    		}

			screen.setUserData(controller);

			this.stackPaneScreens.getChildren().add(screen);

		}
		else {

			screen = existingScreen.get();

		}

		if (screen.getUserData() == null) {

			throw new IllegalStateException("Screen does not hold controller information");

		}

		// Hides every other child so that only one screen is visible at a time.
		for (Node node : this.stackPaneScreens.getChildren()) {

			node.setVisible(node.equals(screen));

        }

		// Setting this updates the title label and goToMain's disabled state through their
		// bindings, and runs the close logic registered at the end of initialize.
		this.visibleScreen.set(screen);

	}

	/**
	 * Matches the exact class, not subclasses, and returns null when no screen of that class is on
	 * the stack.
	 */
	public Object getScreenController(Class controllerClass) {

		Optional<Node> screen = this.stackPaneScreens.getChildren().stream()
				.filter(node -> node.getUserData().getClass() == controllerClass)
				.findFirst();

		return screen.isPresent()? screen.get().getUserData() : null;

	}

	@FXML
	private void goToMain(ActionEvent event) {

		// In API mode the main screen is not shown here; if exitApiMode clears the API mode, the
		// apiModeListener added in initialize shows it.
		if (App.get().isInApiMode()) {

			App.get().exitApiMode(Optional.empty());

		}
		else {

			// Passing this finds gridPaneMainScreen, because initialize set its user data to this
			// controller.
			this.showScreen(this);

		}

	}

	@FXML
	private void doShowLogin(ActionEvent event) {

		this.showScreen(new LoginController());

	}

    @FXML
    private void doShowAbout(ActionEvent event) {

        CustomDialog.showAboutDialog();

    }

	@FXML
	private void doShowSignPrepScreen(ActionEvent event) {

		this.showScreen(new SignPrepController());

	}

	@FXML
	void doDragOverSignPrep(DragEvent event) {

		// A null gesture source means the drag started outside this application. Only such drags
		// carrying files are accepted, so dragging nodes inside the window is ignored.
		if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
			event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		}

		event.consume();

	}

	@FXML
	void doDragDroppedSignPrep(DragEvent event) {

		Dragboard db = event.getDragboard();
		boolean success;

		try {

			List<Blob> blobs = new ArrayList<>();

			// Directories and other non-regular entries are skipped. If only folders are dropped,
			// the screen opens with an empty list.
			for (File file : db.getFiles().stream().filter(f -> f.isFile()).collect(Collectors.toList())) {

				blobs.add(new FileBlob(file));

			}

			this.showScreen(new SignPrepController(blobs, null, null, null, null));

			success = true;

		} catch (Exception ex) {

			logger.error("Exception caught", ex);

			success = false;

		}

		// Any exception while building the blobs or opening the screen reports the drop as failed
		// to the drag source.
		event.setDropCompleted(success);

		event.consume();

	}

	@FXML
	private void doShowSignValidationScreen(ActionEvent event) {

		this.showScreen(new SignValidationController());

	}

	@FXML
	void doDragOverSignValidation(DragEvent event) {

		// Uses the same rule as the sign-prep target: only file drags from outside the application
		// are accepted.
		if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
			event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		}

		event.consume();

	}

	@FXML
	void doDragDroppedSignValidation(DragEvent event) {

		Dragboard db = event.getDragboard();
		boolean success;

		try {

			List<Blob> blobs = new ArrayList<>();

			// Only regular files are passed to the validation screen.
			for (File file : db.getFiles().stream().filter(f -> f.isFile()).collect(Collectors.toList())) {

				blobs.add(new FileBlob(file));

			}

			this.showScreen(new SignValidationController(blobs));

			success = true;

		} catch (Exception ex) {

			logger.error("Exception caught", ex);

			success = false;

		}

		event.setDropCompleted(success);

		event.consume();

	}

	@FXML
	private void doShowSelectKeyScreen(ActionEvent event) {

		this.showScreen(new SelectKeyController(false, false, false, false));

	}

	@FXML
	private void doShowP2E_PrepScreen(ActionEvent event) {

		// The conversion screens require a non-blank job title on the current user. Otherwise an
		// error dialog is shown and the current screen stays.
		if (ClientContext.getUser().getJobTitle() != null && !ClientContext.getUser().getJobTitle().isBlank()) {

			this.showScreen(new P2E_PrepController());

		}
		else {

			CustomDialog.showErrorAlert(this.resources.getString("main.jobtitle_is_empty.header"), this.resources.getString("main.jobtitle_is_empty.content"));

		}

	}

	@FXML
	private void doShowE2P_PrepScreen(ActionEvent event) {

		if (ClientContext.getUser().getJobTitle() != null && !ClientContext.getUser().getJobTitle().isBlank()) {

			this.showScreen(new E2P_PrepController());

		}
		else {

			CustomDialog.showErrorAlert(this.resources.getString("main.jobtitle_is_empty.header"), this.resources.getString("main.jobtitle_is_empty.content"));

		}

	}

	@FXML
	private void doShowAuthorizationClausePrepScreen(ActionEvent event) {

		// The same job title check applies to the authorization clause screen.
		if (ClientContext.getUser().getJobTitle() != null && !ClientContext.getUser().getJobTitle().isBlank()) {

			this.showScreen(new AuthorizationClausePrepController());

		}
		else {

			CustomDialog.showErrorAlert(this.resources.getString("main.jobtitle_is_empty.header"), this.resources.getString("main.jobtitle_is_empty.content"));

		}

	}

	@FXML
	private void doShowSettingsScreen(ActionEvent event) {

		this.showScreen(new SettingsController());

	}

	@FXML
	private void doLogout(ActionEvent event) {

		ClientContext.logout();

	}

	/**
	 * Rebuilds the tenant menu from scratch, so calling it with null, or with a user without
	 * tenants, leaves the menu empty.
	 */
	private void updateTenantList(User user) {

		this.menuSelectTenant.getItems().clear();

		if (user != null && user.getTenants() != null) {

			for (Tenant tenant : user.getTenants()) {

				ImageView imageView = null;

				// A logo that cannot be loaded is only logged, and the item is then created
				// without a graphic.
				try {

					imageView = new ImageView(new Image(tenant.getLogoURL()));
					imageView.setFitHeight(24);
					imageView.setPreserveRatio(true);

				} catch (Exception ex) {

					logger.warn("Could not load tenant logo image", ex);

				}

				MenuItem menuItem = new MenuItem(tenant.getName(), imageView);
				// Choosing an item only sets the tenant; a blocked tenant is rejected afterwards
				// by the tenant listener in initialize.
				menuItem.setOnAction(event -> ClientContext.setTenant(tenant));

				this.menuSelectTenant.getItems().add(menuItem);

			}

		}

	}

	public void initialize() {

		// Tagging the main grid with this controller lets showScreen(this) find it and satisfies
		// the rule that every stack child carries a controller.
		this.gridPaneMainScreen.setUserData(this);

		this.visibleScreen.set(this.gridPaneMainScreen);
		this.buttonGoToMain.disableProperty().bind(this.visibleScreenProperty().isEqualTo(this.gridPaneMainScreen));
		// The title key is built from the visible controller's class name, lowercased and with
		// "controller" removed. For example, SignPrepController becomes "signprep.title" and
		// P2E_PrepController becomes "p2e_prep.title". The main screen shows an empty title.
		this.labelScreenTitle.textProperty().bind(Bindings.createStringBinding(
				() -> this.visibleScreen.get() == this.gridPaneMainScreen ? ""
						: App.get().getResourceBundle()
							.getString(this.visibleScreen.get().getUserData().getClass().getSimpleName()
									.toLowerCase().replace("controller", "") + ".title")
				, this.visibleScreenProperty()));

		// The login button shows only when not in API mode and nobody is logged in; binding
		// managed to visible also removes it from the layout.
		this.buttonShowLogin.visibleProperty().bind(App.get().apiModeProperty().isNull()
			.and(ClientContext.userProperty().isNull()));
		this.buttonShowLogin.managedProperty().bind(this.buttonShowLogin.visibleProperty());

		this.menuButtonUser.visibleProperty().bind(ClientContext.userProperty().isNotNull());
		this.menuButtonUser.managedProperty().bind(this.menuButtonUser.visibleProperty());
		// The text reads "First Last" and appends " (TenantName)" when a tenant is set. It is
		// recomputed on both user and tenant changes.
		this.menuButtonUser.textProperty().bind(Bindings.createStringBinding(
				() -> {

					User user = ClientContext.getUser();
					String text;

					if (user != null) {

						text = user.getFirstName() + " " + user.getLastName();

						if (ClientContext.getTenant() != null) {

							text += " (" + ClientContext.getTenant().getName() + ")";

						}

						return text;

					}

					return null;

				} , ClientContext.userProperty(), ClientContext.tenantProperty()));
		// If the avatar image cannot be created, the failure is logged and the button shows no
		// graphic.
		this.menuButtonUser.graphicProperty().bind(Bindings.createObjectBinding(
				() -> {

					if (ClientContext.getUser() != null) {

						try {

							ImageView imageView = new ImageView(new Image(ClientContext.getUser().getAvatarURL()));
							imageView.setFitHeight(24);
							imageView.setPreserveRatio(true);

							return imageView;

						} catch (Exception ex) {

							logger.warn("Could not load user avatar image", ex);

						}

					}

					return null;

				} , ClientContext.userProperty()));
		// Keeps room for the screen title. For example, a root 1200 wide and a title 150 wide give
		// 1200 - 150 - 200 = 850, which the cap lowers to 750. A temporary Text with the label's
		// font is used to measure the title.
		this.menuButtonUser.maxWidthProperty().bind(Bindings.createDoubleBinding(
				() -> {

					Text screenTitle = new Text(this.labelScreenTitle.getText());
					screenTitle.setFont(this.labelScreenTitle.getFont());
					return Math.min(this.borderPaneRoot.getWidth() - screenTitle.getBoundsInLocal().getWidth() - 200, 750);

				} , this.borderPaneRoot.widthProperty(), this.labelScreenTitle.textProperty()));
		// Disabled in API mode, or when the logged-in user is the same user as the last API user.
		// The same condition disables tenant home, settings and the main grid.
		this.menuItemUserHome.disableProperty().bind(App.get().apiModeProperty().isNotNull().or(
				ClientContext.userProperty().isNotNull() .and(
						ClientContext.userProperty().isEqualTo(ClientContext.lastApiUserProperty()))));
		this.menuItemUserHome.setOnAction(event -> {

			if (ClientContext.getUser() != null) {

				try {

					URL url = new URL(ClientContext.getUser().getAvatarURL());
					String uri = url.getProtocol() + "://" + url.getHost()
							+ (url.getPort() != -1? ":" + url.getPort() : "")
							+ "/group/control_panel/manage?p_p_id=com_liferay_my_account_web_portlet_MyAccountPortlet&p_p_lifecycle=0&p_p_state=maximized&ds_auth_token="
							+ ClientContext.getUserResource().getRequestOnetimePassword().getValue();

					App.get().getHostServices().showDocument(uri);

				} catch (Exception ex) {

					logger.error("Could not show user home", ex);

				}

			}

		});
		this.menuItemTenantHome.visibleProperty().bind(ClientContext.tenantProperty().isNotNull());
		this.menuItemTenantHome.disableProperty().bind(App.get().apiModeProperty().isNotNull().or(
				ClientContext.userProperty().isNotNull() .and(
						ClientContext.userProperty().isEqualTo(ClientContext.lastApiUserProperty()))));
		this.menuItemTenantHome.setOnAction(event -> {

			if (ClientContext.getTenant() != null) {

				try {

					// Opens the tenant's private pages, authenticated by a freshly requested
					// one-time password.
					String uri = ClientContext.getTenant().getPrivatePagesURL()
							+ "/?ds_auth_token="
							+ ClientContext.getUserResource().getRequestOnetimePassword().getValue();

					App.get().getHostServices().showDocument(uri);

				} catch (Exception ex) {

					logger.error("Could not show tenant home", ex);

				}

			}

		});
		// Tenant switching is offered only outside API mode, for a logged-in user who is not the
		// last API user and who belongs to more than one tenant.
		this.menuSelectTenant.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> App.get().apiModeProperty().get() == null
					&& ClientContext.getUser() != null
					&& ClientContext.getUser() != ClientContext.lastApiUserProperty().get()
					&& ClientContext.getUser().getTenants() != null && ClientContext.getUser().getTenants().length > 1
				, App.get().apiModeProperty(),
					ClientContext.userProperty(),
					ClientContext.lastApiUserProperty()));
		// The tenant menu is enabled only while the main screen is visible.
		this.menuSelectTenant.disableProperty().bind(this.visibleScreenProperty().isEqualTo(this.gridPaneMainScreen).not());
		this.buttonSettings.disableProperty().bind(App.get().apiModeProperty().isNotNull().or(
				ClientContext.userProperty().isNotNull() .and(
						ClientContext.userProperty().isEqualTo(ClientContext.lastApiUserProperty()))));
		// The button bar is hidden in API mode and for a user who is the last API user.
		this.gridPaneButtonBar.visibleProperty().bind(App.get().apiModeProperty().isNull()
			.and(ClientContext.userProperty().isNull()
					.or(ClientContext.userProperty().isNotEqualTo(ClientContext.lastApiUserProperty()))));
		// Qualified conversion shows only when the tenant lists the QCSK function and has a TSA
		// profile marked qualified; managed follows visible so the panel's space collapses.
		this.vBoxQualifiedConversion.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> ClientContext.getTenant() != null
					&& ClientContext.getTenant().getFunctions() != null
					&& Arrays.asList(ClientContext.getTenant().getFunctions()).contains(BusFunction.QCSK.name())
					&& ClientContext.getTenant().getTsaProfile() != null
					&& ClientContext.getTenant().getTsaProfile().getQualified(),
				ClientContext.tenantProperty()));
		this.vBoxQualifiedConversion.managedProperty().bind(this.vBoxQualifiedConversion.visibleProperty());
		// The authorization clause panel depends only on the tenant listing the AUTH_CLAUSE
		// function.
		this.vBoxAuthorizationClause.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> ClientContext.getTenant() != null
					&& ClientContext.getTenant().getFunctions() != null
					&& Arrays.asList(ClientContext.getTenant().getFunctions()).contains(BusFunction.AUTH_CLAUSE.name()),
				ClientContext.tenantProperty()));
		this.vBoxAuthorizationClause.managedProperty().bind(this.vBoxAuthorizationClause.visibleProperty());
		this.gridPaneMainScreen.disableProperty().bind(App.get().apiModeProperty().isNotNull().or(
				ClientContext.userProperty().isNotNull() .and(
						ClientContext.userProperty().isEqualTo(ClientContext.lastApiUserProperty()))));
		this.hBoxNeedMore.visibleProperty().bind(ClientContext.userProperty().isNull());
		this.hBoxNeedAccount.visibleProperty().bind(ClientContext.userProperty().isNull());

		this.linkNeedAccount.setOnAction(event -> {

			// Resetting visited keeps the link from staying in the visited style after each click.
			this.linkNeedAccount.setVisited(false);
			App.get().getHostServices().showDocument("https://www.vendor.example/order");

		});

		this.linkNeedMore.setOnAction(event -> {

			this.linkNeedMore.setVisited(false);
			this.doShowLogin(event);

		});

		// The listener is static, so an earlier controller's listener is removed first; only the
		// latest controller reacts to tenant changes.
		if (tenantListener != null) {
			ClientContext.tenantProperty().removeListener(tenantListener);
		}
		tenantListener = (observable ,oldTenant ,newTenant) -> {

			if (newTenant != null && newTenant.getBlockedReason() != null) {

				// Drops one trailing period, for example "Unpaid." becomes "Unpaid", so the
				// message format can add its own punctuation.
				String blockedReason = newTenant.getBlockedReason().replaceFirst("\\.$", "");

				// The dialog and the tenant reset run later on the FX thread, so the property is
				// not changed again inside its own change notification.
				Platform.runLater(() -> {

					CustomDialog.showErrorAlert(
							MessageFormat.format(this.resources.getString("main.alert.tenant_blocked.header"), newTenant.getName()),
							MessageFormat.format(this.resources.getString("main.alert.tenant_blocked.content"), blockedReason));

					// Falls back to the previous tenant if it was not blocked, otherwise clears
					// the tenant. That second change does not raise the alert again, because the
					// new value is either unblocked or null.
					if (oldTenant != null && oldTenant.getBlockedReason() == null) {

						ClientContext.setTenant(oldTenant);

					}
					else {

						ClientContext.setTenant(null);

					}

				});

			}
		};
		ClientContext.tenantProperty().addListener(tenantListener);

		// Automatic login with remembered credentials is tried only on the first initialize of the
		// process.
		if (isFirstInstance) {

			if (UserData.getRememberMeUser() != null && UserData.getRememberMeSecret() != null) {

				try {

					ClientContext.loginWithPassword(UserData.getRememberMeUser(), UserData.getRememberMeSecret(), null);

				} catch (ClientContextException ex) {

					// A ClientContextException is logged at info and any other failure at error.
					// In both cases startup goes on without a logged-in user.
					logger.info("Could not login user", ex);

				} catch (Exception ex) {

					logger.error("Could not login user", ex);

				}

			}

		}

		if (userListener != null) {
			ClientContext.userProperty().removeListener(userListener);
		}
		userListener = (observable, oldUser, newUser) -> {

			// After a logout the main screen is shown again.
			if (newUser == null) {

				this.showScreen(this);

			}

			this.updateTenantList(newUser);

		};
		ClientContext.userProperty().addListener(userListener);

		// The change listener fires only on later changes, so the tenant menu is filled once here
		// for the user already logged in.
		this.updateTenantList(ClientContext.getUser());

		if (lastApiUserListener != null) {
			ClientContext.lastApiUserProperty().removeListener(lastApiUserListener);
		}
		// Any invalidation of the last API user returns to the main screen.
		lastApiUserListener = observable -> this.showScreen(this);
		ClientContext.lastApiUserProperty().addListener(lastApiUserListener);

		// The information icon comes from the JavaFX modena skin resources. If it is missing, the
		// error is logged and the button keeps its FXML content.
		try (InputStream inputStream = this.getClass().getResourceAsStream("/com/sun/javafx/scene/control/skin/modena/dialog-information.png")) {
			ImageView imageView = new ImageView(new Image(inputStream));
			imageView.setFitWidth(24);
			imageView.setFitHeight(24);
			this.buttonShowAbout.setGraphic(imageView);
			this.buttonShowAbout.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		} catch (Exception ex) {
			logger.warn("Could not find the information icon", ex);
		}

		if (apiModeListener != null) {
			App.get().apiModeProperty().removeListener(apiModeListener);
		}
		// Leaving API mode, when the value becomes null, returns to the main screen.
		apiModeListener = (observable, oldValue, newValue) -> {

			if (newValue == null) {

				this.showScreen(this);

			}

		};
		App.get().apiModeProperty().addListener(apiModeListener);

		this.visibleScreenProperty().addListener((observable, oldValue, newValue) -> {

			// Leaving an exec screen always closes its controller. A validation screen is closed
			// unless the user goes to login, so the login step does not close it.
			if (oldValue.getUserData() instanceof SignExecController) {
				((SignExecController)oldValue.getUserData()).close();
			}
			else if (oldValue.getUserData() instanceof SignValidationController
					&& !(newValue.getUserData() instanceof LoginController)) {
				((SignValidationController)oldValue.getUserData()).close();
			}
			else if (oldValue.getUserData() instanceof LoginController
					&& !(newValue.getUserData() instanceof SignValidationController)) {

				List<Object> controllersToClose = this.stackPaneScreens.getChildren().stream()
						.map(node -> node.getUserData())
						.filter(controller -> controller instanceof AutoCloseable)
						.collect(Collectors.toList());

				for (Object controllerToClose : controllersToClose) {
					// Each close is guarded separately, so one failing controller does not stop
					// the rest from closing.
					try {
						((AutoCloseable)controllerToClose).close();
					} catch (Exception ex) {
						logger.error("Could not close controller " + controllerToClose, ex);
					}
				}

			}

		});

		// On the first initialize, a file given to the application opens straight in the
		// validation screen; otherwise the main screen is shown.
		if (isFirstInstance && App.get().getInputFileToValidate() != null) {

			List<Blob> blobsToValidate = new ArrayList<>();
			blobsToValidate.add(new FileBlob(App.get().getInputFileToValidate()));
			this.showScreen(new SignValidationController(blobsToValidate));

		}
		else {

			this.showScreen(this);

		}

		isFirstInstance = false;

	}

	/**
	 * Shared by all instances; cleared at the end of the first initialize so auto-login and the
	 * startup file run only once.
	 */
	private static boolean isFirstInstance = true;

	/**
	 * Static so that the next controller can find and detach the listener the previous one
	 * registered on the shared tenant property.
	 */
	private static ChangeListener<Tenant> tenantListener;

	/**
	 * Detached and replaced on each initialize, like the tenant listener.
	 */
	private static ChangeListener<User> userListener;

	/**
	 * An invalidation listener, so it runs on every invalidation of the last API user property,
	 * even before the new value is read.
	 */
	private static InvalidationListener lastApiUserListener;

	/**
	 * Detached and replaced on each initialize so that only the newest controller reacts to API
	 * mode changes.
	 */
	private static ChangeListener<Object> apiModeListener;

}
