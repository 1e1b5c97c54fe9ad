/*
 * Builds the detail view of one signature from a SignatureValidationResult, with every query keyed
 * by the signatureId given to the constructor. The constructor only stores the two values.
 * initialize, which FXMLLoader calls after injecting the @FXML fields, reads the signature's
 * indication, qualification, level, scopes, certificate chain, policy and timestamps. It then
 * fills the labels and appends rows to the VBoxes. The outer pane's title bar is tinted by a
 * listener, because its title node appears only once the skin has built the pane's children. The
 * certificate buttons open the DER encoding of their certificate through FileViewer.
 */
package com.meldetix.podpisuj.desktopapp.screen;

import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.commons.FileViewer;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;

import eu.europa.esig.dss.diagnostic.jaxb.XmlPolicy;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SignatureScopeType;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureDataController {

  /**
   * The anonymous class's enclosing class is SignatureDataController, so the logger is named after
   * it without a class literal.
   */
  private static final Logger logger = LoggerFactory.getLogger(
      new Object() {
      }.getClass().getEnclosingClass());

  @FXML
  private URL location;

  /**
   * Injected by FXMLLoader from the bundle set on the loader. Every visible string below comes
   * from here, and a missing key makes getString throw MissingResourceException.
   */
  @FXML
  private ResourceBundle resources;

  @FXML
  private TitledPane titledPane;

  @FXML
  private Label labelvalidationResult;

  @FXML
  private Label labelvalidationResultComment;

  @FXML
  private TitledPane titledPaneValidationDetails;

  @FXML // fx:id="labelFormat"
  private Label labelFormat;

  @FXML // fx:id="vBoxValidationDetails"
  private VBox vBoxValidationDetails;

  @FXML // fx:id="vBoxScope"
  private VBox vBoxScope;

  @FXML // fx:id="vBoxUsedCertificates"
  private VBox vBoxUsedCertificates;

  @FXML
  private TitledPane titledPanePolicy;

  @FXML
  private VBox vBoxPolicy;

  @FXML
  private TitledPane titledPaneTimestamps;

  @FXML
  private VBox vBoxTimestamps;

  /**
   * Source of all displayed data; each accessor call passes signatureId to select this signature.
   */
  private final SignatureValidationResult result;
  private final String signatureId;

  public SignatureDataController(SignatureValidationResult result, String signatureId) {
    this.result = result;
    this.signatureId = signatureId;
  }

  /**
   * Only appends rows to the VBoxes and never clears them, so running it twice on the same view
   * would duplicate every list.
   */
  public void initialize() {
    Indication signatureIndication = this.result.getSignatureIndication(this.signatureId);

    // The TitledPane's title node does not exist when this runs; it appears when the skin
    // populates the children, so the styling happens on each later invalidation of that list
    // rather than immediately.
    this.titledPane.getChildrenUnmodifiable().addListener((InvalidationListener)
        (observable) -> {
          for (Node node : this.titledPane.getChildrenUnmodifiable()) {
            // The title node is found by its simple class name "TitleRegion", since no public type
            // is available to test against.
            if (!node.getClass().getSimpleName().equals("TitleRegion")) {
              continue;
            }
            Color color;
            if (signatureIndication == Indication.TOTAL_PASSED) {
              color = Color.YELLOWGREEN;
            } else if (signatureIndication == Indication.INDETERMINATE) {
              color = Color.DARKORANGE;
            } else {
              color = Color.ORANGERED;
            }
            // Color.toString yields the form "0xrrggbbaa", and CSS needs "#rrggbbaa", so only the
            // prefix is swapped.
            String sColor = color.toString().replace("0x", "#");

            // ladder picks one of the 20%, 30% or 40% lightened shades of the colour according to
            // its own brightness, and that shade becomes the base the title bar is painted from.
            node.setStyle(
                "-fx-base: ladder("
                    + sColor
                    + ", "
                    + "derive"
                    + "("
                    + sColor
                    + ", 20%) 20%,"
                    + " derive("
                    + sColor
                    + ", 30%) 35%,"
                    + " derive("
                    + sColor
                    + ", 40%) 50%"
                    + ");");

            // Only the first title node is styled; the remaining children are not inspected.
            break;
          }
        });

    String signedBy;
    // With no signing certificate id the signer cannot be named, so "?" is shown. Otherwise the
    // subject CN is used, falling back to the full subject DN when the certificate has no CN.
    if (this.result.getSigningCertificateId(this.signatureId) != null) {
      X509Certificate signingCertificate =
          this.result.getUsedCertificate(this.result.getSigningCertificateId(
              this.signatureId));
      signedBy = X509Utils.getSubjectCommonName(signingCertificate) != null
          ? X509Utils.getSubjectCommonName(
          signingCertificate)
          : X509Utils.getSubjectDistinguishedName(signingCertificate);
    } else {
      signedBy = "?";
    }

    // The time uses the locale's SHORT date and MEDIUM time. Any ". " is collapsed to ".", so a
    // pattern such as "d. M. yy" prints its date parts without spaces. A null signing time shows
    // "?".
    String signedAt = this.result.getSigningTime(this.signatureId) != null
        ? DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.MEDIUM)
        .format(this.result.getSigningTime(this.signatureId))
        .replaceAll("\\. ", ".")
        : "?";

    // Pane title reads "signer (signing time)".
    this.titledPane.setText(signedBy + " (" + signedAt + ")");

    // Validation result indication
    if (signatureIndication == Indication.TOTAL_PASSED) {
      // TOTAL_PASSED and INDETERMINATE have their own texts; every other indication, null
      // included, is reported as failed.
      this.labelvalidationResult.setText(
          this.resources.getString("signaturedata.validation_result.indication.total_passed"));
    } else if (signatureIndication == Indication.INDETERMINATE) {
      this.labelvalidationResult.setText(
          this.resources.getString("signaturedata.validation_result.indication.indeterminate"));
    } else {
      this.labelvalidationResult.setText(
          this.resources.getString("signaturedata.validation_result.indication.total_failed"));
    }
    // Appends the localized qualification, looked up as "dss.signature_qualification." plus the
    // enum constant name.
    this.labelvalidationResult.setText(
        this.labelvalidationResult.getText()
            + " ("
            + this.resources.getString(
            "dss.signature_qualification."
                + this.result.getSignatureQualification(this.signatureId).name())
            + ")");
    // Validation result details

    if (this.result.getSignatureQualification(this.signatureId) != SignatureQualification.QESIG
        && this.result.getSignatureQualification(this.signatureId)
        != SignatureQualification.QESEAL) {
      // Any qualification other than QESIG or QESEAL is highlighted in orange, even when the
      // indication passed.
      this.labelvalidationResult.setTextFill(Color.DARKORANGE);
    } else {
      this.labelvalidationResult.setTextFill(Color.BLACK);
    }

    // The "try later" hint applies only to baseline signatures that are INDETERMINATE with
    // sub-indication TRY_LATER and that carry a signing time.
    boolean tryLater = this.result.isSignatureBaseline(this.signatureId)
        && this.result.getSignatureIndication(this.signatureId) == Indication.INDETERMINATE
        && this.result.getSignatureSubIndication(this.signatureId) == SubIndication.TRY_LATER
        && this.result.getSigningTime(this.signatureId) != null;

    if (tryLater) {
      // Baseline level names ending in "_B", such as PAdES_BASELINE_B, carry no timestamp, so a
      // different hint text is chosen for them.
      if (this.result
          .getSignatureLevel(this.signatureId)
          .name()
          .endsWith("_B")) {
        this.labelvalidationResultComment.setText(
            this.resources.getString(
                "signaturedata.validation_result.try_later.signature_without_timestamp"));
      } else {
        this.labelvalidationResultComment.setText(
            this.resources.getString(
                "signaturedata.validation_result.try_later.signature_with_timestamp"));
      }
    } else {
      // A null text marks the comment as absent; the next two statements hide it based on that.
      this.labelvalidationResultComment.setText(null);
    }

    this.labelvalidationResultComment.setVisible(
        this.labelvalidationResultComment.getText() != null);
    // Tying managed to visible makes the hidden label take no layout space.
    this.labelvalidationResultComment.setManaged(
        this.labelvalidationResultComment.isVisible());

    SubIndication signatureSubIndication =
        this.result.getSignatureSubIndication(this.signatureId);
    // The details pane is hidden only when there is no sub-indication, no error and no warning.
    if (signatureSubIndication == null
        && this.result.getValidationErrors(this.signatureId).size() <= 0
        && this.result.getValidationWarnings(this.signatureId).size() <= 0) {
      this.titledPaneValidationDetails.setVisible(false);
      this.titledPaneValidationDetails.setManaged(
          this.titledPaneValidationDetails.isVisible());
    } else {
      if (signatureSubIndication != null) {
        // The sub-indication text key is "etsi.subindication." plus the enum value.
        Label label =
            new Label(
                this.resources.getString(
                    "etsi.subindication." + signatureSubIndication));
        label.setWrapText(true);
        // A pref width of 200 with an unlimited max width lets the wrapping label start narrow and
        // grow to the VBox width.
        label.setPrefWidth(200);
        label.setMaxWidth(Double.MAX_VALUE);
        this.vBoxValidationDetails.getChildren().add(label);
      }
      for (String error : this.result.getValidationErrors(this.signatureId)) {
        // Each error becomes a red bullet row; the bullet is a separate Label used as the graphic.
        Label label = new Label(error, new Label("\u2022"));
        label.setWrapText(true);
        label.setPrefWidth(200);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setTextFill(Color.RED);
        this.vBoxValidationDetails.getChildren().add(label);
      }
      // Warnings use the same bullet layout as errors, but in orange.
      for (String warning : this.result.getValidationWarnings(this.signatureId)) {
        Label label = new Label(warning, new Label("\u2022"));
        label.setWrapText(true);
        label.setPrefWidth(200);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setTextFill(Color.DARKORANGE);
        this.vBoxValidationDetails.getChildren().add(label);
      }
    }

    // Signature format details
    this.labelFormat.setText(this.result.getSignatureLevel(this.signatureId).name());

    // The format description key is built from the lowercased level name with everything up to the
    // first underscore dropped. For example, "PAdES_BASELINE_B" becomes "pades_baseline_b" and
    // then "baseline_b", giving "signaturedata.format.baseline_b". Non-baseline levels get no
    // description and are shown in orange.
    if (this.result.isSignatureBaseline(this.signatureId)) {
      String humanReadableSignatureFormat =
          this.resources.getString(
              "signaturedata.format."
                  + this.result.getSignatureLevel(this.signatureId).name()
                  .toLowerCase()
                  .replaceFirst("^.*?_", ""));
      this.labelFormat.setText(this.labelFormat.getText() + " (" + humanReadableSignatureFormat
          + ")");
      this.labelFormat.setTextFill(Color.BLACK);
    } else {
      this.labelFormat.setTextFill(Color.DARKORANGE);
    }

    // Signature scope details
    try {
      // For ASiC input, only scopes whose name equals the name of a blob inside the container are
      // listed; for any other input every scope is kept.
      List<XmlSignatureScope> scopesToShow =
          this.result.getSignatureScopes(this.signatureId).stream()
              .filter(
                  scope ->
                      this.result.getInput().isAsic()
                          ? this.result.getInput().getContainedBlobs().stream()
                          .anyMatch(
                              blob -> blob.getName().equals(scope.getName()))
                          : true)
              .collect(Collectors.toList());
      for (XmlSignatureScope scopeToShow : scopesToShow) {
        String text = null;
        // Exact English names and descriptions reported by the validator are matched here and
        // replaced by localized text. Any other combination leaves text null for the fallback
        // below.
        if (scopeToShow.getScope() == SignatureScopeType.FULL) {
          if (scopeToShow.getName().equals("Full PDF")) {
            text = this.resources.getString("signaturedata.scope.name.full_pdf");
          } else if (scopeToShow.getDescription().equals("Full document")) {
            text =
                Utils.getDisplayString(scopeToShow.getName())
                    + System.getProperty
                    ("line.separator")
                    + "("
                    + this.resources.getString("signaturedata.scope.description"
                    + ".full_document")
                    + ")";
          } else if (scopeToShow.getDescription().equals("The full XML file with transformations" +
              ".")) {
            text = Utils.getDisplayString(scopeToShow.getName())
                + System.getProperty("line.separator")
                + "("
                + this.resources.getString(
                "signaturedata.scope.description.the_full_xml_with_transformations")
                + ")";
          }
        } else if (scopeToShow.getScope() == SignatureScopeType.PARTIAL) {
          if (scopeToShow.getName().equals("Partial PDF")) {
            text = this.resources.getString("signaturedata.scope.name.partial_pdf");
          }
        }

        Label labelBullet = new Label("\u2022");
        Label labelScope = new Label();

        // Fallback for unrecognised scopes: the row is greyed and shows the name plus a generic
        // type label. The type is "full" or "partial" for those two types and "other" for every
        // remaining type.
        if (text == null) {
          labelBullet.setTextFill(Color.DARKGRAY);
          labelScope.setTextFill(Color.DARKGRAY);
          text = Utils.getDisplayString(scopeToShow.getName())
              + System.getProperty("line.separator") + "(";
          text +=
              this.resources.getString(
                  "signaturedata.scope.type."
                      // TODO: other types?
                      + (scopeToShow.getScope() == SignatureScopeType.FULL
                      || scopeToShow.getScope() == SignatureScopeType.PARTIAL
                      ? scopeToShow.getScope().name().toLowerCase()
                      : "other"));
          text += ")";
        }

        labelScope.setText(text);
        labelScope.setWrapText(true);

        // The bullet and the scope text sit side by side, 4 pixels apart, so that multi-line text
        // wraps beside the bullet.
        HBox hBox = new HBox(labelBullet, labelScope);
        hBox.setSpacing(4);

        this.vBoxScope.getChildren().add(hBox);
      }
    } catch (Exception ex) {
      // Any exception while building the scope rows ends the loop and appends one red message.
      // Rows added before the failure stay visible.
      logger.error("Could not display signature scopes", ex);
      Label label = new Label(this.resources.getString("signaturedata.scope.cannot_display"));
      label.setWrapText(true);
      label.setPrefWidth(200);
      label.setMaxWidth(Double.MAX_VALUE);
      label.setTextFill(Color.RED);
      this.vBoxScope.getChildren().add(label);
    }

    // Signature used certificate chain
    for (String certId : this.result.getSignatureCertificateChainIds(this.signatureId)) {
      // Each certificate in the signature's chain gets one row with its CN, or its DN when there
      // is no CN, next to a viewer button.
      X509Certificate cert = this.result.getUsedCertificate(certId);
      String text = X509Utils.getSubjectCommonName(cert) != null
          ? X509Utils.getSubjectCommonName(cert)
          : X509Utils.getSubjectDistinguishedName(cert);

      Button button = new Button();
      try {
        // If the icon cannot be loaded, the error is only logged and the button stays without a
        // graphic.
        button.setGraphic(new ImageView(new Image("/icons/certificate-30x25.png")));
      } catch (Exception ex) {
        logger.error("Could not set icon", ex);
      }
      button.setFocusTraversable(false);
      button.setPadding(new Insets(2, 2, 2, 2));
      // The handler captures this row's certificate and opens its DER bytes under the name
      // "certificate.der". An encoding failure is logged and nothing opens.
      button.setOnAction(event -> {
        try {
          FileViewer.show(new MemoryBlob(cert.getEncoded(), "certificate.der"));
        } catch (CertificateEncodingException ex) {
          logger.error("Could not encode certificate", ex);
        }
      });

      // The button is the label's graphic, so it appears left of the wrapped text.
      Label label = new Label(text, button);
      label.setWrapText(true);
      label.setPrefWidth(200);
      label.setMaxWidth(Double.MAX_VALUE);

      this.vBoxUsedCertificates.getChildren().add(label);
    }

    // Signature policy data
    Optional<XmlPolicy> signaturePolicy = this.result.getSignaturePolicy(this.signatureId);
    // The policy pane is shown only for a non-null, present Optional.
    this.titledPanePolicy.setVisible(signaturePolicy != null && signaturePolicy.isPresent());
    this.titledPanePolicy.setManaged(this.titledPanePolicy.isVisible());
    if (signaturePolicy != null && signaturePolicy.isPresent()) {
      // The policy id is always listed; the URL is added as a second line only when it exists and
      // differs from the id.
      this.vBoxPolicy.getChildren().add(new Label(signaturePolicy.get().getId()));
      if (signaturePolicy.get().getUrl() != null
          && !signaturePolicy.get().getUrl().equals(signaturePolicy.get().getId())) {
        this.vBoxPolicy.getChildren().add(new Label(signaturePolicy.get().getUrl()));
      }
    }

    // Timestamps data
    List<String> timestampIdentifiers = this.result.getTimestampIds(this.signatureId);
    // The timestamps pane appears only when the signature has at least one timestamp.
    this.titledPaneTimestamps.setVisible(timestampIdentifiers.size() > 0);
    this.titledPaneTimestamps.setManaged(this.titledPaneTimestamps.isVisible());
    for (String timestampIdentifier : timestampIdentifiers) {
      // Each row reads "name" on one line and "(production time, qualified or not qualified[,
      // archive])" on the next. Unlike the signing time, this time is not passed through the ". "
      // collapsing.
      X509Certificate cert = this.result.getTimestampCertificate(timestampIdentifier);
      String text = (X509Utils.getSubjectCommonName(cert) != null
          ? X509Utils.getSubjectCommonName(cert)
          : X509Utils.getSubjectDistinguishedName(cert))
          + System.lineSeparator()
          + "("
          + DateFormat.getDateTimeInstance(
          DateFormat.SHORT, DateFormat.MEDIUM)
          .format(this.result.getTimestampProductionTime(timestampIdentifier))
          + ", "
          + (this.result.isTimestampQualified(timestampIdentifier)
          ? this.resources.getString("signaturedata.timestamp.qualified")
          : this.resources.getString(
          "signaturedata.timestamp.notqualified"))
          + (this.result.isTimestampArchive(timestampIdentifier)
          ? ", " + this.resources.getString("signaturedata.timestamp.archive")
          : "")
          + ")";

      Button button = new Button();
      try {
        button.setGraphic(new ImageView(new Image("/icons/certificate-30x25.png")));
      } catch (Exception ex) {
        logger.error("Could not set icon", ex);
      }
      button.setFocusTraversable(false);
      button.setPadding(new Insets(2, 2, 2, 2));
      button.setOnAction(event -> {
        try {
          FileViewer.show(new MemoryBlob(cert.getEncoded(), "certificate.der"));
        } catch (CertificateEncodingException ex) {
          logger.error("Could not encode certificate", ex);
        }
      });

      Label label = new Label(text, button);
      label.setWrapText(true);
      label.setPrefWidth(200);
      label.setMaxWidth(Double.MAX_VALUE);

      this.vBoxTimestamps.getChildren().add(label);
    }

    // The details pane starts collapsed after all rows are in place.
    this.titledPaneValidationDetails.setExpanded(false);
  }
}
