/*
 * Drives the settings screen. Once FXMLLoader has injected the annotated controls, initialize
 * reads each preference from UserData, selects the matching control, and installs handlers that
 * write the user's choice straight back to UserData, so there is no separate save step. Directory
 * and office-path choices go through local string properties. Their change listeners persist the
 * value and keep the paired radio buttons in step. Tenant-dependent controls are bound to
 * ClientContext properties and re-evaluate when the tenant changes. Two background operations, one
 * loading trusted lists and one asking the qualified validation service for its version, fill in
 * their parts of the screen when they succeed.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFunction;
import com.meldetix.podpisuj.desktopapp.BusFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.io.AbstractBlob;
import com.meldetix.podpisuj.desktopapp.operation.GetTrustedListOperation;
import com.meldetix.podpisuj.desktopapp.operation.Operation;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.OfficeFormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.PdfBoxFormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.SimpleFormatFactory;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state of its own beyond the injected controls. Every setting lives in UserData, and all
 * wiring happens in initialize, which FXMLLoader calls once after injection.
 */
public class SettingsController {

	/**
	 * The anonymous subclass's enclosing class resolves to SettingsController, so the logger is
	 * named after this class without a class literal.
	 */
	private final static Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	@FXML //  fx:id="location"
	private URL location; // Value injected by FXMLLoader

	/**
	 * Supplies every localized string on this screen. ResourceBundle.getString throws
	 * MissingResourceException for an absent key, which would abort initialize or the handler that
	 * asked for it.
	 */
	@FXML //  fx:id="resources"
	private ResourceBundle resources; // Value injected by FXMLLoader

	@FXML
	private Button buttonLangSK;

	@FXML
	private Button buttonLangEN;

	@FXML
	private Label labelHttpProxy;

	@FXML
	private Label labelHttpsProxy;

	@FXML // fx:id="labelFormatFactoryInfo"
	private Label labelFormatFactoryInfo; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonSimpleFormatFactory"
	private RadioButton radioButtonSimpleFormatFactory; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonPdfBoxFormatFactory"
	private RadioButton radioButtonPdfBoxFormatFactory; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonOfficeFormatFactory"
	private RadioButton radioButtonOfficeFormatFactory; // Value injected by FXMLLoader

	@FXML
	private Button buttonOfficeFormatFactoryAuto;

	@FXML
	private Button buttonOfficeFormatFactoryManual;

	@FXML // fx:id="linkOfficeFormatFactoryDownload"
	private Hyperlink linkOfficeFormatFactoryDownload; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonPreferredSignatureLevelB"
	private RadioButton radioButtonPreferredSignatureLevelB; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonPreferredSignatureLevelT"
	private RadioButton radioButtonPreferredSignatureLevelT; // Value injected by FXMLLoader

	@FXML
	private RadioButton radioButtonPreferredSignatureTypeAuto;

	@FXML
	private RadioButton radioButtonPreferredSignatureTypeASiC;

	@FXML // fx:id="radioButtonVisibleSignatureMarkerTypeNone"
	private RadioButton radioButtonVisibleSignatureMarkerTypeNone; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonVisibleSignatureMarkerTypeDefault"
	private RadioButton radioButtonVisibleSignatureMarkerTypeDefault; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonVisibleSignatureMarkerTypeUserImage"
	private RadioButton radioButtonVisibleSignatureMarkerTypeUserImage; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonVisibleSignatureMarkerTypeOrgImage"
	private RadioButton radioButtonVisibleSignatureMarkerTypeOrgImage; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonVisibleSignatureMarkerTypeAuto"
	private RadioButton radioButtonVisibleSignatureMarkerTypeAuto; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonSigningOutputDirAuto"
	private RadioButton radioButtonSigningOutputDirAuto; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonSigningOutputDirCustom"
	private RadioButton radioButtonSigningOutputDirCustom; // Value injected by FXMLLoader

	@FXML
	private Button buttonSigningOutputDirCustom;

	@FXML // fx:id="linkSigningOutputDirCustom"
	private Hyperlink linkSigningOutputDirCustom; // Value injected by FXMLLoader

	@FXML // fx:id="borderPaneSigningProcessedDir"
	private BorderPane borderPaneSigningProcessedDir; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonSigningProcessedDirNone"
	private RadioButton radioButtonSigningProcessedDirNone; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonSigningProcessedDirCustom"
	private RadioButton radioButtonSigningProcessedDirCustom; // Value injected by FXMLLoader

	@FXML
	private Button buttonSigningProcessedDirCustom;

	@FXML // fx:id="linkSigningProcessedDirCustom"
	private Hyperlink linkSigningProcessedDirCustom; // Value injected by FXMLLoader

	@FXML // fx:id="sliderSignaturePinCachingPeriod"
	private Slider sliderSignaturePinCachingPeriod; // Value injected by FXMLLoader

