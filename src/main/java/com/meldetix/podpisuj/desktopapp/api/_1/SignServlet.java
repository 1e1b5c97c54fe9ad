/*
 * Handles a multipart POST that asks the desktop app to sign the uploaded files. It takes the
 * shared API lock, turns the request parts into blobs and reads optional flags from the request
 * parameters. It then drives the JavaFX thread through blocking FutureTasks: enter API mode, show
 * the signing-preparation screen, then poll once a second until the app leaves API mode. The
 * API-mode output becomes the JSON response, and errors are written as a serialized ApiException.
 * The app is minimized and the lock released in finally blocks.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.screen.SignPrepController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignServlet extends HttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

  /**
   * Names of the optional request parameters read in doPost.
   */
  private static final String PARAM_STANDARDIZE_AUTOMATICALLY = "standardizeAutomatically";
  private static final String PARAM_CREATE_ASIC = "createASiC";
  private static final String PARAM_FORCE_ASIC = "forceASiC";
  private static final String PARAM_SIGN_TOGETHER = "signTogether";
  private static final String PARAM_ADD_TIMESTAMP = "addTimestamp";

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    logger.info("Entering method " + new Object() {}.getClass().getEnclosingMethod().getName());

    // Only multipart bodies are handled; any other content type gets 400 with no body.
    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
      response.setContentType("application/json");
      // The status starts at 500, so any exception that reaches the catch below reports 500 unless
      // a validation step set 400 before throwing.
      response.setStatus(500);
      try {
        // UserCertificateServlet.doPost uses the same lock, so only one UI-driving API call runs
        // at a time. A caller that can't get it within 1 second gets 503.
        if (ApiUtils.getLock().tryLock(1, TimeUnit.SECONDS)) { // wait up to 1 second for the lock
          try {
            // This attribute lets Jetty parse the multipart body into the temp directory, so it
            // must be set before getParts is called.
            request.setAttribute("org.eclipse.jetty.multipartConfig",
                new MultipartConfigElement(System.getProperty("java.io.tmpdir")));

            // Returning here still passes through the finally block below, which releases the
            // lock.
            if (!MiniServer.doPreflight(request, response)) {
              return;
            }

            // An upload with no usable parts gets 400, and the exception message goes into the
            // JSON error body.
            List<Blob> blobsToSign = MiniServer.partsToBlobs(request.getParts());
            if (blobsToSign.isEmpty()) {
              response.setStatus(400);
              throw new IllegalArgumentException("No files to sign.");
            }

            // Tri-state flag: an absent parameter gives null, otherwise parseBoolean gives true
            // only for a case-insensitive "true".
            Boolean standardizeAutomatically =
                request.getParameter(PARAM_STANDARDIZE_AUTOMATICALLY) == null ? null : Boolean.valueOf(
                    Boolean.parseBoolean(request.getParameter(PARAM_STANDARDIZE_AUTOMATICALLY)));

            // forceASiC wins over createASiC. For example, forceASiC=false&createASiC=true gives
            // false, createASiC=true alone gives true, and neither gives null.
            Boolean forceASiC =
                request.getParameter(PARAM_FORCE_ASIC) == null && request.getParameter(PARAM_CREATE_ASIC) == null ?
                    null :
                    (request.getParameter(PARAM_FORCE_ASIC) == null)
                        ?
                        Boolean.valueOf(Boolean.parseBoolean(request.getParameter(PARAM_CREATE_ASIC)))
                        :
                        Boolean.valueOf(Boolean.parseBoolean(request.getParameter(PARAM_FORCE_ASIC)));

            SignPrepController.MultipleFilesApproach multipleFilesApproach;
            if (request.getParameter(PARAM_SIGN_TOGETHER) == null) {
              multipleFilesApproach = null;
            } else if ("true".equalsIgnoreCase(request.getParameter(PARAM_SIGN_TOGETHER))) {
              multipleFilesApproach = SignPrepController.MultipleFilesApproach.ASIC;
            } else if ("reuse".equalsIgnoreCase(request.getParameter(PARAM_SIGN_TOGETHER))) {
              // Reuse needs at least two blobs, no ASiC-S and exactly one ASiC-E. One .asice plus
              // two PDFs passes, while two .asice files or a lone .asice gets 400.
              if (blobsToSign.size() <= 1 || blobsToSign.stream().filter(blob -> blob.isAsics()).count() != 0
                  || blobsToSign.stream().filter(blob -> blob.isAsice()).count() != 1) {
                response.setStatus(400);
                throw new IllegalArgumentException("Cannot reuse ASiC with the given input blobs.");
              }
              multipleFilesApproach = SignPrepController.MultipleFilesApproach.REUSE_ASIC;
            } else {
              multipleFilesApproach = SignPrepController.MultipleFilesApproach.ONE_BY_ONE;
            }

            Boolean addTimestamp = request.getParameter(PARAM_ADD_TIMESTAMP) == null ? null : Boolean.valueOf(
                Boolean.parseBoolean(request.getParameter(PARAM_ADD_TIMESTAMP)));
            // The tenant's TSA profile is checked only when a timestamp is explicitly requested.
            if (addTimestamp != null && addTimestamp.booleanValue()) {
              if (ClientContext.getTenant().getTsaProfile() == null) {
                response.setStatus(400);
                throw new IllegalStateException("Missing TSA profile in tenant's profile.");
              }
            }

            // enterApiMode has to run on the FX thread. get() blocks until it has finished, so the
            // screen below is shown only after the mode switch; an exception inside the task comes
            // back as ExecutionException.
            FutureTask<Void> taskEnterApiMode = new FutureTask<>(() -> {
              App.get().enterApiMode(this.getClass());
              return null;
            });
            Platform.runLater(taskEnterApiMode);
            taskEnterApiMode.get();

            FutureTask<Void> taskShowSignPrep = new FutureTask<>(() -> {
              SignPrepController controller =
                  new SignPrepController(blobsToSign, standardizeAutomatically, forceASiC, multipleFilesApproach,
                      addTimestamp);
              App.get().getMainController().showScreen(controller);
              return null;
            });
            Platform.runLater(taskShowSignPrep);
            taskShowSignPrep.get();

            try {
              // The app is maximized while the user works and minimized again in the finally
              // block, even on failure.
              ApiUtils.maximizeApp();

              // The app is polled on the FX thread every second with no timeout, so this request
              // thread and the lock stay held until the UI leaves API mode.
              while (true) {
                FutureTask<Boolean> taskWait = new FutureTask<>(() -> {
                  return App.get().isInApiMode();
                });
                Platform.runLater(taskWait);
                if (!taskWait.get()) {
                  break;
                } else {
                  Thread.sleep(1000);
                }
              }

              // A List is treated as the signed blobs, an Exception is rethrown, any other object
              // fails, and no output gives 200 with "{}".
              FutureTask<Optional<Object>> taskGetApiModeOutput = new FutureTask<>(() -> {
                return App.get().getApiModeOutput();
              });
              Platform.runLater(taskGetApiModeOutput);
              if (taskGetApiModeOutput.get().isPresent()) {
                Object output = taskGetApiModeOutput.get().get();
                if (output instanceof List<?>) {
                  List<Blob> signedBlobs = (List<Blob>) output;

                  // Builds {"files":[...]} with one DTO per signed blob from createBlobDto(blob,
                  // true).
                  ObjectNode jsonResponse = new ObjectMapper().createObjectNode();
                  ArrayNode signedFilesArray = jsonResponse.putArray("files");
                  for (Blob signedBlob : signedBlobs) {
                    signedFilesArray.add(new ObjectMapper()
                        .valueToTree(OperationRecorder.createBlobDto(signedBlob, true)));
                  }

                  response.setStatus(200);
                  response.getWriter().println(jsonResponse);
                } else if (output instanceof Exception) {
                  // A rethrown exception is reported by the catch below with the preset 500
                  // status.
                  throw (Exception) output;
                } else {
                  throw new IllegalStateException("Unexpected output format (" + output + ").");
                }
              } else {
                // (output is empty)
                response.setStatus(200);
                response.getWriter().println("{}");
              }
            } finally {
              ApiUtils.minimizeApp();
            }
          } finally {
            ApiUtils.getLock().unlock();
          }
        } else {
          // (could not acquire the lock in 1 second)
          response.setStatus(503);
        }
      } catch (Exception ex) {
        logger.error("Exception caught", ex);

        response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
      }
    } else {
      response.setStatus(400);
    }
  }

}
