/*
 * Validates a signed document by submitting it to a remote verification web form and turning the
 * returned HTML page into a result. validate fetches the form page and copies its hidden, file and
 * submit inputs into a multipart POST that carries the document. It then loads the returned HTML
 * into a JavaFX WebView to get a DOM. analyzeHtmlReport walks that DOM to build a plain-text
 * report and read the verification time. The Result keeps only the input, both reports and that
 * time; its per-signature getters do not read the report.
 */
package com.meldetix.podpisuj.desktopapp.ades.nases;

import com.meldetix.podpisuj.desktopapp.ades.SignatureRevision;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.commons.HttpMultipartRequest;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;

import eu.europa.esig.dss.diagnostic.jaxb.XmlPolicy;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustServiceProvider;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;
import javafx.util.Duration;
import javafx.util.Pair;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CepValidationService implements SignatureValidationService {
  
  /**
   * Holds the outcome of one remote validation: the input blob, the raw HTML report, the
   * plain-text summary taken from it, and the verification time parsed from the report.
   */
  public static class Result implements SignatureValidationResult {
      
      private final Blob input;
      private final String htmlReport;
      private final String plainReport;
      private final Date validationTime;
      
      /**
       * Built on the first getReports call and reused on later calls.
       */
      private List<Blob> blobReports;
      
      Result(Blob input, String htmlReport, String plainReport, Date validationTime) {
        this.input = input;
        this.htmlReport = htmlReport;
        this.plainReport = plainReport;
        this.validationTime = validationTime;
      }
      
      @Override
      public boolean isQualified() {
        return false;
      }
  
      @Override
      public Blob getInput() {
        return input;
      }
  
      @Override
      public Date getValidationTime() {
        return validationTime;
      }
  
      @Override
      public int getSignaturesCount() {
        return -1;
      }
  
      @Override
      public int getNumberOfFailedSignatures() {
        return -1;
      }
  
      @Override
      public int getNumberOfIndeterminateSignatures() {
        return -1;
      }
  
      @Override
      public int getNumberOfPassedSignatures() {
        return -1;
      }
  
      @Override
      public int getNumberOfQualifiedSignatures() {
        return -1;
      }
  
      @Override
      public List<String> getSignatureIds() {
        return null;
      }
  
      @Override
      public byte[] getSignatureObject(String signatureId) {
        return new byte[0];
      }
  
      @Override
      public byte[] getSignatureValue(String signatureId) {
        return new byte[0];
      }
  
      @Override
      public SignatureForm getSignatureForm(String signatureId) {
        return null;
      }
  
      @Override
      public SignatureLevel getSignatureLevel(String signatureId) {
        return null;
      }
  
      @Override
      public boolean isSignatureBaseline(String signatureId) {
        return false;
      }
  
      @Override
      public boolean isSignatureSeal(String signatureId) {
        return false;
      }
  
      @Override
      public Indication getSignatureIndication(String signatureId) {
        return null;
      }
  
      @Override
      public SubIndication getSignatureSubIndication(String signatureId) {
        return null;
      }
  
      @Override
      public List<String> getValidationErrors(String signatureId) {
        return null;
      }
  
      @Override
      public List<String> getValidationWarnings(String signatureId) {
        return null;
      }
  
      @Override
      public SignatureQualification getSignatureQualification(String signatureId) {
        return null;
      }
  
      @Override
      public Date getSigningTime(String signatureId) {
        return null;
      }
  
      @Override
      public Date getBestSignatureTime(String signatureId) {
        return null;
      }
  
      @Override
      public Optional<XmlPolicy> getSignaturePolicy(String signatureId) {
        return null;
      }
  
      @Override
      public List<XmlSignatureScope> getSignatureScopes(String signatureId) {
        return null;
      }
  
      @Override
      public String getSignatureLocation(String signatureId) {
        return null;
      }
  
      @Override
      public SignatureRevision getSignatureRevision(String signatureId) {
        return null;
      }
  
      @Override
      public List<String> getSignatureCertificateChainIds(String signatureId) {
        return null;
      }
  
      @Override
      public String getSigningCertificateId(String signatureId) {
        return null;
      }
  
      @Override
      public List<XmlTrustServiceProvider> getSigningCertificateTrustServiceProviders(
                String signatureId) {
        return null;
      }
  
      @Override
      public boolean isSigningCertificateQualified(String signatureId) {
        return false;
      }
  
      @Override
      public X509Certificate getUsedCertificate(String certificateId) {
        return null;
      }
  
      @Override
      public List<String> getTimestampIds(String signatureId) {
        return null;
      }
  
      @Override
      public Indication getTimestampIndication(String timestampId) {
        return null;
      }
  
      @Override
      public SubIndication getTimestampSubIndication(String timestampId) {
        return null;
      }
  
      @Override
      public Date getTimestampProductionTime(String timestampId) {
        return null;
      }
  
      @Override
      public X509Certificate getTimestampCertificate(String timestampId) {
        return null;
      }
  
      @Override
      public boolean isTimestampQualified(String timestampId) {
        return false;
      }
  
      @Override
      public boolean isTimestampArchive(String timestampId) {
        return false;
      }
      
      @Override
      public List<Blob> getReports() {
        // Wraps both reports as UTF-8 in-memory blobs, the HTML one first as report.html and the
        // plain text second as report.txt.
        if (blobReports == null) {
          blobReports = new ArrayList<>();
          blobReports.add(new MemoryBlob(htmlReport.getBytes(StandardCharsets.UTF_8), "report.html"));
          blobReports.add(new MemoryBlob(plainReport.getBytes(StandardCharsets.UTF_8), "report.txt"));
        }
        return blobReports;
      }
  }
  
  public CepValidationService() {
  }

  @Override
  public boolean canBootstrap() {
    return true;
  }
  
  @Override
  public String getEnvironment() {
    return null;
  }

  @Override
  public String getPolicyId() {
    return null;
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public boolean isQualified() {
    return false;
  }
  
  /**
   * Walks the DOM depth first and treats each div whose only two child nodes are a label and a
   * span as one report row, appending label text, span text and a newline to plainReportBuilder.
   * Only the first row whose label starts with the verification-time text fills
   * validationTimeBuilder. When anonymous is true, rows whose label contains "subjekt" in any
   * letter case are left out of the plain report. Matched rows are not descended into; any other
   * node that has children is searched recursively.
   */
  private void analyzeHtmlReportHelper(Node node, StringBuilder plainReportBuilder, boolean anonymous, StringBuilder validationTimeBuilder) {
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node childNode = nodeList.item(i);
      // The child count includes text nodes, so whitespace between the label and the span stops a
      // div from matching as a row.
      if (
        childNode.getLocalName() != null &&
        childNode.getLocalName().equals("div") &&
        childNode.getChildNodes().getLength() == 2 &&
        "label".equals(childNode.getFirstChild().getLocalName()) &&
        "span".equals(childNode.getLastChild().getLocalName())
      ) {
        if (childNode.getFirstChild().getTextContent().startsWith("Dátum a čas overenia (UTC):")) {
          // Checking for an empty builder keeps the first time found, so later rows with the same
          // label cannot overwrite it.
          if (validationTimeBuilder.isEmpty()) {
            validationTimeBuilder.append(childNode.getLastChild().getTextContent());
          }
        }
        // This filter applies only to the plain report; the verification time above is taken
        // whether or not the row is dropped.
        if (!(
          childNode.getFirstChild().getTextContent().toLowerCase().contains("subjekt") &&
          anonymous
        )) {
          plainReportBuilder.
            append(childNode.getFirstChild().getTextContent()).
            append(childNode.getLastChild().getTextContent()).
            append("\n");
        }
      }
      else if (childNode.hasChildNodes()) {
        analyzeHtmlReportHelper(childNode, plainReportBuilder, anonymous, validationTimeBuilder);
      }
    }
  }
  
  /**
   * Returns a pair of plain-text report and verification-time text. WebView must be created and
   * queried on the FX thread, so each step runs as a FutureTask there: inline when the caller is
   * already on that thread, otherwise through Platform.runLater. The loop then polls about every
   * 100 ms until the page load succeeds or fails.
   */
  private Pair<String, String> analyzeHtmlReport(String htmlReport) throws Exception {
    // A one-element array lets the lambdas set and read the WebView.
    WebView[] webView = { null };
    FutureTask<Void> parseValidationReport = new FutureTask<>(() -> {
      webView[0] = new WebView();
      webView[0].getEngine().loadContent(htmlReport);
      return null;
    });
    if (Platform.isFxApplicationThread()) {
      parseValidationReport.run();
    }
    else {
      Platform.runLater(parseValidationReport);
    }
    Object parsingResult;
    for (;;) {
      // Returns null while the WebView does not exist yet or is still loading, the DOM Document
      // once loading has succeeded, and an IOException object, returned rather than thrown, if
      // loading failed or was cancelled.
      FutureTask<Object> checkParsingResult = new FutureTask<>(() -> {
        if (webView[0] == null) {
          return null;
        }
        if (webView[0].getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED) {
          return webView[0].getEngine().getDocument();
        }
        if (webView[0].getEngine().getLoadWorker().getState() == Worker.State.FAILED ||
          webView[0].getEngine().getLoadWorker().getState() == Worker.State.CANCELLED) {
          return new IOException("Unparsable validation report.");
        }
        return null;
      });
      if (Platform.isFxApplicationThread()) {
        checkParsingResult.run();
      }
      else {
        Platform.runLater(checkParsingResult);
      }
      // Off the FX thread, get blocks until the FX thread has run the check.
      parsingResult = checkParsingResult.get();
      // The exception returned by the check is thrown here, so a report that cannot be loaded ends
      // the loop.
      if (parsingResult instanceof Exception) {
        throw (Exception) parsingResult;
      }
      else if (parsingResult instanceof Document) {
        Document document = (Document) parsingResult;
        StringBuilder plainReportBuilder = new StringBuilder();
        StringBuilder validationTimeBuilder = new StringBuilder();
        // Passes anonymous as true, so rows about the subject never reach the plain report.
        analyzeHtmlReportHelper(document.getDocumentElement(), plainReportBuilder, true, validationTimeBuilder);
        return new Pair<>(plainReportBuilder.toString(), validationTimeBuilder.toString());
      }
      else if (Platform.isFxApplicationThread()) {
        // On the FX thread the wait runs a nested event loop, so that the WebView can load.
        Object waitKey = new Object();
        // Sleeping on the FX thread would stop the WebView from loading, so the pause ends a
        // nested event loop after 100 ms instead.
        PauseTransition pause = new PauseTransition(Duration.millis(100));
        pause.setOnFinished(event -> Platform.exitNestedEventLoop(waitKey, null));
        pause.play();
        Platform.enterNestedEventLoop(waitKey);
      }
      else {
        // Off the FX thread, a plain sleep is enough, because the FX thread keeps loading the page
        // meanwhile.
        Thread.sleep(100L);
      }
    }
  }

  @Override
  public synchronized SignatureValidationResult validate(Blob input, Date validationTime) {
    try {
      // The system property podpisujCepUrl overrides the default form address; the same URL is
      // used for the GET and for the POST.
      URL requestURL = new URL(System.getProperty("podpisujCepUrl", "https://www.slovensko.sk/Services/Zep/VerifyDocument.aspx"));
      HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
      connection.setRequestProperty("User-Agent", "Signer");
      connection.setUseCaches(false);
      int status = connection.getResponseCode();
      if (status != 200) {
        throw new IOException("Server returned non-OK status: " + status);
      }
      String formPage;
      try (InputStream inputStream = connection.getInputStream()) {
        formPage = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      }
      finally {
        connection.disconnect();
      }
      // The POST repeats the form's own fields so that the server accepts the upload as a normal
      // form submission.
      HttpMultipartRequest uploadRequest = new HttpMultipartRequest(requestURL.toString(), "POST", "UTF-8");
      uploadRequest.addHeaderField("User-Agent", "Signer");
      // Each match yields the input type (group 1), its name (group 2), and the value, or the
      // class when that attribute comes first (group 3); with DOTALL the lazy gaps can span line
      // breaks.
      Pattern pattern = Pattern.compile(
        "(?:type=\"(hidden|file|submit)\".+?name=\"(.+?)\".+?(?:value|class)=\"(.*?)\")+",
        Pattern.DOTALL
      );
      Matcher matcher = pattern.matcher(formPage);
      boolean match = false;
      while (matcher.find()) {
        // A file input gets the document's stream and name; every hidden and submit input is sent
        // with its captured value, so the form's submit button is posted as well.
        if (matcher.group(1).equals("file")) {
          uploadRequest.addFilePart(matcher.group(2), input.getName(), input.openStream());
        }
        else {
          uploadRequest.addFormField(matcher.group(2), matcher.group(3));
        }
        match = true;
      }
      // If no input matched, the page is not the expected form, and nothing is uploaded.
      if (!match) {
        throw new IOException("Upload form has unexpected structure.");
      }
      String htmlReport = uploadRequest.execute();
      // Removes the back button from the stored report, but only when its markup matches this text
      // exactly.
      htmlReport = htmlReport.replace(
        "<input type=\"submit\" name=\"btnBack\" value=\"Späť\" id=\"btnBack\" class=\"button70\" />",
        ""
      );
      Pair<String, String> data = analyzeHtmlReport(htmlReport);
      // The time text is read as day.month.year hour:minute in UTC. If no time row was found, the
      // text is empty, parsing throws, and validate fails.
      SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
      dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      return new Result(input, htmlReport, data.getKey(), dateFormatter.parse(data.getValue()));
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
}