	@FXML // fx:id="labelSignaturePinCachingPeriod"
	private Label labelSignaturePinCachingPeriod; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonValidationServiceNonQualified"
	private RadioButton radioButtonValidationServiceNonQualified; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonValidationServiceQualified"
	private RadioButton radioButtonValidationServiceQualified; // Value injected by FXMLLoader

	/**
	 * This underscore-prefixed label only has its colour changed, while its partner below receives
	 * the status text; the qualified pair further down follows the same split.
	 */
	@FXML // fx:id="_labelNonqualifiedValidationServiceStatus"
	private Label _labelNonqualifiedValidationServiceStatus; // Value injected by FXMLLoader

	@FXML // fx:id="labelNonqualifiedValidationServiceStatus"
	private Label labelNonqualifiedValidationServiceStatus; // Value injected by FXMLLoader

	@FXML // fx:id="labelAvailableTL"
	private Label labelAvailableTL; // Value injected by FXMLLoader

	/**
	 * Filled with one CheckBox per country code once the trusted-list operation succeeds. The
	 * checkbox listener casts every child to CheckBox, so nothing else may be added here.
	 */
	@FXML // fx:id="tilePaneAvailableTL"
	private TilePane tilePaneAvailableTL; // Value injected by FXMLLoader

	@FXML // fx:id="labelAvailableTLNote"
	private Label labelAvailableTLNote; // Value injected by FXMLLoader

	@FXML // fx:id="_labelQualifiedValidationServiceStatus"
	private Label _labelQualifiedValidationServiceStatus; // Value injected by FXMLLoader

	@FXML // fx:id="labelQualifiedValidationServiceStatus"
	private Label labelQualifiedValidationServiceStatus; // Value injected by FXMLLoader

	@FXML // fx:id="linkQualifiedValidationServiceDownload"
	private Hyperlink linkQualifiedValidationServiceDownload; // Value injected by FXMLLoader

	@FXML // fx:id="vBoxQualifiedConversion"
	private VBox vBoxQualifiedConversion; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonP2EOutputDirAuto"
	private RadioButton radioButtonP2EOutputDirAuto; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonP2EOutputDirCustom"
	private RadioButton radioButtonP2EOutputDirCustom; // Value injected by FXMLLoader

	@FXML
	private Button buttonP2EOutputDirCustom;

	@FXML // fx:id="linkP2EOutputDirCustom"
	private Hyperlink linkP2EOutputDirCustom; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonE2POutputDirAuto"
	private RadioButton radioButtonE2POutputDirAuto; // Value injected by FXMLLoader

	@FXML // fx:id="radioButtonE2POutputDirCustom"
	private RadioButton radioButtonE2POutputDirCustom; // Value injected by FXMLLoader

	@FXML
	private Button buttonE2POutputDirCustom;

	@FXML // fx:id="linkE2POutputDirCustom"
	private Hyperlink linkE2POutputDirCustom; // Value injected by FXMLLoader

	@FXML // fx:id="linkAppDataDir"
	private Hyperlink linkAppDataDir; // Value injected by FXMLLoader

	@FXML // fx:id="buttonPackLogs"
	private Button buttonPackLogs; // Value injected by FXMLLoader

	@FXML // fx:id="checkBoxDetailedLogging"
	private CheckBox checkBoxDetailedLogging; // Value injected by FXMLLoader

