/*
 * Renders one ValidateCertificateOperation as a list row by acting as both ListCell and FXML
 * controller. The first non-empty update loads the row layout with this cell as its controller;
 * later updates reuse that node, because cells are recycled across items. Each update rewrites
 * every label from the operation's certificate and replaces the double-click handler so that it
 * opens the current certificate. The right side of the layout shows the operation's progress: a
 * coloured circle on success, a red exclamation icon for other final states, a spinner while work
 * is pending, and nothing while READY.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ValidateCertificateOperation;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateCertificateOpController extends ListCell<ValidateCertificateOperation> {

  private static final Logger logger = LoggerFactory.getLogger(
      new Object() {
      }.getClass().getEnclosingClass());

  @FXML
  private BorderPane borderPane;

  @FXML
  private Label labelCertificateName;

  @FXML
  private Label labelCertificateMessage;

  @FXML
  private Label
      labelSubject,
      labelIssuer,
      labelValidityPeriod,
      labelPublicKey,
      labelIsQualified,
      labelIsOnQscd,
      labelHasMandate;

  /**
   * Root node loaded from FXML and cached for the life of the cell; it stays null until a load
   * succeeds.
   */
  private Node listCell;

  @Override
  protected void updateItem(ValidateCertificateOperation operation, boolean empty) {
    // ListCell requires the super call so that the cell's item and empty state are updated.
    super.updateItem(operation, empty);

    // Content is shown only through the graphic, so any text is cleared.
    this.setText(null);

    if (!empty && operation != null) {
      if (this.listCell == null) {
        FXMLLoader fxmlLoader =
            new FXMLLoader(
                this.getClass()
                    .getResource("/fxml/validatecertificateoperation.fxml"));
        // Making this cell the controller injects the @FXML labels into its own fields.
        fxmlLoader.setController(this);
        fxmlLoader.setResources(App.get().getResourceBundle());

        try {
          // On an IOException the cell shows nothing and listCell stays null, so the next update
          // attempts the load again.
          this.listCell = fxmlLoader.load();
        } catch (IOException ex) {
          logger.error("Could not load fxml", ex);
          setGraphic(null);
          return;
        }
      }

      setGraphic(this.listCell);

      X509Certificate cert = operation.getKeyEntry().getCertificate().getCertificate();

      // The handler is replaced on every update so that a recycled cell opens the certificate of
      // its current item; only a primary-button double click opens it.
      this.setOnMousePressed(
          event -> {
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
              try {
                FileViewer.show(new MemoryBlob(cert.getEncoded(), "certificate.der"));
              } catch (CertificateEncodingException ex) {
                logger.error("Could not encode certificate " + cert, ex);
              }
            }
          });

      // One trailing period is removed from the message, so "Certificate valid." is shown as
      // "Certificate valid".
      this.labelCertificateMessage.setText(
          operation.getMessage() != null
              ? operation.getMessage().replaceFirst("\\.$", "")
              : null);
      this.labelCertificateName.setText(
          X509Utils.getSubjectCommonName(cert) != null
              ? X509Utils.getSubjectCommonName(cert)
              : X509Utils.getSubjectDistinguishedName(cert));
      this.labelSubject.setText(X509Utils.getSubjectDistinguishedName(cert));
      this.labelSubject.setTooltip(new Tooltip(this.labelSubject.getText()));
      this.labelIssuer.setText(X509Utils.getIssuerDistinguishedName(cert));
      this.labelIssuer.setTooltip(new Tooltip(this.labelIssuer.getText()));
      // DateFormat.getInstance uses the locale's SHORT style for both date and time.
      DateFormat df = DateFormat.getInstance();
      this.labelValidityPeriod.setText(
          df.format(cert.getNotBefore())
              + " - "
              + df.format(cert.getNotAfter()));
      String keyAlgorithm =
          X509Utils
              .getKeyAlgorithm(operation.getKeyEntry().getCertificate().getCertificate());
      Integer keyLength =
          X509Utils.getKeyLength(
              operation.getKeyEntry().getCertificate().getCertificate());
      // "?" is shown when either the key algorithm or the key length cannot be determined.
      if (keyAlgorithm != null && keyLength != null) {
        this.labelPublicKey.setText(keyAlgorithm + " (" + keyLength + ")");
      } else {
        this.labelPublicKey.setText("?");
      }
      this.labelIsQualified.setText(
          X509Utils.isQualified(cert)
              ? App
              .get()
              .getResourceBundle()
              .getString("selectkey.certificate.flag_present")
              : App.get().getResourceBundle().getString(
              "selectkey.certificate.flag_not_present"));
      this.labelIsOnQscd.setText(
          X509Utils.isOnQscd(cert)
              ? App
              .get()
              .getResourceBundle()
              .getString("selectkey.certificate.flag_present")
              : App.get().getResourceBundle().getString(
              "selectkey.certificate.flag_not_present"));
      this.labelHasMandate.setText(
          X509Utils.hasMandate(cert)
              ? App
              .get()
              .getResourceBundle()
              .getString("selectkey.certificate.flag_present")
              : App.get().getResourceBundle().getString(
              "selectkey.certificate.flag_not_present"));

      // Passed as the first argument of every Utils.createCircle call below.
      int semaphoreSize = 15;
      if (operation.isInFinalState()) {
        if (operation.getState() == Worker.State.SUCCEEDED) {
          // validation completed

          // sprawdz czy teraz on faktycznie zwalidowalby, czyli czy w tym momencie jest wazny
          if (!operation.getKeyEntry().getCertificate().isValidOn(new Date())) {
            // " !" marks a certificate that validated but is not valid at the current moment.
            this.labelValidityPeriod.setText(this.labelValidityPeriod.getText() + " !");
          }

          Circle semaphore;
          // The result is three-valued. null (unknown) gives orange. true gives green on a QSCD
          // and a green and orange circle otherwise. false gives orange-red.
          Boolean isValid = operation.getValue();

          if (isValid == null) {
            // unknown
            semaphore = Utils.createCircle(semaphoreSize, null, Color.DARKORANGE);
          } else {
            if (isValid) {
              // doesn't create any problems
              if (X509Utils.isOnQscd(cert)) {
                // qscd
                semaphore = Utils.createCircle(semaphoreSize, null, Color.YELLOWGREEN);
              } else {
                // not qscd
                semaphore =
                    Utils.createCircle(
                        semaphoreSize, Color.YELLOWGREEN, Color.DARKORANGE);
              }
            } else {
              // creates problems
              semaphore = Utils.createCircle(semaphoreSize, null, Color.ORANGERED);
            }
          }

          // The operation's message explains the marker when hovered.
          Tooltip.install(semaphore, new Tooltip(operation.getMessage()));

          this.borderPane.setRight(semaphore);
          BorderPane.setAlignment(semaphore, Pos.CENTER);
        } else {
          // Final states other than SUCCEEDED show a 32x32 red exclamation icon; a failure to load
          // the icon is only logged.
          try {
            ImageView imageView =
                new ImageView(new Image("/icons/exclamation_mark_red-64.png"));
            imageView.setFitWidth(32);
            imageView.setFitHeight(32);
            Tooltip.install(imageView, new Tooltip(operation.getMessage()));

            this.borderPane.setRight(imageView);
            BorderPane.setAlignment(imageView, Pos.CENTER);
          } catch (Exception ex) {
            logger.error("Could not set icon", ex);
          }
        }
      } else {
        // A started but unfinished operation shows a navy spinner; a READY operation clears the
        // right side.
        if (operation.getState() != Worker.State.READY) {
          ProgressIndicator progressIndicator = new ProgressIndicator();
          progressIndicator.setPrefWidth(32);
          progressIndicator.setPrefHeight(32);
          progressIndicator.setStyle("-fx-progress-color: NAVY");

          Tooltip.install(progressIndicator, new Tooltip(operation.getMessage()));

          this.borderPane.setRight(progressIndicator);
          BorderPane.setAlignment(progressIndicator, Pos.CENTER);
        } else {
          // hide progress indicator
          this.borderPane.setRight(null);
        }
      }
    } else {
      // Empty cells, or cells whose item is null, show no graphic.
      setGraphic(null);
    }
  }
}
