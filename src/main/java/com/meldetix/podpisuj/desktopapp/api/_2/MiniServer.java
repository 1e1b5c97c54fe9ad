/*
 * Runs a local HTTP API that lets allowed browser extensions and web origins ask about the app and
 * request a signature. start wires each request through the private-network handler, then the CORS
 * filter, then the servlet context, and Jetty's DefaultHandler answers whatever that chain leaves
 * unhandled. Requests arrive on Jetty threads. Each piece of UI work goes to the JavaFX thread as
 * a FutureTask, and its get() blocks the request until the task has run. A sign request holds a
 * shared lock for its whole run: it shows the signing screen, polls until the app leaves API mode,
 * and then turns the app's output into JSON, a 204 or a mapped error status.
 */
package com.meldetix.podpisuj.desktopapp.api._2;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.api.PrivateNetworkHandler;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.screen.SignPrepController;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.europa.esig.dss.model.DSSException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.CrossOriginHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiniServer extends HttpServlet {
    
    /**
     * The anonymous class's enclosing class is MiniServer, so the logger is named after it.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    
    private static final int PORT_LISTEN = 37200;
    
    public synchronized static void start() throws Exception {
        
        var context = new ServletContextHandler();
        // Both paths map to the same servlet class, which is why doGet and doPost check the URI
        // again.
        context.addServlet(MiniServer.class, "/info");
        context.addServlet(MiniServer.class, "/sign");
        
        var corsHandler = new CrossOriginHandler();
        // These are regex patterns. They accept any Firefox or Chrome extension id, plus two fixed
        // https hosts whose dots are escaped so they match literally.
        corsHandler.setAllowedOriginPatterns(Set.of(
            "moz-extension://.+", "chrome-extension://.+",
            "https://www\\.acme-sign\\.example", "https://portal\\.test\\.acme-sign\\.example"
        ));
        corsHandler.setAllowedMethods(Set.of("GET", "POST", "OPTIONS"));
        corsHandler.setHandler(context);
        
        var pnHandler = new PrivateNetworkHandler();
        // The private-network handler wraps the CORS handler, so it sees each request before the
        // CORS check does.
        pnHandler.setHandler(corsHandler);
        
        var handlers = new Handler.Sequence();
        handlers.addHandler(pnHandler);
        // A Handler.Sequence tries its handlers in order, so DefaultHandler only answers requests
        // the first chain did not handle, such as unknown paths.
        handlers.addHandler(new DefaultHandler());
        
        // Bound to the loopback address on port 37200, so only processes on this machine can
        // connect.
        var server  = new Server(new InetSocketAddress("127.0.0.1", PORT_LISTEN));
        server.setHandler(handlers);
        server.start();
        
    }
    
    private void info(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("Entering method " + new Object(){}.getClass().getEnclosingMethod().getName());
        
        response.setContentType("application/json");
        // Preset to 500, and nothing in info changes it on failure, so ApiException reports any
        // error here as INTERNAL_ERROR.
        response.setStatus(500);
        
        // Runs on the JavaFX thread. The get() below blocks this request thread until the task has
        // finished. availableDrivers is always an empty array.
        FutureTask<ObjectNode> taskGetAppInfo = new FutureTask<>(() -> {
            var appInfo = new ObjectMapper().createObjectNode();
            appInfo.put("version", App.VERSION);
            appInfo.put("status", "READY");
            appInfo.putArray("availableDrivers");
            return appInfo;
        });
        Platform.runLater(taskGetAppInfo);
        
        try {
            // An exception thrown inside the task arrives wrapped in ExecutionException, and
            // ApiException unwraps it to report the inner cause.
            var jsonResponse = taskGetAppInfo.get();
            
            response.setStatus(200);
            response.getWriter().println(jsonResponse);
            
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            
            response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(response.getStatus(), ex)));
            
        }
    }
    
    private void sign(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("Entering method " + new Object(){}.getClass().getEnclosingMethod().getName());
        
        response.setContentType("application/json");
        // Preset to 500 so that any failure the catch below does not remap reports 500.
        response.setStatus(500);
        
        try {
            // Only one sign request runs at a time. Another request waits up to one second for the
            // lock, and otherwise gets 503 with no body. The unlock sits in the inner finally, so
            // it runs only when the lock was actually acquired.
            if (!ApiUtils.getLock().tryLock(1L, TimeUnit.SECONDS)) {
                response.setStatus(503);
                return;
            }
            try {
                SignRequestBody signRequestBody;
                // Malformed JSON or a missing required field raises a Jackson
                // JsonProcessingException, which the catch answers with 400.
                signRequestBody = SignRequestBody.fromRequest(request);
                
                Blob blobToSign = signRequestBody.getBlob();
                
                JsonNode standardizeNode = signRequestBody.getParameters().path("standardizeAutomatically");
                // A missing or non-boolean standardizeAutomatically defaults to true. For example,
                // the string "false" still gives true.
                Boolean standardizeAutomatically = standardizeNode.isBoolean() ? standardizeNode.booleanValue() : true;
                
                // SignRequestBody has already required level to be a CAdES, PAdES or XAdES
                // baseline value.
                String level = signRequestBody.getParameters().path("level").requireNonNull().textValue();
                // PAdES signs inside the PDF itself, so non-PDF input is refused with
                // IllegalArgumentException, answered as 422.
                if (level.matches("PAdES_BASELINE_(B|T|LT|LTA)") && !blobToSign.isPdf()) {
                    throw new IllegalArgumentException("Input document must be PDF when requesting PAdES.");
                }
                
                // Any non-PAdES level, that is CAdES or XAdES, forces an ASiC container. Files are
                // handled one by one, and no timestamp is added.
                Boolean forceASiC = !level.matches("PAdES_BASELINE_(B|T|LT|LTA)");
                SignPrepController.MultipleFilesApproach multipleFilesApproach = SignPrepController.MultipleFilesApproach.ONE_BY_ONE;
                Boolean addTimestamp = false;
                
                var taskEnterApiMode = new FutureTask<Void>(() -> {
                    App.get().enterApiMode(this.getClass());
                    return null;
                });
                Platform.runLater(taskEnterApiMode);
                // API mode must be entered before the screen is shown, so each task is awaited
                // before the next one is queued.
                taskEnterApiMode.get();
                
                var taskShowSignPrep = new FutureTask<Void>(() -> {
                    var controller = new SignPrepController(List.of(blobToSign), standardizeAutomatically, forceASiC, multipleFilesApproach, addTimestamp);
                    App.get().getMainController().showScreen(controller);
                    return null;
                });
                Platform.runLater(taskShowSignPrep);
                taskShowSignPrep.get();
                
                try {
                    
                    // Code before this try skips minimizeApp on failure. Once the screen is shown,
                    // the finally minimizes the app whatever the outcome.
                    ApiUtils.maximizeApp();
                    
                    // Poll until the user leaves API mode
                    while (true) {
                        // A new FutureTask is built on every round because a FutureTask runs only
                        // once. The loop checks once per second with no timeout, so the request
                        // stays open until the app leaves API mode.
                        var taskWait = new FutureTask<Boolean>(() -> App.get().isInApiMode());
                        Platform.runLater(taskWait);
                        
                        var inApiMode = taskWait.get();
                        if (!inApiMode) {
                            break;
                        }
                        
                        Thread.sleep(1000L);
                    }
                    
                    var taskGetApiModeOutput = new FutureTask<Optional<Object>>(() -> App.get().getApiModeOutput());
                    Platform.runLater(taskGetApiModeOutput);
                    
                    // FutureTask.get returns the stored result again on the second call below, so
                    // the task runs only once.
                    if (taskGetApiModeOutput.get().isPresent()) {
                        
                        var output = taskGetApiModeOutput.get().get();
                        
                        // A List holds the signed blobs. An Exception is rethrown so the catch can
                        // map its type to a status. Any other output ends as 500.
                        if (output instanceof List) {
                            var tokenKeyEntry = App.get().getTokenKeyEntry();
                            if (tokenKeyEntry == null)
                                throw new IllegalArgumentException("User certificate is null.");
                            
                            @SuppressWarnings("unchecked")
                            List<Blob> signedBlobs = (List<Blob>) output;
                            // Only one blob was sent for signing, so more than one signed blob is
                            // rejected with 422.
                            if (signedBlobs.size() > 1) {
                                throw new IllegalArgumentException("Unexpected amount of signed blobs. Expected 1 got " + signedBlobs.size() + ".");
                            }
                            
                            SignResponseBody signResponseBody;
                            // The subject and issuer names come from the certificate of the app's
                            // current token key entry, not from the signed document.
                            try (var inputStream = signedBlobs.get(0).openStream()) {
                                signResponseBody = new SignResponseBody(
                                    inputStream.readAllBytes(),
                                    X509Utils.getSubjectDistinguishedName(tokenKeyEntry.getValue().getCertificate().getCertificate()),
                                    X509Utils.getIssuerDistinguishedName(tokenKeyEntry.getValue().getCertificate().getCertificate())
                                );
                            }
                            
                            response.setStatus(200);
                            response.getWriter().println(new ObjectMapper().writeValueAsString(signResponseBody));
                            
                        } else if (output instanceof Exception) {
                            var ex = (Exception) output;
                            // Rethrown as it is, so, for example, a DSSException stored by the app
                            // becomes 502.
                            throw ex;
                            
                        } else {
                            throw new IllegalStateException("Unexpected output format (" + output + ").");
                        }
                        
                    } else {
                        // An empty output means API mode ended with no result, which is answered
                        // with 204 and no body.
                        response.setContentType("text/plain");
                        response.setStatus(204);
                    }
                    
                } finally {
                    ApiUtils.minimizeApp();
                }
                
            } finally {
                ApiUtils.getLock().unlock();
            }
            
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            
            // The status comes from the exception's own type. An exception wrapped in
            // ExecutionException by a FutureTask therefore gets 500, though ApiException still
            // reports its inner cause. Other types, such as InterruptedException while waiting for
            // the lock, keep the preset 500.
            if (ex instanceof JsonProcessingException) {
                response.setStatus(400);
                
            } else if (ex instanceof IllegalArgumentException) {
                response.setStatus(422);
                
            } else if (ex instanceof DSSException) {
                response.setStatus(502);
                
            }
            
            // Written after the status is set, so the error code matches it. For example, 422
            // gives "UNPROCESSABLE_INPUT".
            response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(response.getStatus(), ex)));
            
        }
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only an exact URI match is served. For example, GET /sign reaches this servlet through
        // its mapping but gets 404.
        if (request.getRequestURI().equals("/info")) {
            info(request, response);
        } else {
            response.setStatus(404);
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Likewise, POST /info gets 404.
        if (request.getRequestURI().equals("/sign")) {
            sign(request, response);
        } else {
            response.setStatus(404);
        }
    }
}
