/*
 * Runs a local HTTP API on the loopback address and implements its status, login and logout
 * endpoints, plus helpers that the other endpoint servlets call. start builds the Jetty handler
 * chain and maps each path to a servlet; this class handles "/", "/login" and "/logout" itself by
 * comparing the request URI. A successful login stores the partner ID and organization ID in
 * static fields. doPreflight later combines those fields with each request's authorization code to
 * log in again and to check the tenant's business functions. lastTimestamp is shared too, so each
 * accepted code must carry a newer timestamp than the one before it.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Tenant;
import com.meldetix.docusols.rest.api.client.dto.v1_5.User;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.BusFunction;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ClientContextException;
import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.api.PrivateNetworkHandler;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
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
    
	private static final Logger logger =
			LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	static final int PORT_LISTEN = 14741;
	
	/**
	 * The authorization code may arrive either as this header or as the parameter below; when both
	 * are present, the parameter wins.
	 */
	private static final String HEADER_AUTHORIZATION_CODE = "X-Authorization-Code";
	private static final String PARAM_AUTHORIZATION_CODE = "authorizationCode";
	
	/**
	 * Set by a successful login and cleared by logout; doPreflight puts the partner ID in front of
	 * each authorization code and passes the organization ID, which may be null.
	 */
	private static String lastPartnerId;
	private static Long lastOrgId;

	public static synchronized void start() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        
        // The "/" mapping is the default servlet mapping, so any unmapped path also lands here and
        // gets 404 from doGet or doPost.
        context.addServlet(MiniServer.class, "/");
        context.addServlet(MiniServer.class, "/login");
        context.addServlet(MiniServer.class, "/logout");
        context.addServlet(CardTerminalServlet.class, "/cardterminal");
        context.addServlet(UserCertificateServlet.class, "/usercertificate");
		context.addServlet(SignServlet.class, "/sign");
		context.addServlet(AuthorizationClauseServlet.class, "/authorizationclause");
		context.addServlet(ElectronicFormServlet.class, "/electronicform");
		context.addServlet(QualifiedConversionServlet.class, "/qualifiedconversion/p2e");
		context.addServlet(QualifiedConversionServlet.class, "/qualifiedconversion/e2p");
		
		CrossOriginHandler corsHandler = new CrossOriginHandler();
		// Any origin is accepted; the custom authorization header must be listed so that browsers
		// allow it on cross-origin requests.
		corsHandler.setAllowedOriginPatterns(Set.of("*"));
		corsHandler.setAllowedMethods(Set.of("GET", "POST", "OPTIONS"));
		corsHandler.setAllowedHeaders(Set.of(
				"X-Requested-With", "Content-Type", "Accept", "Origin", HEADER_AUTHORIZATION_CODE));
		corsHandler.setHandler(context);	// Set 'context' as delegate.
		
		PrivateNetworkHandler pnHandler = new PrivateNetworkHandler();
		pnHandler.setHandler(corsHandler);	// Set 'corsHandler' as delegate.
		
		Handler.Sequence handlers = new Handler.Sequence();
		handlers.addHandler(pnHandler);
		handlers.addHandler(new DefaultHandler());
		
		Server server = new Server(new InetSocketAddress("127.0.0.1", PORT_LISTEN));
		server.setHandler(handlers);
		
        server.start();
    }
	
	/**
	 * Starts at class-load time, so the first accepted code must carry a timestamp later than that
	 * moment; doPreflight raises it after every accepted code.
	 */
	private static long lastTimestamp = System.currentTimeMillis();
	
	private static String getAuthorizationCode(HttpServletRequest request, HttpServletResponse response) {
		String authorizationCode;
		
		// Try the parameter first, then the header.
		authorizationCode = (request.getParameter(PARAM_AUTHORIZATION_CODE) !=
				null ? request.getParameter(PARAM_AUTHORIZATION_CODE) :
				request.getHeader(HEADER_AUTHORIZATION_CODE));
		
		// Check if "authorizationCode" is present.
		if (authorizationCode == null || authorizationCode.isEmpty()) {
			// Both failures set 400 before throwing, so callers that catch the exception and write
			// an error body keep that status instead of their preset 500.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw new IllegalArgumentException("Authorization code is missing.");
		}
		
		// Check if "authorizationCode" is well-formatted.
		if (authorizationCode.split(":").length != 2) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw new IllegalArgumentException("Authorization code is ill-formatted.");
		}
		
		return authorizationCode;
	}
	
	// Returns 'true' if OK, otherwise 'false'.
	static synchronized boolean doPreflight(HttpServletRequest request, HttpServletResponse response,
			BusFunction... businessFunctions) {
		
		// Check if login was successfully done by the api user.
		User currentUser = ClientContext.getUser();
		// A false return means the status is already set and the caller must stop; exceptions
		// carry a preset 400. Being static synchronized, all preflights run one at a time, which
		// keeps the read and the update of lastTimestamp together. The user check compares
		// identity: the current user must be the very object recorded by the last API login.
		if (currentUser == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
		else if (currentUser != ClientContext.getLastApiUser()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw new IllegalStateException("Current user is not the api user.");
		}
		
		// Extract "authorizationCode" from a header or a parameter.
		String authorizationCode = getAuthorizationCode(request, response);
		
		try {
			// Logging in again with the stored partner ID checks the code; for example, partner
			// "p1" and code "5001:xyz" give the password "p1:5001:xyz".
			ClientContext.loginWithCompositePassword(
					currentUser.getEmail(),
					lastPartnerId + ":" + authorizationCode,
					lastOrgId,
					false);
		}
		catch (ClientContextException ex) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw new IllegalArgumentException("Authorization code is not valid.");
		}
		
		// Check if the timestamp part of "authorizationCode" is greater than the lastTimestamp.
		long ms = Long.parseLong(authorizationCode.split(":")[0]);
		
		// Strictly greater: with lastTimestamp at 5000, a code stamped 5000 is rejected, while
		// 5001 is accepted and becomes the new minimum, so a code is rejected when reused. A
		// non-numeric first part throws NumberFormatException at the parse above.
		if (ms <= lastTimestamp) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw new IllegalArgumentException("Authorization code timestamp is not valid.");
		}
		else
			lastTimestamp = ms;
		
		// Check the given list of business functions.
		Tenant currentTenant = ClientContext.getTenant();
		
		// Every listed function must appear among the tenant's function names; a missing tenant
		// fails the first one with 402, and an empty list passes.
		for (BusFunction businessFunction : businessFunctions) {
			boolean hasFunction = (currentTenant == null ? false :
					Arrays.asList(currentTenant.getFunctions()).contains(businessFunction.name()));
			
			if (!hasFunction) {
				// Note: 402 Payment Required Experimental.
				response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Turns uploaded file parts into in-memory blobs in upload order; parts without a submitted
	 * file name, such as plain form fields, are skipped, so the result may be empty.
	 */
	static List<Blob> partsToBlobs(Collection<Part> parts) throws IOException {
		List<Blob> blobs = new ArrayList<>();
		
		for (Part part : parts) {
			if (part.getSubmittedFileName() == null)
				continue;
			else if (part.getSubmittedFileName().isEmpty())
				continue;
			
			Blob blob = new MemoryBlob(part.getInputStream(), part.getSubmittedFileName());
			
			if (part.getName() != null && !part.getName().isEmpty()) {	// Also can be 'null', 'empty', non-JSON!
				// A name starting with '{' is read as JSON after %22 is turned into quotes; for
				// example, {%22pyExternalIdentifier%22:%22A1%22} sets pyExternalIdentifier to A1.
				// Any other name becomes the identifier as it is.
				if (part.getName().startsWith("{")) {
					try {
						PartMetadata partMetadata = new ObjectMapper().readValue(
								part.getName().replace("%22", "\""), PartMetadata.class);
						
						if (partMetadata.getPyExternalIdentifier() != null) {
							blob.getMetadata().put("pyExternalIdentifier", partMetadata.getPyExternalIdentifier());
						}
						
						if (partMetadata.getPyExternalGroupName() != null) {
							blob.getMetadata().put("pyExternalGroupName", partMetadata.getPyExternalGroupName());
						}
					}
				    catch (Exception ex) {
						// A parse failure only logs a warning, and the blob is still added without
						// metadata; the raw part name appears in the log only at debug level.
						if (!logger.isDebugEnabled())
							logger.warn("Error parsing part name (" + ex.getMessage() + ").");
						else
							logger.warn("Error parsing part name \"" + part.getName() + "\" (" + ex.getMessage() + ").");
					}
				}
				else {
					blob.getMetadata().put("pyExternalIdentifier", part.getName());
				}
			}
			
			blobs.add(blob);
		}
		
		return blobs;
	}
	
	
	// Request handlers.
	
	private void status(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.info("Entering method " + new Object() {}.getClass().getEnclosingMethod().getName());
		
		response.setContentType("application/json");
		// The 500 preset stays if the JavaFX task fails, and the catch then writes the error body.
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		// The snapshot is built on the JavaFX application thread through Platform.runLater, and
		// get() blocks this request thread until it has run. isInUse is true when some screen
		// other than the main controller itself is visible; user and tenant become JSON null when
		// absent.
		FutureTask<ObjectNode> taskGetAppInfo = new FutureTask<>(() -> {
				ObjectNode jsonResponse = new ObjectMapper().createObjectNode();
				
				ObjectNode appInfo = jsonResponse.putObject("appInfo");
				appInfo.put("name", "Signer");
				appInfo.put("version", App.VERSION);
				appInfo.put("isInUse", App.get().getMainController() != null &&
						App.get().getMainController().getVisibleScreenController() !=
						App.get().getMainController());
				appInfo.put("isInApiMode", App.get().isInApiMode());
				
				User currentUser = ClientContext.getUser();
				ObjectNode user = null;
				
				if (currentUser != null) {
					user = new ObjectMapper().createObjectNode();
					user.put("email", currentUser.getEmail());
					user.put("firstName", currentUser.getFirstName());
					user.put("lastName", currentUser.getLastName());
					user.put("isApiUser", currentUser == ClientContext.getLastApiUser());
				}
				
				ObjectNode accountInfo = jsonResponse.putObject("accountInfo");
				accountInfo.set("user", user);
				
				Tenant currentTenant = ClientContext.getTenant();
				ObjectNode tenant = null;
				
				if (currentTenant != null) {
					tenant = new ObjectMapper().createObjectNode();
					tenant.put("name", currentTenant.getName());
				}
				
				accountInfo.set("tenant", tenant);
				return jsonResponse;
			});
		
		Platform.runLater(taskGetAppInfo);
		
		try {
			ObjectNode jsonResponse = taskGetAppInfo.get();
			
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(jsonResponse);
		}
		catch (Exception ex) {
			logger.error("Exception caught", ex);
			response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
		}
	}
	
	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.info("Entering method " + new Object() {}.getClass().getEnclosingMethod().getName());
		
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		try {
			// The lock is shared with the other API servlets: if another request holds it for more
			// than a second, this one gets 503 without logging in.
			if (!ApiUtils.getLock().tryLock(1, TimeUnit.SECONDS)) {
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			
			try {
				String username = request.getParameter("username");
				// A missing partner ID or a non-numeric orgId throws here and ends as 500 with an
				// error body, since only the authorization code check and a failed login set 400.
				String partnerId = Objects.requireNonNull(
						request.getParameter("partnerId"), "Partner ID must not be null.");
				Long orgId = (request.getParameter("orgId") != null ?
						Long.valueOf(Long.parseLong(request.getParameter("orgId"))) : null);
				String authorizationCode = getAuthorizationCode(request, response);
				
				try {
					ClientContext.loginWithCompositePassword(
							username,
							partnerId + ":" + authorizationCode,
							orgId,
							true);
					
					// Stored only after a successful login, so a failed attempt keeps the previous
					// values for doPreflight.
					lastPartnerId = partnerId;
					lastOrgId = orgId;	// Null is possible and OK!	
				}
				catch (ClientContextException ex) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					throw ex;
				}
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().println("{}");
			}
			finally {
				ApiUtils.getLock().unlock();
			}
		}
		catch (Exception ex) {
			logger.error("Exception caught", ex);
			response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
		}
	}
	
	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.info("Entering method " + new Object() {}.getClass().getEnclosingMethod().getName());
		
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		
		try {
			if (!ApiUtils.getLock().tryLock(1, TimeUnit.SECONDS)) {
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			
			try {
				ClientContext.logout();
				// Cleared together with the session, so later preflights use no stored partner or
				// organization until the next login stores new values.
				lastPartnerId = null;
				lastOrgId = null;
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().println("{}");
			}
			finally {
				ApiUtils.getLock().unlock();
			}
		}
		catch (Exception ex) {
			logger.error("Exception caught", ex);
			response.getWriter().println(new ObjectMapper().writeValueAsString(new ApiException(ex)));
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// Exact URI comparison, so GET /login and GET /logout get 404, as does any other path that
		// reaches the default "/" mapping.
		if (request.getRequestURI().equals("/"))
			status(request, response);
		else
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}
		
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// Login and logout accept only POST; POST / gets 404.
		if (request.getRequestURI().equals("/login"))
			login(request, response);
		else if (request.getRequestURI().equals("/logout"))
			logout(request, response);
		else
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}
}