	/**
	 * Called by FXMLLoader after field injection. Within each section the initial selected state
	 * is set directly, because the change listeners only fire on later changes and would not
	 * mirror the stored value on their own.
	 */
	@FXML
	private void initialize() {

		// The SK button is disabled whenever the language is anything but "en", and EN is disabled
		// exactly when SK is enabled. So with "en" active only SK is clickable, and after
		// switching to "sk" only EN is. The binding depends on languageProperty, so it flips
		// immediately.
		buttonLangSK.disableProperty().bind(Bindings.createBooleanBinding(() -> ! App.get().getLanguage().equals("en"), App.get().languageProperty()));
		buttonLangEN.disableProperty().bind(buttonLangSK.disableProperty().not());
		buttonLangSK.setOnAction(event -> App.get().setLanguage("sk"));
		buttonLangEN.setOnAction(event -> App.get().setLanguage("en"));

		// HTTP proxy
		final ProxyConfig proxyConfig = UserData.getProxyConfig();
		// Appends to the caption loaded from FXML, giving host:port (for example "proxy:8080")
		// when an HTTP proxy is configured, otherwise the localized "none" text. Because it
		// appends, it relies on initialize running only once per loaded view.
		labelHttpProxy.setText(labelHttpProxy.getText() + (
				proxyConfig != null && proxyConfig.getHttpProperties() != null
				? proxyConfig.getHttpProperties().getHost() + ":" + proxyConfig.getHttpProperties().getPort()
				: resources.getString("settings.general.proxy.none")));
		labelHttpsProxy.setText(labelHttpsProxy.getText() + (
				proxyConfig != null && proxyConfig.getHttpsProperties() != null
				? proxyConfig.getHttpsProperties().getHost() + ":" + proxyConfig.getHttpsProperties().getPort()
				: resources.getString("settings.general.proxy.none")));


		// Document format factory
		final StringProperty officePath = new SimpleStringProperty(UserData.getOfficePath());
		// Every change of the office path is persisted at once. A null value, set by the auto
		// button, is stored as null as well.
		officePath.addListener((ChangeListener<String>) (observable, oldPath, newPath) ->
				UserData.setOfficePath(newPath));

		// Each radio is selected only if the stored factory class equals its own. The handlers
		// store the class itself, so the choice takes effect without any confirm step.
		radioButtonSimpleFormatFactory.setSelected(UserData.getFormatFactory().equals(SimpleFormatFactory.class));
		radioButtonSimpleFormatFactory.setOnAction(event -> {
			UserData.setFormatFactory(SimpleFormatFactory.class);
		});
		radioButtonPdfBoxFormatFactory.setSelected(UserData.getFormatFactory().equals(PdfBoxFormatFactory.class));
		radioButtonPdfBoxFormatFactory.setOnAction(event -> {
			UserData.setFormatFactory(PdfBoxFormatFactory.class);
		});
		radioButtonOfficeFormatFactory.setSelected(UserData.getFormatFactory().equals(OfficeFormatFactory.class));
		radioButtonOfficeFormatFactory.setOnAction(event -> {
			UserData.setFormatFactory(OfficeFormatFactory.class);
		});
		// Builds a fresh OfficeFormatFactory from the current path and the stored timeout and asks
		// whether it can bootstrap; if not, the radio is disabled. The only dependency is
		// officePath, so a timeout change alone does not re-run the check.
		radioButtonOfficeFormatFactory.disableProperty().bind(Bindings.createBooleanBinding(() -> ! new OfficeFormatFactory(officePath.getValue(), UserData.getOfficeTimeout()).canBootstrap(), officePath));
		// Uses the same bootstrap test as the disable binding: green when an office installation
		// is usable, red when not. Each path change therefore constructs two factories and runs
		// the check twice.
		radioButtonOfficeFormatFactory.textFillProperty().bind(Bindings.createObjectBinding(() -> {
			if (new OfficeFormatFactory(officePath.getValue(), UserData.getOfficeTimeout()).canBootstrap())
				return Color.DARKGREEN;
			else return Color.RED;
		}, officePath));
		// Clearing the path to null re-triggers both bootstrap bindings and persists null through
		// the listener above.
		buttonOfficeFormatFactoryAuto.setOnAction(event -> {
			officePath.setValue(null);
		});
		// Accepts only an existing regular file named soffice or soffice.exe, compared
		// case-insensitively. For example, "SOFFICE.EXE" is taken, while "soffice.bin" or a
		// directory shows the invalid-file error. A cancelled dialog returns null and changes
		// nothing.
		buttonOfficeFormatFactoryManual.setOnAction(event -> {
			FileChooser fc = new FileChooser();
			final File file = fc.showOpenDialog(App.get().getPrimaryStage());
			if (file != null)
				if (file.isFile() && (file.getName().equalsIgnoreCase("soffice.exe") || file.getName().equalsIgnoreCase("soffice"))) {
					officePath.setValue(file.getAbsolutePath());
				} else
					CustomDialog.showErrorAlert(null, resources.getString("settings.general.formatfactory.office.find.manually.invalid_file"));
		});
		// Resetting the visited flag keeps the link in its normal style after each click. An info
		// alert is shown, then the download page is opened through the application's host
		// services.
		linkOfficeFormatFactoryDownload.setOnAction(event -> {
			linkOfficeFormatFactoryDownload.setVisited(false);
			CustomDialog.showInfoAlert(null, resources.getString("settings.general.formatfactory.office.download.exclamation"));
			App.get().getHostServices().showDocument("https://www.libreoffice.org/download/download/");
		});
		// Shows the help text of whichever factory radio is selected, or an empty string if none
		// is. It re-evaluates whenever any of the three selection states changes.
		labelFormatFactoryInfo.textProperty().bind(Bindings.createStringBinding(() -> {
			if (radioButtonSimpleFormatFactory.isSelected())
				return resources.getString("settings.general.formatfactory.simple.info");
			if (radioButtonPdfBoxFormatFactory.isSelected())
				return resources.getString("settings.general.formatfactory.pdfbox.info");
			if (radioButtonOfficeFormatFactory.isSelected())
				return resources.getString("settings.general.formatfactory.office.info");
			return "";
		}, radioButtonSimpleFormatFactory.selectedProperty(), radioButtonPdfBoxFormatFactory.selectedProperty(), radioButtonOfficeFormatFactory.selectedProperty()));
		// Kept disabled, so the help text is drawn in the greyed style and takes no input.
		labelFormatFactoryInfo.setDisable(true);


		// Preferred signature level
		radioButtonPreferredSignatureLevelB.setOnAction(event -> UserData.setPreferredSignatureLevel("B"));
		// A stored level of null or "B" selects B. Any other stored value, not only "T", selects T
		// through the negation on the next lines.
		radioButtonPreferredSignatureLevelB.setSelected(UserData.getPreferredSignatureLevel() == null || "B".equals(UserData.getPreferredSignatureLevel()));
		radioButtonPreferredSignatureLevelT.setOnAction(event -> UserData.setPreferredSignatureLevel("T"));
		radioButtonPreferredSignatureLevelT.setSelected(! radioButtonPreferredSignatureLevelB.isSelected());
		// T is disabled when there is no tenant or the tenant has no TSA profile. Only
		// tenantProperty is observed, so a profile change inside the same tenant object is not
		// noticed. A stored "T" can therefore show as selected while disabled.
		radioButtonPreferredSignatureLevelT.disableProperty().bind(Bindings.createBooleanBinding(() -> ClientContext.getTenant() == null || ClientContext.getTenant().getTsaProfile() == null, ClientContext.tenantProperty()));


		// Preferred signature type
		radioButtonPreferredSignatureTypeASiC.setOnAction(event -> UserData.setPreferredSignatureType("ASiC"));
		// Concatenating with "" turns a null type into the text "null", so null falls through to
		// Auto. A stored value such as "ASiC-E" still selects ASiC, but clicking ASiC always
		// stores exactly "ASiC", and Auto stores null.
		radioButtonPreferredSignatureTypeASiC.setSelected((UserData.getPreferredSignatureType() + "").startsWith("ASiC"));
		radioButtonPreferredSignatureTypeAuto.setOnAction(event -> UserData.setPreferredSignatureType(null));
		radioButtonPreferredSignatureTypeAuto.setSelected(! radioButtonPreferredSignatureTypeASiC.isSelected());


		// Visible signature marker image
		radioButtonVisibleSignatureMarkerTypeNone.setOnAction(event -> UserData.setImageInVisibleSignature("none"));
		radioButtonVisibleSignatureMarkerTypeNone.setSelected("none".equals(UserData.getVisibleSignatureMarkerType()));
		radioButtonVisibleSignatureMarkerTypeDefault.setOnAction(event -> UserData.setImageInVisibleSignature("default"));
		radioButtonVisibleSignatureMarkerTypeDefault.setSelected(UserData.getVisibleSignatureMarkerType() == null || "default".equals(UserData.getVisibleSignatureMarkerType()));
		radioButtonVisibleSignatureMarkerTypeUserImage.setOnAction(event -> UserData.setImageInVisibleSignature("userimage"));
		radioButtonVisibleSignatureMarkerTypeUserImage.setSelected("userimage".equals(UserData.getVisibleSignatureMarkerType()));
		// User image, organization image and auto can only be chosen while a tenant is present;
		// they disable themselves as soon as tenantProperty becomes null.
		radioButtonVisibleSignatureMarkerTypeUserImage.disableProperty().bind(ClientContext.tenantProperty().isNull());
		radioButtonVisibleSignatureMarkerTypeOrgImage.setOnAction(event -> UserData.setImageInVisibleSignature("orgimage"));
		radioButtonVisibleSignatureMarkerTypeOrgImage.setSelected("orgimage".equals(UserData.getVisibleSignatureMarkerType()));
		radioButtonVisibleSignatureMarkerTypeOrgImage.disableProperty().bind(ClientContext.tenantProperty().isNull());
		radioButtonVisibleSignatureMarkerTypeAuto.setOnAction(event -> UserData.setImageInVisibleSignature("auto"));
		radioButtonVisibleSignatureMarkerTypeAuto.setSelected("auto".equals(UserData.getVisibleSignatureMarkerType()));
		radioButtonVisibleSignatureMarkerTypeAuto.disableProperty().bind(ClientContext.tenantProperty().isNull());


		// Signing output directory
		final StringProperty signingOutputDir = new SimpleStringProperty(UserData.getOutputDir(AppFunction.esig));
		// A null directory means automatic placement. The listener persists the new value under
		// the esig function and moves the radio selection, so picking a folder selects Custom
		// without that radio having its own handler.
		signingOutputDir.addListener((ChangeListener<String>) (observable, oldDir, newDir) -> {
			UserData.setOutputDir(AppFunction.esig, newDir);
			radioButtonSigningOutputDirAuto.setSelected(newDir == null);
			radioButtonSigningOutputDirCustom.setSelected(newDir != null);
		});
		radioButtonSigningOutputDirAuto.setSelected(signingOutputDir.getValue() == null);
		radioButtonSigningOutputDirAuto.setOnAction(event -> signingOutputDir.setValue(null));
		radioButtonSigningOutputDirCustom.setSelected(signingOutputDir.getValue() != null);
		// Custom is enabled only for a path that exists as a directory right now. The link beside
		// it is shown, and takes layout space, only while Custom is enabled, and it always
		// displays the current path. For example, a stored folder that was later deleted leaves
		// Custom selected but disabled, with the link hidden.
		radioButtonSigningOutputDirCustom.disableProperty().bind(Bindings.createBooleanBinding(
				() -> signingOutputDir.getValue() == null || ! new File(signingOutputDir.getValue()).isDirectory(), signingOutputDir));
		linkSigningOutputDirCustom.visibleProperty().bind(radioButtonSigningOutputDirCustom.disabledProperty().not());
		linkSigningOutputDirCustom.managedProperty().bind(linkSigningOutputDirCustom.visibleProperty());
		linkSigningOutputDirCustom.textProperty().bind(signingOutputDir);
		// Opens the folder named by the link text, which is bound to the property and so always
		// holds the current path.
		linkSigningOutputDirCustom.setOnAction(event -> {
			linkSigningOutputDirCustom.setVisited(false);
			FileViewer.show(new File(linkSigningOutputDirCustom.getText()));
		});
		// A cancelled chooser returns null and leaves the previous path in place. Otherwise the
		// absolute path flows through the listener into UserData and the radios.
		buttonSigningOutputDirCustom.setOnAction(event -> {
			final DirectoryChooser dc = new DirectoryChooser();
			final File outputDir = dc.showDialog(App.get().getPrimaryStage());
			if (outputDir != null)
				signingOutputDir.setValue(outputDir.getAbsolutePath());
		});


		// Signing processed directory
		final StringProperty signingProcessedDir = new SimpleStringProperty(UserData.getProcessedDir(AppFunction.esig));
		// This section uses the same pattern as the output directory, but null here means "none"
		// rather than automatic, and values are stored with setProcessedDir for esig.
		signingProcessedDir.addListener((ChangeListener<String>) (observable, oldDir, newDir) -> {
			UserData.setProcessedDir(AppFunction.esig, newDir);
			radioButtonSigningProcessedDirNone.setSelected(newDir == null);
			radioButtonSigningProcessedDirCustom.setSelected(newDir != null);
		});
		// The section is visible while a user is logged in, or while a processed directory is
		// already stored. That way an existing setting stays visible, and can be cleared, even
		// without a login.
		borderPaneSigningProcessedDir.visibleProperty().bind(ClientContext.userProperty().isNotNull().or(signingProcessedDir.isNotNull()));
		borderPaneSigningProcessedDir.managedProperty().bind(borderPaneSigningProcessedDir.visibleProperty());
		radioButtonSigningProcessedDirNone.setSelected(signingProcessedDir.getValue() == null);
		radioButtonSigningProcessedDirNone.setOnAction(event -> signingProcessedDir.setValue(null));
		radioButtonSigningProcessedDirCustom.setSelected(signingProcessedDir.getValue() != null);
		radioButtonSigningProcessedDirCustom.disableProperty().bind(Bindings.createBooleanBinding(
				() -> signingProcessedDir.getValue() == null || ! new File(signingProcessedDir.getValue()).isDirectory(), signingProcessedDir));
		linkSigningProcessedDirCustom.visibleProperty().bind(radioButtonSigningProcessedDirCustom.disabledProperty().not());
		linkSigningProcessedDirCustom.managedProperty().bind(linkSigningProcessedDirCustom.visibleProperty());
		linkSigningProcessedDirCustom.textProperty().bind(signingProcessedDir);
		linkSigningProcessedDirCustom.setOnAction(event -> {
			linkSigningProcessedDirCustom.setVisited(false);
			FileViewer.show(new File(linkSigningProcessedDirCustom.getText()));
		});
		buttonSigningProcessedDirCustom.setOnAction(event -> {
			final DirectoryChooser dc = new DirectoryChooser();
			final File processedDir = dc.showDialog(App.get().getPrimaryStage());
			if (processedDir != null)
				signingProcessedDir.setValue(processedDir.getAbsolutePath());
		});


		// Signature PIN caching period
		sliderSignaturePinCachingPeriod.setValue(UserData.getSignaturePinCachingPeriod());
		// The label rounds, but the stored value below truncates with intValue. A slider value of
		// 29.6 therefore shows "30 s" while 29 is saved. The listener fires on every value change,
		// so dragging writes UserData repeatedly.
		labelSignaturePinCachingPeriod.textProperty().bind(Bindings.createStringBinding(() -> Math.round(sliderSignaturePinCachingPeriod.getValue()) + " s", sliderSignaturePinCachingPeriod.valueProperty()));
		sliderSignaturePinCachingPeriod.valueProperty().addListener((observable, oldValue, newValue) -> UserData.setSignaturePinCachingPeriod(newValue.intValue()));


		// Validation service preference
		radioButtonValidationServiceNonQualified.setOnAction(event -> UserData.setValidationService(SignatureValidator.class));
		// Each radio is selected only when the stored validation-service class equals its own, and
		// the handlers store that class directly.
		radioButtonValidationServiceNonQualified.setSelected(UserData.getValidationService().equals(SignatureValidator.class));
		radioButtonValidationServiceQualified.setOnAction(event -> UserData.setValidationService(SW602ValidationService.class));
		radioButtonValidationServiceQualified.setSelected(UserData.getValidationService().equals(SW602ValidationService.class));

		// The non-qualified status starts orange, with the installed version and a "waiting" note.
		// It turns green and drops the note only in the success handler below; no other outcome is
		// handled here, so otherwise it stays as first shown.
		final SignatureValidationService signatureValidator = new SignatureValidator();
		_labelNonqualifiedValidationServiceStatus.setTextFill(Color.ORANGERED);
		labelNonqualifiedValidationServiceStatus.setText("(" + resources.getString("settings.validation.service.status.installed") + " v" + signatureValidator.getVersion() + ", " + resources.getString("settings.validation.service.nonqualified.availabletl.waiting") + ")");
		labelAvailableTL.setVisible(false);
		labelAvailableTL.managedProperty().bind(labelAvailableTL.visibleProperty());
		final GetTrustedListOperation getTrustedListOperation = new GetTrustedListOperation(false, null);
		// Runs when the trusted-list operation succeeds. It reveals the country label, updates the
		// status, then builds one checkbox per entry in ALL_COUNTRIES inside the tile pane.
		getTrustedListOperation.setOnSucceeded(event -> {
			labelAvailableTL.setVisible(true);
			labelNonqualifiedValidationServiceStatus.setText("(" + resources.getString("settings.validation.service.status.installed") + " v" + signatureValidator.getVersion() + ")");
			_labelNonqualifiedValidationServiceStatus.setTextFill(Color.DARKGREEN);
			// Any toggle rebuilds the whole set of checked country codes from every child of the
			// pane, stores it, and reveals the note. Toggling one box therefore persists all the
			// others' states too.
			final InvalidationListener checkBoxInvalidationListener = observable -> {
				final Set<String> requestedCountries = new HashSet<>();
				for (final Node node : tilePaneAvailableTL.getChildren())
					if (((CheckBox) node).isSelected())
						requestedCountries.add(((CheckBox) node).getText());
				UserData.setRequestedCountries(requestedCountries);
				labelAvailableTLNote.setVisible(true);
				labelAvailableTLNote.setManaged(true);
			};
			final Set<String> missing = getTrustedListOperation.getValue().getMissing();
			final Set<String> unusable = getTrustedListOperation.getValue().getUnusable();
			for (final String country : GetTrustedListOperation.ALL_COUNTRIES) {
				final CheckBox checkBox = new CheckBox(country);
				checkBox.setMinWidth(48);
				// A null requested set counts as "all countries requested". Requested countries
				// are checked and coloured red if the "EU" list or their own list is missing or
				// unusable, otherwise green. For example, with missing = {"DE"} only DE is red,
				// while with missing = {"EU"} every checked box is red. Unrequested countries are
				// unchecked and keep the default colour.
				if (getTrustedListOperation.getValue().getRequestedCountries() == null || getTrustedListOperation.getValue().getRequestedCountries().contains(country)) {
					checkBox.setSelected(true);
					if (missing.contains("EU") || unusable.contains("EU") || missing.contains(country) || unusable.contains(country))
						checkBox.setTextFill(Color.RED);
					else
						checkBox.setTextFill(Color.DARKGREEN);
				} else
					checkBox.setSelected(false);
				checkBox.setDisable(country.equals("SK") || country.equals("CZ"));  // SK and CZ cannot be toggled by the user
				// The listener is attached after the initial setSelected, so building the grid
				// neither stores anything nor shows the note.
				checkBox.selectedProperty().addListener(checkBoxInvalidationListener);
				tilePaneAvailableTL.getChildren().add(checkBox);
			}
		});
		getTrustedListOperation.start();
		// The note starts hidden and unmanaged, so it takes no space. Only the checkbox listener
		// brings it back.
		labelAvailableTLNote.setVisible(false);
		labelAvailableTLNote.setManaged(false);

		// Both properties feed the qualified-service bindings below. The boolean is set
		// synchronously from canBootstrap, and the version arrives later from a background
		// operation. An unset SimpleBooleanProperty is false, which reads as "not installed".
		final BooleanProperty sw602ValidationServiceCanBoostrap = new SimpleBooleanProperty();
		final StringProperty sw602ValidationServiceVersion = new SimpleStringProperty();
		// The colour is red when the service cannot bootstrap. It is orange-red while the version
		// is still unknown, or when there is no tenant or the tenant has no validation-service
		// profile, and dark green only when all of these are present.
		_labelQualifiedValidationServiceStatus.textFillProperty().bind(Bindings.createObjectBinding(() -> {
			if (! Boolean.TRUE.equals(sw602ValidationServiceCanBoostrap.getValue()))
				return Color.RED;
			if (sw602ValidationServiceVersion.getValue() == null || ClientContext.getTenant() == null || ClientContext.getTenant().getValidationServiceProfile() == null)
				return Color.ORANGERED;
			return Color.DARKGREEN;
		}, sw602ValidationServiceCanBoostrap, sw602ValidationServiceVersion, ClientContext.tenantProperty()));
		// The text follows the same cases as the colour: not installed; installed while the
		// version is being fetched; or installed with its version plus a tenant note of no tenant,
		// no profile, or profile present.
		labelQualifiedValidationServiceStatus.textProperty().bind(Bindings.createStringBinding(() -> {
			String status;
			if (Boolean.TRUE.equals(sw602ValidationServiceCanBoostrap.getValue())) {
				status = resources.getString("settings.validation.service.status.installed");
				if (sw602ValidationServiceVersion.getValue() == null)
					status += ", " + resources.getString("settings.validation.service.status.installed.getting_version");
				else {
					status += " v" + sw602ValidationServiceVersion.getValue();
					status += ", ";
					if (ClientContext.getTenant() == null)
						status += resources.getString("settings.validation.service.status.installed.no_tenant");
					else if (ClientContext.getTenant().getValidationServiceProfile() == null)
						status += resources.getString("settings.validation.service.status.installed.tenant_with_no_profile");
					else
						status += resources.getString("settings.validation.service.status.installed.tenant_with_profile");
				}
			} else
				status = resources.getString("settings.validation.service.status.not_installed");
			return "(" + status + ")";
		}, sw602ValidationServiceCanBoostrap, sw602ValidationServiceVersion, ClientContext.tenantProperty()));
		final SignatureValidationService sw602ValidationService = new SW602ValidationService();
		// The version is requested only when the service can bootstrap. Otherwise the version
		// stays null, and the status remains red "not installed" for the life of the screen.
		if (sw602ValidationService.canBootstrap()) {
			sw602ValidationServiceCanBoostrap.setValue(true);
			// Wraps getVersion in an Operation, so the call runs through that operation rather
			// than directly inside initialize. Its result is copied into the version property on
			// success, which re-evaluates both bindings.
			final Operation<String> operation = new Operation<String>() {
				@Override
				protected String function() {
					return sw602ValidationService.getVersion();
				}
			};
			operation.setOnSucceeded(event -> sw602ValidationServiceVersion.setValue(operation.getValue()));
			operation.start();
		}
		// The download link is shown only on Windows and macOS, and the page path suffix is chosen
		// from the same OS check. On any other OS the link stays hidden.
		linkQualifiedValidationServiceDownload.setVisible(OSUtils.OS_TYPE == OSUtils.OSType.windows || OSUtils.OS_TYPE == OSUtils.OSType.mac);
		linkQualifiedValidationServiceDownload.setOnAction(event -> {
			linkQualifiedValidationServiceDownload.setVisited(false);
			CustomDialog.showInfoAlert(null, resources.getString("settings.validation.service.qualified.download.exclamation"));
			App.get().getHostServices().showDocument("https://www.602.cz/secusignjavasdk/" + (OSUtils.OS_TYPE == OSUtils.OSType.windows ? "windows" : "macos"));
		});
		// Qualified validation can be chosen only under exactly the conditions that colour the
		// status green. A previously stored qualified choice may still show as selected while the
		// radio is disabled.
		radioButtonValidationServiceQualified.disableProperty().bind(Bindings.createBooleanBinding(() -> (! Boolean.TRUE.equals(sw602ValidationServiceCanBoostrap.getValue())) ||
						sw602ValidationServiceVersion.getValue() == null || ClientContext.getTenant() == null ||
						ClientContext.getTenant().getValidationServiceProfile() == null,
				sw602ValidationServiceCanBoostrap, sw602ValidationServiceVersion, ClientContext.tenantProperty()));


		// qualified conversion (P2E, E2P) commons
		vBoxQualifiedConversion.visibleProperty().bind(Bindings.createBooleanBinding(() -> ClientContext.getTenant() != null
				&& ClientContext.getTenant().getFunctions() != null
				&& Arrays.asList(ClientContext.getTenant().getFunctions()).contains(BusFunction.QCSK.name()), ClientContext.tenantProperty()));
		vBoxQualifiedConversion.managedProperty().bind(vBoxQualifiedConversion.visibleProperty());


		// P2E output directory
		final StringProperty p2eOutputDir = new SimpleStringProperty(UserData.getOutputDir(AppFunction.qc_p2e));
		// This follows the same pattern as the signing output directory, stored under
		// AppFunction.qc_p2e. A null value means automatic placement, and Custom is enabled only
		// for an existing directory.
		p2eOutputDir.addListener((ChangeListener<String>) (observable, oldDir, newDir) -> {
			UserData.setOutputDir(AppFunction.qc_p2e, newDir);
			radioButtonP2EOutputDirAuto.setSelected(newDir == null);
			radioButtonP2EOutputDirCustom.setSelected(newDir != null);
		});
		radioButtonP2EOutputDirAuto.setSelected(p2eOutputDir.getValue() == null);
		radioButtonP2EOutputDirAuto.setOnAction(event -> p2eOutputDir.setValue(null));
		radioButtonP2EOutputDirCustom.setSelected(p2eOutputDir.getValue() != null);
		radioButtonP2EOutputDirCustom.disableProperty().bind(Bindings.createBooleanBinding(
				() -> p2eOutputDir.getValue() == null || ! new File(p2eOutputDir.getValue()).isDirectory(), p2eOutputDir));
		linkP2EOutputDirCustom.visibleProperty().bind(radioButtonP2EOutputDirCustom.disabledProperty().not());
		linkP2EOutputDirCustom.managedProperty().bind(linkP2EOutputDirCustom.visibleProperty());
		linkP2EOutputDirCustom.textProperty().bind(p2eOutputDir);
		linkP2EOutputDirCustom.setOnAction(event -> {
			linkP2EOutputDirCustom.setVisited(false);
			FileViewer.show(new File(linkP2EOutputDirCustom.getText()));
		});
		buttonP2EOutputDirCustom.setOnAction(event -> {
			final DirectoryChooser dc = new DirectoryChooser();
			final File outputDir = dc.showDialog(App.get().getPrimaryStage());
			if (outputDir != null)
				p2eOutputDir.setValue(outputDir.getAbsolutePath());
		});


		// E2P output directory
		final StringProperty e2pOutputDir = new SimpleStringProperty(UserData.getOutputDir(AppFunction.qc_e2p));
		// Identical to the P2E block but stored under AppFunction.qc_e2p. The two sections keep
		// fully separate properties and controls.
		e2pOutputDir.addListener((ChangeListener<String>) (observable, oldDir, newDir) -> {
			UserData.setOutputDir(AppFunction.qc_e2p, newDir);
			radioButtonE2POutputDirAuto.setSelected(newDir == null);
			radioButtonE2POutputDirCustom.setSelected(newDir != null);
		});
		radioButtonE2POutputDirAuto.setSelected(e2pOutputDir.getValue() == null);
		radioButtonE2POutputDirAuto.setOnAction(event -> e2pOutputDir.setValue(null));
		radioButtonE2POutputDirCustom.setSelected(e2pOutputDir.getValue() != null);
		radioButtonE2POutputDirCustom.disableProperty().bind(Bindings.createBooleanBinding(
				() -> e2pOutputDir.getValue() == null || ! new File(e2pOutputDir.getValue()).isDirectory(), e2pOutputDir));
		linkE2POutputDirCustom.visibleProperty().bind(radioButtonE2POutputDirCustom.disabledProperty().not());
		linkE2POutputDirCustom.managedProperty().bind(linkE2POutputDirCustom.visibleProperty());
		linkE2POutputDirCustom.textProperty().bind(e2pOutputDir);
		linkE2POutputDirCustom.setOnAction(event -> {
			linkE2POutputDirCustom.setVisited(false);
			FileViewer.show(new File(linkE2POutputDirCustom.getText()));
		});
		buttonE2POutputDirCustom.setOnAction(event -> {
			final DirectoryChooser dc = new DirectoryChooser();
			final File outputDir = dc.showDialog(App.get().getPrimaryStage());
			if (outputDir != null)
				e2pOutputDir.setValue(outputDir.getAbsolutePath());
		});


		// diagnostics (log-pack, detailed-logging)
		buttonPackLogs.setOnAction(event -> {
			// Zips the log directory into a temporary file named for the logs, then shows that
			// file in the system file manager. Any failure, whether creating, compressing or
			// showing it, is logged and reported in an error dialog instead of propagating.
			try {
				final File zipFile = AbstractBlob.createTempFile("podpisuj-logs.zip");
				Utils.compressFile(new File(App.LOG_DIRECTORY), zipFile.getAbsolutePath());
				FileViewer.showInManager(zipFile);
			} catch (Exception ex) {
				logger.error("Could not zip logs and show them", ex);
				CustomDialog.showErrorAlert(ex);
			}
		});
		// The checkbox is seeded from the stored flag. Each click stores the new state first, then
		// reconfigures logging from the stored value, so the logger always matches what UserData
		// holds.
		checkBoxDetailedLogging.setSelected(UserData.getDetailedLogging());
		checkBoxDetailedLogging.setOnAction(event -> {
			UserData.setDetailedLogging(checkBoxDetailedLogging.isSelected());
			App.configureLogger(UserData.getDetailedLogging());
		});
		// Shows the application data directory path. Clicking opens that folder, and resetting the
		// visited flag keeps the normal link style.
		linkAppDataDir.setText(App.DATA_DIRECTORY);
		linkAppDataDir.setOnAction(event -> {
			linkAppDataDir.setVisited(false);
			FileViewer.show(new File(linkAppDataDir.getText()));
		});
	}

}
