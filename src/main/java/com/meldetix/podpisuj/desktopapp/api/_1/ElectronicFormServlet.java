/*
 * Handles a multipart POST that renders each uploaded XML electronic form through every
 * presentation schema listed in its XML info. Print schemas go through XSL-FO and all others
 * through XSLT. The request holds the shared API lock, waiting at most one second before answering
 * 503. API mode is entered on the FX thread, the rendering runs as one FX-thread task, and API
 * mode is left in a finally block. The reply lists the rendered outputs as blob DTOs under
 * "files", or an ApiException body on failure.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.GetXmlInfoOperation;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElectronicFormServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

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
        // specific one.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        try {
            // After one second of waiting, answers 503 and returns before the inner try, so unlock
            // is never called without the lock held.
            if (!ApiUtils.getLock().tryLock(1L, TimeUnit.SECONDS)) {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }

            try {
                // Must precede getParts so that Jetty will parse the multipart body into parts
                // staged in the temp directory.
                request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(
                        System.getProperty("java.io.tmpdir")));

                // Called without a bus function; on false, the response is left as doPreflight set
                // it.
                if (!MiniServer.doPreflight(request, response)) {
                    return;
                }

                List<Blob> blobsToProcess = MiniServer.partsToBlobs(request.getParts());
                if (blobsToProcess.isEmpty()) {
                    // Status 400 is set, then the throw makes the catch write the error JSON under
                    // it.
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    throw new IllegalArgumentException("No files to process.");
                }

                // get blocks until enterApiMode has run on the FX thread and rethrows its failure.
                final FutureTask<Void> taskEnterApiMode = new FutureTask<>(() -> {
                    App.get().enterApiMode(getClass());
                    return null;
                });
                Platform.runLater(taskEnterApiMode);
                taskEnterApiMode.get();
                
                List<Blob> outputBlobs;
                
                try {
                    // All forms are rendered in one FX-thread task; any failure aborts the rest
                    // and no partial list is returned.
                    final FutureTask<List<Blob>> taskTransformElectronicForm = new FutureTask<>(() -> {
                        List<Blob> taskOutput = new ArrayList<>();

                        for (Blob blobToProcess : blobsToProcess) {
                            final var getXmlInfoOperation = new GetXmlInfoOperation(blobToProcess, GetXmlInfoOperation.Store.LOCAL_WITH_DOWNLOAD);
                            getXmlInfoOperation.run();
                            XmlInfo xmlInfo = getXmlInfoOperation.get();
                            // A null XML info fails the whole task with an error naming the file.
                            if (xmlInfo != null) {
                                // One output per schema, so a form with a print and a screen
                                // schema yields two blobs, and a form with none adds nothing.
                                for (Blob blobPresentationSchema : xmlInfo.getPresentationSchemas()) {
                                    // The upload is reopened for each schema, with any leading
                                    // byte-order mark stripped before it is read as UTF-8.
                                    try (InputStream presentationSchema = blobPresentationSchema.openStream();
                                            InputStream input = BOMInputStream.builder()
                                                    .setInputStream(blobToProcess.openStream())
                                                    .get()) {
                                        final String xmlToTransform = IOUtils.toString(
                                                input,
                                                StandardCharsets.UTF_8);
                                        byte[] output;
                                        // XSLFO for printing, XSLT for on screen presentation
                                        if (blobPresentationSchema.getMetadata().get("pyXmlEfManifestMediaDestination").equals(XmlInfo.MediaDestination.print)) {
                                            output = XmlUtils.transformXmlUsingXslFo(xmlToTransform, presentationSchema);
                                        } else {
                                            output = XmlUtils.transformXmlUsingXslt(xmlToTransform, presentationSchema);
                                        }
                                        // The extension comes from the type description: "XSLFO"
                                        // becomes "pdf", "XHTML" becomes "html", and any other
                                        // description is only lowercased.
                                        String outputFormat = blobPresentationSchema.getMetadata()
                                                .get("pyXmlEfManifestMediaDestinationTypeDescription").toString()
                                                .replace("XSLFO", "pdf")
                                                .replace("XHTML", "HTML")
                                                .toLowerCase();
                                        // Name is input name, destination and format joined by
                                        // dots; e.g. "form.xml" with a destination printing as
                                        // "print" and description XSLFO gives
                                        // "form.xml.print.pdf".
                                        final Blob outputBlob = new MemoryBlob(output, blobToProcess.getName() + "." + blobPresentationSchema.getMetadata().get("pyXmlEfManifestMediaDestination") + "." + outputFormat);
                                        // The external identifier is copied only when the input
                                        // carries one.
                                        if (blobToProcess.getMetadata().get("pyExternalIdentifier") != null) {
                                            outputBlob.getMetadata().put("pyExternalIdentifier", blobToProcess.getMetadata().get("pyExternalIdentifier"));
                                        }
                                        taskOutput.add(outputBlob);
                                    }
                                }
                            } else {
                                throw new RuntimeException("Could not get xml information for " + blobToProcess.getName());
                            }
                        }

                        return taskOutput;
                    });

                    Platform.runLater(taskTransformElectronicForm);
                    // Blocks until the FX task ends; its failure arrives as an ExecutionException,
                    // which ApiException unwraps.
                    outputBlobs = taskTransformElectronicForm.get();
                    
                } finally {
                    // Leaving API mode sits in finally so the app leaves API mode even when
                    // rendering failed, and the reply waits for it.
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
                    filesArray.add(new ObjectMapper().valueToTree(OperationRecorder.createBlobDto(outputBlob, true)));
                }

                // 200 is set only after every output has been converted to a DTO.
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println(jsonResponse);
            } finally {
                // Runs on every path after acquisition, including the early return after
                // preflight.
                ApiUtils.getLock().unlock();
            }

        } catch (Exception ex) {
            // Catches lock interruption, preflight and task failures alike; the body is
            // ApiException JSON under the last status set, 500 by default.
            logger.error("Exception caught", ex);
            response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
        }
    }
}
