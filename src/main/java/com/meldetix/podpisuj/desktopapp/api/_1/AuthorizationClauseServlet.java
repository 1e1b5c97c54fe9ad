/*
 * Handles a multipart POST that, for each uploaded file, validates its signature, builds an
 * authorization clause from the validation result, and renders that clause to a PDF with the print
 * presentation schema taken from the clause's XML info. The request holds the shared API lock,
 * waiting at most one second before answering 503. API mode is entered on the FX thread before the
 * work and left in a finally block afterwards. The work itself runs as one FX-thread task while
 * the request thread blocks on its result. The reply lists every clause and PDF as blob DTOs under
 * "files", or an ApiException body on failure.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.docusols.rest.api.client.dto.v1_5.ValidationServiceProfile;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.BusFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.PortalOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.AuthorizationClauseOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.GetXmlInfoOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.ValidateSignatureOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.XmlInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationClauseServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * Request parameter read again for each file and passed straight into the validation profile,
     * so an absent parameter gives a null policy id.
     */
    private static final String PARAM_VALIDATION_POLICY_ID = "validationPolicyId";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("Entering method " + new Object(){}.getClass().getEnclosingMethod().getName());
        
        // Anything but multipart gets a bare 400 with no body, before the lock is touched.
        if (request.getContentType() == null || !request.getContentType().startsWith("multipart/form-data")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        response.setContentType("application/json");
        // Preset to 500 so an exception caught below keeps that status unless a step set a more
        // specific one first.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        try {
            // If another API request still holds the lock after one second, this answers 503 and
            // returns before the inner try, so unlock is never called without the lock held.
            if (!ApiUtils.getLock().tryLock(1L, TimeUnit.SECONDS)) {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }

            try {
                // Must be set before getParts so that Jetty will parse the multipart body;
                // uploaded parts are staged in the JVM temp directory.
                request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(
                        System.getProperty("java.io.tmpdir")));

                // On false, stops here and leaves the response as doPreflight set it.
                if (!MiniServer.doPreflight(request, response, BusFunction.AUTH_CLAUSE)) {
                    return;
                }

                List<Blob> blobsToProcess = MiniServer.partsToBlobs(request.getParts());
                // Sets 400 and throws, so the catch below writes the error JSON under that status.
                if (blobsToProcess.isEmpty()) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    throw new IllegalArgumentException("No files to process.");
                }

                // A missing or blank job title is rejected with 400 before API mode is entered, so
                // no mode switch needs undoing.
                if (ClientContext.getUser().getJobTitle() == null || ClientContext.getUser().getJobTitle().isBlank()) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    throw new IllegalStateException("Job title (occupation) is missing in user's profile.");
                }

                // enterApiMode runs on the FX thread; get blocks this request thread until it
                // finishes and rethrows its failure wrapped in ExecutionException.
                final FutureTask<Void> taskEnterApiMode = new FutureTask<>(() -> {
                    App.get().enterApiMode(getClass());
                    return null;
                });
                Platform.runLater(taskEnterApiMode);
                taskEnterApiMode.get();
                
                List<Blob> outputBlobs;
                
                try {
                    // All files are processed in one FX-thread task; a failure on any file aborts
                    // the remaining ones and no partial list is returned.
                    final FutureTask<List<Blob>> taskCreateAuthorizationClauses = new FutureTask<>(() -> {
                        List<Blob> taskOutput = new ArrayList<>();

                        for (Blob blobToProcess : blobsToProcess) {
                            final ValidationServiceProfile validationServiceProfile = new ValidationServiceProfile();
                            validationServiceProfile.setPolicyId(request.getParameter(PARAM_VALIDATION_POLICY_ID));
                            final var validateSignatureOperation = new ValidateSignatureOperation(blobToProcess, SignatureValidator.class, validationServiceProfile, null, new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId().longValue()));
                            validateSignatureOperation.run();
                            validateSignatureOperation.get();
                            
                            final var authorizationClauseOperation = new AuthorizationClauseOperation(validateSignatureOperation.get(), null, new PortalOperationRecorder(ClientContext.getTenantResource(), ClientContext.getTenant().getId()));
                            // A clause operation already cancelled when built turns its message
                            // into the error, with status 400.
                            if (authorizationClauseOperation.isCancelled()) {
                                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                throw new CancellationException(authorizationClauseOperation.getMessage());
                            }
                            
                            authorizationClauseOperation.run();
                            // Each input yields two outputs in this order: the clause itself, then
                            // its PDF rendering.
                            taskOutput.add(authorizationClauseOperation.get());

                            // The EMBEDDED lookup supplies the print presentation schema used for
                            // the PDF below.
                            final var getXmlInfoOperation = new GetXmlInfoOperation(authorizationClauseOperation.get(), GetXmlInfoOperation.Store.EMBEDDED);
                            getXmlInfoOperation.run();
                            final XmlInfo xmlInfo = getXmlInfoOperation.get();

                            // The BOM-stripping stream keeps a leading byte-order mark out of the
                            // string handed to the XSL-FO transform.
                            try (InputStream printPresentationSchema = xmlInfo.getPrintPresentationSchema().openStream();
                                    InputStream input = BOMInputStream.builder()
                                            .setInputStream(authorizationClauseOperation.get().openStream())
                                            .get()) {
                                final String xml = IOUtils.toString(
                                        input,
                                        StandardCharsets.UTF_8);

                                final byte[] pdf = XmlUtils.transformXmlUsingXslFo(xml, printPresentationSchema);
                                // The PDF is named after the clause with ".pdf" appended, e.g.
                                // "clause.xml" gives "clause.xml.pdf".
                                final Blob pdfBlob = new MemoryBlob(pdf, authorizationClauseOperation.get().getName() + ".pdf");
                                // The external identifier is copied only when the clause carries
                                // one; otherwise the PDF has none.
                                if (authorizationClauseOperation.get().getMetadata().get("pyExternalIdentifier") != null) {
                                    pdfBlob.getMetadata().put("pyExternalIdentifier", authorizationClauseOperation.get().getMetadata().get("pyExternalIdentifier"));
                                }
                                taskOutput.add(pdfBlob);
                            }
                        }

                        return taskOutput;
                    });

                    Platform.runLater(taskCreateAuthorizationClauses);
                    // Blocks until the FX task ends; its failure arrives as an ExecutionException,
                    // which ApiException unwraps.
                    outputBlobs = taskCreateAuthorizationClauses.get();
                    
                } finally {
                    // Leaving API mode sits in finally so the app returns to normal even when
                    // processing failed, and the reply waits for it to finish.
                    final FutureTask<Void> taskExitApiMode = new FutureTask<>(() -> {
                        App.get().exitApiMode(Optional.empty());
                        return null;
                    });
                    Platform.runLater(taskExitApiMode);
                    taskExitApiMode.get();
                }
                
                ObjectNode jsonResponse = new ObjectMapper().createObjectNode();
                ArrayNode filesArray = jsonResponse.putArray("files");
                for (var outputBlob : outputBlobs) {
                    // Output blobs become DTO trees in the same order as produced, clause then PDF
                    // per input.
                    filesArray.add(new ObjectMapper().valueToTree(OperationRecorder.createBlobDto(outputBlob, true)));
                }

                // 200 is set only once every output has been converted.
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println(jsonResponse);
            } finally {
                // Runs on every path after the lock was acquired, including the early return after
                // preflight.
                ApiUtils.getLock().unlock();
            }

        } catch (Exception ex) {
            // Catches lock interruption, preflight and FX-task failures alike; the body is
            // ApiException JSON under the last status set, 500 by default.
            logger.error("Exception caught", ex);
            response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
        }
    }
}
