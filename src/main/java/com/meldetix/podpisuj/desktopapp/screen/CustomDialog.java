/*
 * Builds and shows the application's modal dialogs: an about box, titled information, warning,
 * error and confirmation alerts, and an update prompt that can download and launch an installer.
 * createAlert is the shared factory. It picks the localized title from the alert type and fixes
 * the pane width, and every show method builds on it and blocks in showAndWait, so these methods
 * are meant to be called on the JavaFX application thread. The update flow hands the download to a
 * daemon thread while a progress dialog is open, and that thread reaches the UI only through
 * Platform.runLater.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomDialog {

	/**
	 * The anonymous class's enclosing class is CustomDialog, so the logger gets this class's name
	 * without spelling it out.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	/**
	 * Only static helpers follow, so the class is never instantiated.
	 */
	private CustomDialog() {
	}

	/**
	 * Collects the app version, service base URL, OS, Java and JavaFX runtime details and the
	 * third-party notices into one read-only text area, whose text can still be selected and
	 * copied.
	 */
	public static void showAboutDialog() {
		VBox vBox = new VBox();
		vBox.setSpacing(4);
		var appInfo = new StringBuilder();
		appInfo.append("Application\n");
		appInfo.append("Signer v" + App.VERSION + "\n");
		appInfo.append(ClientContext.SERVICE_BASE_URL + "\n");
		appInfo.append("\n");
		appInfo.append("Operating system\n");
		appInfo.append(OSUtils.OS_NAME + " (" + OSUtils.OS_VERSION + ")\n" + OSUtils.OS_BITS + "-bit\n");
		appInfo.append("\n");
		appInfo.append("Java\n");
		appInfo.append(OSUtils.JAVA_VENDOR + " " + OSUtils.JAVA_VERSION + "\n");
		appInfo.append(OSUtils.JAVA_VM_BITS + "-bit\n");
		appInfo.append("\n");
		appInfo.append("JavaFX\n");
		// If the property is absent, string concatenation appends the text "null".
		appInfo.append(System.getProperty("javafx.runtime.version") + "\n");
		appInfo.append("\n");
		appInfo.append("Used open source & 3rd-party components:\n");
		appInfo.append("- OpenJFX, an open source, next generation client application platform for desktop, mobile and embedded systems built on Java (GPL-2.0 license),\n");
		appInfo.append("- DSS, Digital Signature Service (GNU Lesser General Public License v2.1),\n");
		appInfo.append("- SLF4J, Simple Logging Facade for Java (MIT License),\n");
		appInfo.append("- Apache Tika, a content analysis toolkit (Apache License v2.0),\n");
		appInfo.append("- Apache FOP (Apache License v2.0),\n");
		appInfo.append("- Apache Commons (Apache License v2.0),\n");
		appInfo.append("- Java ImageIO plugin for JBIG2 (Apache License v2.0),\n");
		appInfo.append("- LibreOffice (Mozilla Public License v2.0),\n");
		appInfo.append("- veraPDF parser and validator (GPL-3.0 License).\n");
		TextArea textArea = new TextArea(appInfo.toString());
		textArea.setEditable(false);
		textArea.setWrapText(true);
		vBox.getChildren().add(textArea);
		// Lets the text area take all the vertical space the box gets.
		VBox.setVgrow(textArea, Priority.ALWAYS);
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle(App.get().getResourceBundle().getString("alert.title.about"));
		// A missing or unreadable icon resource only logs an error, and the dialog still shows
		// without a graphic.
		try {
			alert.setGraphic(new ImageView(new Image("/icons/podpisuj-32.png")));
		}
		catch (Exception ex) {
			logger.error("Could not set icon", ex);
		}
		alert.setHeaderText("Podpisuj");
		alert.getDialogPane().setContent(vBox);
		alert.getDialogPane().setPrefWidth(600.0d);
		alert.getDialogPane().setMaxWidth(600.0d);
		alert.getDialogPane().setPrefHeight(600.0d);
		alert.showAndWait();
	}

	/**
	 * INFORMATION, CONFIRMATION and WARNING get their own title keys, and every other type,
	 * including ERROR and NONE, falls through to the error title. The alert is returned unshown,
	 * so callers can replace buttons or content first. Width is capped at 800 so long text wraps
	 * instead of widening the window.
	 */
	public static Alert createAlert(AlertType type, String header, String content) {
		Alert alert = new Alert(type);
		switch (type) {
		case INFORMATION:
			alert.setTitle(App.get().getResourceBundle().getString("alert.title.information"));
			break;
		case CONFIRMATION:
			alert.setTitle(App.get().getResourceBundle().getString("alert.title.confirmation"));
			break;
		case WARNING:
			alert.setTitle(App.get().getResourceBundle().getString("alert.title.warning"));
			break;
		default:
			alert.setTitle(App.get().getResourceBundle().getString("alert.title.error"));
			break;
		}
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.getDialogPane().setPrefWidth(800.0d);
		alert.getDialogPane().setMaxWidth(800.0d);
		return alert;
	}

	public static void showInfoAlert(String header, String content) {
		Alert alert = createAlert(AlertType.INFORMATION, header, content);
		alert.showAndWait();
	}

	public static void showWarningAlert(String header, String content) {
		Alert alert = createAlert(AlertType.WARNING, header, content);
		alert.showAndWait();
	}

	/**
	 * Reuses the warning-styled alert but replaces its buttons with localized No and Yes. It
	 * returns true only when Yes was pressed, and pressing No or closing the window gives false.
	 */
	public static boolean showConfirmationAlert(String header, String content) {
		Alert alert = createAlert(AlertType.WARNING, header, content);
		alert.getButtonTypes().clear();
		ButtonType buttonYes = new ButtonType(App.get().getResourceBundle().getString("alert.button.yes"), ButtonBar.ButtonData.YES);
		ButtonType buttonNo = new ButtonType(App.get().getResourceBundle().getString("alert.button.no"), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().addAll(buttonNo, buttonYes);
		// No is made the default button, so pressing Enter answers No.
		for (ButtonType t : alert.getButtonTypes()) {
			((Button) alert.getDialogPane().lookupButton(t)).setDefaultButton(t == buttonNo);
		}
		Optional<ButtonType> result = alert.showAndWait();
		return result.isPresent() && (result.get() == buttonYes);
	}

	/**
	 * When th is non-null, its full stack trace goes into an expandable details area under the
	 * message. content may be null, as the generic overloads pass.
	 */
	public static void showErrorAlert(String header, String content, Throwable th) {
		Alert alert = createAlert(AlertType.ERROR, header, content);
		if (th != null) {
			Label label = new Label(App.get().getResourceBundle().getString("alert.exception.details"));
			TextArea textArea = new TextArea();
			// The stack trace is rendered to a string through a PrintWriter. If that fails, the
			// fallback shows only the frames via Arrays.toString, without the exception message or
			// causes.
			try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
				th.printStackTrace(pw);
				textArea.setText(sw.toString());
			}
			catch (Exception ex) {
				logger.error("Could not print exception stack trace", ex);
				textArea.setText(Arrays.toString(th.getStackTrace()));
			}
			textArea.setEditable(false);
			textArea.setWrapText(true);
			// Unbounded max sizes together with ALWAYS grow let the text area fill the expanded
			// pane in both directions.
			textArea.setMaxWidth(Double.MAX_VALUE);
			textArea.setMaxHeight(Double.MAX_VALUE);
			GridPane.setVgrow(textArea, Priority.ALWAYS);
			GridPane.setHgrow(textArea, Priority.ALWAYS);
			GridPane expContent = new GridPane();
			expContent.setMaxWidth(Double.MAX_VALUE);
			expContent.add(label, 0, 0);
			expContent.add(textArea, 0, 1);
			alert.getDialogPane().setExpandableContent(expContent);
		}
		alert.showAndWait();
	}

	public static void showErrorAlert(Throwable th) {
		showErrorAlert(App.get().getResourceBundle().getString("alert.exception.generic_header"), null, th);
	}

	public static void showErrorAlert(String header, String content) {
		showErrorAlert(header, content, null);
	}

	public static void showErrorAlert() {
		showErrorAlert(App.get().getResourceBundle().getString("alert.exception.generic_header"), null, null);
	}

	/**
	 * YES starts the download. OTHER, which is present only when allowDefer is true, and CLOSE
	 * both return without action. The caller stays blocked until the user answers and, for YES,
	 * until the download dialog closes.
	 */
	public static void showUpdateDialog(String newVersion, String newVersionUrl, boolean allowDefer) {
		Alert alertUpdateAvailable = CustomDialog.createAlert(AlertType.CONFIRMATION,
				App.get().getResourceBundle().getString("alert.update.new_version_available") + "\n" +
				App.get().getResourceBundle().getString("alert.update.current_version_label") + App.VERSION + "\n" +
				App.get().getResourceBundle().getString("alert.update.new_version_label") + newVersion,
				App.get().getResourceBundle().getString("alert.update.new_version_available_long"));
		alertUpdateAvailable.getButtonTypes().clear();
		alertUpdateAvailable.getButtonTypes().add(new ButtonType(App.get().getResourceBundle().getString("alert.update.update_now"), ButtonBar.ButtonData.YES));
		if (allowDefer) {
			alertUpdateAvailable.getButtonTypes().add(new ButtonType(App.get().getResourceBundle().getString("alert.update.update_later"), ButtonBar.ButtonData.OTHER));
		}
		// CLOSE carries CANCEL_CLOSE data and is hidden and unmanaged below, but it stays in the
		// list so the window's own close control can still dismiss the dialog.
		alertUpdateAvailable.getButtonTypes().add(ButtonType.CLOSE);
		// Update now becomes the default button, so Enter starts the update.
		for (ButtonType buttonType : alertUpdateAvailable.getButtonTypes()) {
			((Button) alertUpdateAvailable.getDialogPane().lookupButton(buttonType)).setDefaultButton(buttonType.getButtonData() == ButtonBar.ButtonData.YES);
			alertUpdateAvailable.getDialogPane().lookupButton(buttonType).setVisible(buttonType.getButtonData() != ButtonBar.ButtonData.CANCEL_CLOSE);
			alertUpdateAvailable.getDialogPane().lookupButton(buttonType).setManaged(buttonType.getButtonData() != ButtonBar.ButtonData.CANCEL_CLOSE);
		}

		Optional<ButtonType> result = alertUpdateAvailable.showAndWait();
		if (result.isPresent()) {
			if (result.get().getButtonData() == ButtonBar.ButtonData.YES) {
				// The progress bar set as pane content takes the place of the content text passed
				// here, and the dialog's only button is the cancel button.
				Alert alertUpdateDownloading = CustomDialog.createAlert(AlertType.CONFIRMATION, App.get().getResourceBundle().getString("alert.update.download_in_progress"),
						"contentText");
				ProgressBar progressBar = new ProgressBar();
				alertUpdateDownloading.getDialogPane().setContent(progressBar);
				alertUpdateDownloading.getButtonTypes().setAll(
						new ButtonType(App.get().getResourceBundle().getString("alert.update.cancel_download"), ButtonBar.ButtonData.CANCEL_CLOSE));
				// Runs the HTTP download off the FX thread so the progress dialog stays
				// responsive, and every UI change from this thread is queued with
				// Platform.runLater.
				Thread threadDownload = new Thread(() -> {
					Thread threadProgress = null;
					try {
						URL downloadUrl = new URL(newVersionUrl);
						HttpURLConnection downloadUrlConnection = (HttpURLConnection) downloadUrl.openConnection();
						// Any status other than 200 is thrown as a RuntimeException and ends in
						// the error alert below.
						if (downloadUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// A header that is not a number, or that exceeds int range, makes
							// parseInt throw, which also ends in the error alert.
							String contentLengthHeader = downloadUrlConnection.getHeaderField("Content-Length");
							// -1 when the server does not send Content-Length; no progress is shown then
							int contentLength = (contentLengthHeader != null) ? Integer.parseInt(contentLengthHeader) : -1;
							// The stream is built without a limit and serves only as a running
							// count of bytes read, which the progress thread samples.
							try (BoundedInputStream contentInputStream = BoundedInputStream.builder().setInputStream(downloadUrlConnection.getInputStream()).get()) {
								if (contentLength > 0) {
									// Once per second sets the progress to bytes read divided by
									// contentLength, so 5,000,000 of 20,000,000 bytes gives 0.25.
									// It stops when the finally block below interrupts it.
									threadProgress = new Thread(() -> {
										while (!Thread.currentThread().isInterrupted()) {
											try {
												Thread.sleep(1000L);
												Platform.runLater(() -> progressBar.setProgress((double) contentInputStream.getCount() / contentLength));
											}
											catch (InterruptedException ex) {
												break;
											}
										}
									});
									threadProgress.setDaemon(true);
									threadProgress.start();
								}
								// The package is saved as podpisuj plus the URL's extension, so a
								// URL ending in .msi gives podpisuj.msi, and copyInputStreamToFile
								// overwrites any earlier file of that name.
								File installer_cacheDirectory = new File(App.CACHE_DIRECTORY + File.separator + "installer");
								installer_cacheDirectory.mkdirs();
								File installer_packageFile = new File(installer_cacheDirectory, "podpisuj." + FilenameUtils.getExtension(newVersionUrl));
								FileUtils.copyInputStreamToFile(contentInputStream, installer_packageFile);
								// If Cancel interrupted this thread, the installer is not started.
								// The flag is only checked after the copy has finished.
								if (!Thread.currentThread().isInterrupted()) {
									Platform.runLater(() -> {
										try {
											logger.warn("Executing installer package " + installer_packageFile.getAbsolutePath() + ".");
											// On Windows the package goes to msiexec with verbose
											// logging, and elsewhere it is opened through
											// FileViewer. The application exits right after
											// launching, but if launching throws it only logs and
											// keeps running.
											if (OSUtils.OS_TYPE == OSUtils.OSType.windows) {
												// Three rotating log names are used. If
												// msiexec.0.log and msiexec.1.log exist but
												// msiexec.2.log does not, .2 is chosen, and once all
												// three exist the least recently modified one is
												// reused.
												List<File> installer_logFiles = List.of(
														new File(App.LOG_DIRECTORY + File.separator + "msiexec.0.log"),
														new File(App.LOG_DIRECTORY + File.separator + "msiexec.1.log"),
														new File(App.LOG_DIRECTORY + File.separator + "msiexec.2.log")
													);
												// first unused log file, otherwise the oldest one
												File installer_logFile = installer_logFiles.stream().filter(f -> !f.isFile()).findFirst().orElse(
														installer_logFiles.stream().min((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified())).get());
												Runtime.getRuntime().exec(new String[] {"msiexec.exe", "/i", installer_packageFile.getAbsolutePath(), "/l*v", installer_logFile.getAbsolutePath()});
											}
											else {
												FileViewer.show(installer_packageFile);
											}
											Platform.exit();
										}
										catch (Exception ex) {
											logger.error("Could not execute installer package " + installer_packageFile.getAbsolutePath() + ".", ex);
										}
									});
								}
							}
							finally {
								// The connection is disconnected whether or not the copy
								// succeeded.
								downloadUrlConnection.disconnect();
							}
						}
						else {
							throw new RuntimeException("Server returned HTTP response code: " + downloadUrlConnection.getResponseCode());
						}
					}
					catch (Exception ex) {
						// Any failure, including the status and parse errors above, closes the
						// progress dialog and then shows the exception, both queued on the FX
						// thread in that order.
						logger.error("Could download new version", ex);
						Platform.runLater(() -> alertUpdateDownloading.close());
						Platform.runLater(() -> CustomDialog.showErrorAlert(ex));
					}
					finally {
						// Stops the sampling thread on every exit path so it stops updating the
						// bar once the download thread ends.
						if (threadProgress != null) {
							threadProgress.interrupt();
						}
					}
				});
				// As a daemon, the download thread does not keep the JVM alive if the application
				// exits mid-download.
				threadDownload.setDaemon(true);
				threadDownload.start();
				// Blocks until the progress dialog closes. An empty result or an answer carrying
				// CANCEL_CLOSE data interrupts the download thread.
				result = alertUpdateDownloading.showAndWait();
				if (result.isEmpty() || (result.get().getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE)) {
					threadDownload.interrupt();
				}
			}
			else if (result.get().getButtonData() == ButtonBar.ButtonData.OTHER) {
				// nothing to do
			}
			else {
				// Update cancelled
			}
		}
	}

}
