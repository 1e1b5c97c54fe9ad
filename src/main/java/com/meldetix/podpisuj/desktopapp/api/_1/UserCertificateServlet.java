/*
 * Exposes the user's certificate over HTTP. GET reads the currently selected token key entry on
 * the JavaFX thread and returns its certificate DTO under "userCertificate", or a JSON null when
 * none is selected, without taking the lock or changing screens. POST takes the shared API lock,
 * enters API mode, shows the key-selection screen, polls once a second until the app leaves API
 * mode, and returns the chosen certificate or "{}" when there is no output. Errors are logged and
 * written as a serialized ApiException.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.screen.SelectKeyController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;


import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCertificateServlet extends HttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

  private static final String PARAM_PRESELECT_KEYSTORE = "preselectKeyStore";
  private static final String PARAM_PRESELECT_CERTIFICATE = "preselectCertificate";

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    logger.info("Entering method " + new Object() {}.getClass().getEnclosingMethod().getName());
    response.setContentType("application/json");
    // The status stays 500 unless the certificate JSON is written successfully.
    response.setStatus(500);
    try {
      if (!MiniServer.doPreflight(request, response)) {
        return;
      }

      // App state is read on the FX thread, and the JSON is built inside the task.
      FutureTask<ObjectNode> taskGetUserCertificate = new FutureTask<>(() -> {
        ObjectNode userResponse = new ObjectMapper().createObjectNode();
        ObjectNode certificateDto = null;
        // With no selected key entry, the field is still written, with a JSON null value.
        if (App.get().getTokenKeyEntry() != null) {
          X509Certificate certificate =
              App.get().getTokenKeyEntry().getValue().getCertificate().getCertificate();
          certificateDto = (ObjectNode) new ObjectMapper()
              .valueToTree(OperationRecorder.createCertificateDto(certificate, true));
        }
        userResponse.set("userCertificate", certificateDto);
        return userResponse;
      });
      Platform.runLater(taskGetUserCertificate);

      // Failures inside the task arrive here as ExecutionException, while the outer catch handles
      // exceptions from doPreflight.
      try {
        ObjectNode jsonResponse = taskGetUserCertificate.get();
        response.setStatus(200);
        response.getWriter().println(jsonResponse);

      } catch (Exception ex) {
        logger.error("Exception caught", ex);

        response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
      }
    } catch (Exception ex) {
      logger.error("Exception caught", ex);

      response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("application/json");
    response.setStatus(500);
    try {
      // This is the same lock SignServlet takes, so the two interactive calls never overlap; a
      // timeout gives 503.
      if (ApiUtils.getLock().tryLock(1, TimeUnit.SECONDS)) { // wait up to 1 second for the lock
        try {
          if (!MiniServer.doPreflight(request, response)) {
            return;
          }

          // parseBoolean(null) is false. A certificate is preselected only together with the key
          // store, so preselectCertificate=true on its own gives false.
          boolean preselectKeyStore = Boolean.parseBoolean(request.getParameter(PARAM_PRESELECT_KEYSTORE));
          boolean preselectCertificate =
              preselectKeyStore && Boolean.parseBoolean(request.getParameter(PARAM_PRESELECT_CERTIFICATE));

          FutureTask<Void> taskEnterApiMode = new FutureTask<>(() -> {
            App.get().enterApiMode(this.getClass());
            return null;
          });
          Platform.runLater(taskEnterApiMode);
          taskEnterApiMode.get();

          FutureTask<Void> taskShowSelectKey = new FutureTask<>(() -> {
            SelectKeyController controller =
                new SelectKeyController(false, true, preselectKeyStore, preselectCertificate);
            App.get().getMainController().showScreen(controller);
            return null;
          });
          Platform.runLater(taskShowSelectKey);
          taskShowSelectKey.get();

          try {
            ApiUtils.maximizeApp();

            // This polls once a second with no timeout, holding the lock until the user leaves API
            // mode.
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

            FutureTask<Optional> taskGetApiModeOutput = new FutureTask<>(() -> {
              return App.get().getApiModeOutput();
            });
            Platform.runLater(taskGetApiModeOutput);
            if (taskGetApiModeOutput.get().isPresent()) {
              // The output is cast to X509Certificate; an object of another type throws
              // ClassCastException, which the outer catch reports as a 500 error body.
              X509Certificate certificate = (X509Certificate) taskGetApiModeOutput.get().get();

              ObjectNode certificateDto =
                  (ObjectNode) new ObjectMapper().valueToTree(OperationRecorder.createCertificateDto(certificate, true));

              ObjectNode jsonResponse = new ObjectMapper().createObjectNode();
              jsonResponse.set("userCertificate", certificateDto);

              response.setStatus(200);
              response.getWriter().println(jsonResponse);
            } else {
              // (output is empty)
              response.setStatus(200);
              response.getWriter().println("{}");
            }
          } finally {
            // Minimizing happens in finally, so the window shrinks back even when reading the
            // output fails.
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
  }

}
