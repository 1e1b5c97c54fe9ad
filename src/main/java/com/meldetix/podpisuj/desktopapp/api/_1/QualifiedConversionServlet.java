/*
 * Handles POST /qualifiedconversion/p2e and /qualifiedconversion/e2p. It takes exactly one
 * uploaded file, checks the login, the QCSK business function and the tenant and user profiles,
 * then hands the file to a preparation screen in the desktop app. While holding the shared API
 * lock, the request thread polls the JavaFX thread every second until the app leaves API mode. It
 * then turns the app's output into the response: converted files as JSON, a thrown error, or "{}"
 * when nothing was produced.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.BusFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.screen.qconv.E2P_PrepController;
import com.meldetix.podpisuj.desktopapp.screen.qconv.P2E_PrepController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualifiedConversionServlet extends HttpServlet {
    
	private static final Logger logger =
			LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    
	/**
	 * Optional flag that only the p2e screen receives; absent means null, and any value other than
	 * "true" (ignoring case) means false, e.g. "yes" gives false.
	 */
	private static final String PARAM_STANDARDIZE_AUTOMATICALLY = "standardizeAutomatically";
	
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.info("Entering method " + new Object() {}.getClass().getEnclosingMethod().getName());
		
		// Checked before the JSON content type and the 500 preset, so a non-multipart request gets
		// a bare 400.
		if (request.getContentType() == null ||
				!request.getContentType().startsWith("multipart/form-data")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		try {
			// The lock stays held through the whole user interaction, so other requests that need
			// it wait at most a second and get 503 until the conversion ends.
			if (!ApiUtils.getLock().tryLock(1, TimeUnit.SECONDS)) {
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			
			try {
				// Must be set before getParts below; uploaded files are buffered under the JVM
				// temp directory.
				request.setAttribute("org.eclipse.jetty.multipartConfig",
						// 'null' = throws ISE ("No multipart configuration set").
						new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
				
				// A true result guarantees a logged-in user and a tenant, which the profile checks
				// below rely on; on false, the status is already set.
				if (!MiniServer.doPreflight(request, response, BusFunction.QCSK)) {
					return;
				}
				
				List<Blob> blobsToConvert = MiniServer.partsToBlobs(request.getParts());
				Boolean standardizeAutomatically = (request.getParameter(PARAM_STANDARDIZE_AUTOMATICALLY) == null ?
						null : Boolean.parseBoolean(request.getParameter(PARAM_STANDARDIZE_AUTOMATICALLY)));
				
				// Exactly one file part is required; parts without a file name were already
				// dropped, so two files plus a form field count as two.
				if (blobsToConvert.isEmpty()) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw new IllegalArgumentException("No files to convert.");
				}
				else if (blobsToConvert.size() > 1) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw new IllegalArgumentException("Too many files on input. Only a single file can be converted.");
				}
				
				// Check if TSA Profile is present and qualified.
				if (ClientContext.getTenant().getTsaProfile() == null) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw new IllegalStateException("Missing TSA profile in tenant's profile.");
				}
				else if (!ClientContext.getTenant().getTsaProfile().getQualified()) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw new IllegalStateException("TSA in tenant's profile is not qualified.");
				}
				
				// Check if user's job title is present.
				if (ClientContext.getUser().getJobTitle() == null ||
						ClientContext.getUser().getJobTitle().isBlank()) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw new IllegalStateException("Job title (occupation) is missing in user's profile.");
				}
				
				// Entering API mode and showing the screen both touch the UI, so each runs on the
				// JavaFX thread, and get() waits for it and rethrows its failure.
				FutureTask<Void> taskEnterApiMode = new FutureTask<>(() -> {
						App.get().enterApiMode(this.getClass());
						return null; });
				
				Platform.runLater(taskEnterApiMode);
				taskEnterApiMode.get();
				
				FutureTask<Void> taskShowQConvPrep = new FutureTask<>(() -> {
						// The exact URI picks the screen: /qualifiedconversion/p2e uses
						// P2E_PrepController with the flag, and the other mapping uses
						// E2P_PrepController.
						Object controller = (request.getRequestURI().equals("/qualifiedconversion/p2e") ?
								new P2E_PrepController(blobsToConvert, standardizeAutomatically) :
								new E2P_PrepController(blobsToConvert));
						
						App.get().getMainController().showScreen(controller);
						return null; });
				
				Platform.runLater(taskShowQConvPrep);
				taskShowQConvPrep.get();
				
				try {
					
					// From here on, the finally block minimizes the window on every exit,
					// including failures while waiting or reading the output.
					ApiUtils.maximizeApp();
					
					// Wait until the app leaves the api mode.
					while (true) {
						// A fresh task is needed each round because a FutureTask runs only once;
						// the loop ends when isInApiMode reports false, checked about once a
						// second.
						FutureTask<Boolean> taskWait = new FutureTask<>(() -> App.get().isInApiMode());
						
						Platform.runLater(taskWait);
						
						if (!taskWait.get())
							break;
						
						Thread.sleep(1000);
					}
					
					FutureTask<Optional<Object>> taskGetApiModeOutput = new FutureTask<>(
							() -> App.get().getApiModeOutput());
					
					Platform.runLater(taskGetApiModeOutput);
					
					// get() on a finished task returns the same Optional again, so the second call
					// below does not rerun the lookup.
					if (taskGetApiModeOutput.get().isPresent()) {
						
						Object output = taskGetApiModeOutput.get().get();
						
						// A List is taken as the converted blobs, and OperationRecorder turns each
						// one into a DTO. An Exception output is rethrown to the outer catch,
						// where the 500 preset stays.
						if (output instanceof List<?>) {
							@SuppressWarnings("unchecked")
							List<Blob> convertedBlobs = (List<Blob>)output;
							
							ObjectNode jsonResponse = new ObjectMapper().createObjectNode();
							ArrayNode convertedFilesArray = jsonResponse.putArray("files");
							
							for (Blob signedBlob : convertedBlobs)
								convertedFilesArray.add(new ObjectMapper().valueToTree(
										OperationRecorder.createBlobDto(signedBlob, true)));
							
							response.setStatus(HttpServletResponse.SC_OK);
							response.getWriter().println(jsonResponse);
						}
						else if (output instanceof Exception)
							throw (Exception)output;
						else
							throw new IllegalStateException("Unexpected output format (" + output + ").");
					}
					else {
						// No output = No error = Canceled.
						response.setStatus(HttpServletResponse.SC_OK);
						response.getWriter().println("{}");
					}
				}
				finally {
					ApiUtils.minimizeApp();
				}
			}
			finally {
				// Released on every path after tryLock succeeded, including when preflight returns
				// false.
				ApiUtils.getLock().unlock();
			}
		}
		catch (Exception ex) {
			logger.error("Exception caught", ex);
			response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
		}
	}
}
