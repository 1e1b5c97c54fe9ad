// Stand-in for the maker's portal server (the sign-in service behind the program's REST client:
// user and tenants, remember-me tokens, one-time passwords, operation records, EZZK evidence
// numbers, server time and the installer listing), written from the program's callers. Users,
// tenants, API partners, EZZK accounts and installer names come from a JSON data file
// (stubs/portal/portal.json); tokens, records and EZZK profiles are kept in memory.
package stubs.portal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Year;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Every /api/v1 call needs Basic authentication with the e-mail and one of: the user's password,
 * a remember-me token issued to the user, or a composite password partnerId:timestamp:code where
 * code is the hex HMAC-SHA256 of "email:timestamp" keyed with the partner's secret. Failures
 * answer 403, a client-version below minimumClientVersion answers 470.
 */
public class PortalStandIn {
	record Partner(String id, String secret) {
	}

	record EzzkAccount(String username, String password) {
	}

	record TenantEntry(long id, String name, String ico, String blockedReason, List<String> functions, JsonNode tsaProfile,
			JsonNode validationServiceProfile, boolean rejectOperations) {
	}

	record UserEntry(long id, String email, String password, String firstName, String lastName, String jobTitle,
			boolean neverLoggedIn, List<Long> tenants) {
	}

	record Data(String minimumClientVersion, List<Partner> partners, List<EzzkAccount> ezzkAccounts, CopyOnWriteArrayList<String> installers,
			List<TenantEntry> tenants, List<UserEntry> users) {
	}

	private record Login(UserEntry user, boolean composite) {
	}

	private record Reply(int status, String contentType, byte[] body) {
	}

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]{1,5})\\.([0-9]{1,5})\\.([0-9]{1,5})");

	private static final Pattern TENANT_PATH_PATTERN = Pattern.compile("/api/v1/tenants/([0-9]{1,18})/(operations|ezzk-profile|ezzk/request-evidence-number)");

	private static final Pattern IMAGE_PATH_PATTERN = Pattern.compile("/images/(users|tenants)/([0-9]{1,18})\\.png");

	private static final Pattern TOKEN_QUERY_PATTERN = Pattern.compile("(?:^|&)ds_auth_token=([^&]*)");

	private static final String JSON = "application/json; charset=UTF-8";

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final Data data;

	private final String baseUrl;

	private final byte[] blankPng;

	private final SecureRandom random = new SecureRandom();

	private final Map<String, String> rememberMeTokens = new ConcurrentHashMap<>();			// token -> e-mail

	private final Map<String, String> onetimePasswords = new ConcurrentHashMap<>();			// one-time password -> e-mail

	private final Map<Long, List<JsonNode>> operations = new ConcurrentHashMap<>();

	private final Map<Long, JsonNode> ezzkProfiles = new ConcurrentHashMap<>();

	private final AtomicInteger evidenceNumberCounter = new AtomicInteger();

	private volatile String minimumClientVersion;

	private volatile boolean homePageAvailable = true;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/portal/portal.json");
		PortalStandIn portal = start(port, dataFile);
		System.out.println("portal stand-in listening on http://127.0.0.1:" + portal.getPort());
	}

	public static PortalStandIn start(int port, Path dataFile) throws IOException {
		return new PortalStandIn(port, dataFile);
	}

	private PortalStandIn(int port, Path dataFile) throws IOException {
		this.data = objectMapper.readValue(dataFile.toFile(), Data.class);
		this.minimumClientVersion = data.minimumClientVersion();
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		this.blankPng = png.toByteArray();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		this.server.createContext("/", this::handle);
		this.server.setExecutor(executor);
		this.server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The installer listing, changeable while the server runs (e.g. to offer a newer version).
	 */
	public List<String> getInstallers() {
		return data.installers();
	}

	public void setMinimumClientVersion(String minimumClientVersion) {
		this.minimumClientVersion = minimumClientVersion;
	}

	/**
	 * false: the home page answers 503, so the program gets no server time from it.
	 */
	public void setHomePageAvailable(boolean homePageAvailable) {
		this.homePageAvailable = homePageAvailable;
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Reply reply;
			try {
				reply = reply(exchange);
			} catch (Exception ex) {
				ex.printStackTrace();
				reply = text(500, ex.toString());
			}
			exchange.getResponseHeaders().set("Content-Type", reply.contentType());
			// the JDK server adds the Date header to every response
			if (exchange.getRequestMethod().equals("HEAD") || reply.body().length == 0) {
				exchange.sendResponseHeaders(reply.status(), -1);
			} else {
				exchange.sendResponseHeaders(reply.status(), reply.body().length);
				try (OutputStream outputStream = exchange.getResponseBody()) {
					outputStream.write(reply.body());
				}
			}
		}
	}

	private Reply reply(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod().equals("HEAD") ? "GET" : exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/api/v1/")) {
			return api(exchange, method, path);
		}
		if (!method.equals("GET")) {
			return text(405, "Method not allowed.");
		}
		if (path.equals("/")) {
			return homePageAvailable ? text(200, "Portal stand-in.") : text(503, "Portal stand-in is in maintenance.");
		}
		Matcher imageMatcher = IMAGE_PATH_PATTERN.matcher(path);
		if (imageMatcher.matches()) {
			long id = Long.parseLong(imageMatcher.group(2));
			boolean exists = imageMatcher.group(1).equals("users")
					? data.users().stream().anyMatch(u -> u.id() == id)
					: tenant(id) != null;
			// Every existing user and tenant gets the same blank, transparent 48x48 PNG made at
			// start, not a stored avatar or logo.
			return exists ? new Reply(200, "image/png", blankPng) : text(404, "No such image.");
		}
		if (path.equals("/staticweb/install/")) {
			StringBuilder listing = new StringBuilder("<!DOCTYPE html>\n<html><body><ul>\n");
			for (String installer : data.installers()) {
				listing.append("<li><a href=\"").append(installer).append("\">").append(installer).append("</a></li>\n");
			}
			return html(listing.append("</ul></body></html>\n").toString());
		}
		if (path.startsWith("/staticweb/install/")) {
			String installer = path.substring("/staticweb/install/".length());
			if (!data.installers().contains(installer)) {
				return text(404, "No such installer.");
			}
			byte[] bytes = new byte[64 * 1024];
			// An installer download is no real installer: it is 64 KiB of pseudo-random bytes
			// seeded with the name's hashCode, so the same name gives the same bytes on every run.
			new Random(installer.hashCode()).nextBytes(bytes);
			return new Reply(200, "application/octet-stream", bytes);
		}
		if (path.equals("/home") || path.startsWith("/group/")) {
			// browser pages: a one-time password in ds_auth_token signs the visitor in once
			String query = exchange.getRequestURI().getRawQuery();
			Matcher tokenMatcher = TOKEN_QUERY_PATTERN.matcher(query != null ? query : "");
			String email = tokenMatcher.find() ? onetimePasswords.remove(tokenMatcher.group(1)) : null;
			// The page is not a real portal page: it only echoes the path and who the one-time
			// password signed in. The password is removed on first use, so a second visit with it
			// shows Not signed in.
			return html("<!DOCTYPE html>\n<html><body><p>" + path + "</p><p>" + (email != null ? "Signed in as " + email : "Not signed in") + ".</p></body></html>\n");
		}
		return text(404, "Not found.");
	}

	private Reply api(HttpExchange exchange, String method, String path) throws Exception {
		if (isOutdated(exchange.getRequestHeaders().getFirst("client-version"))) {
			return text(470, "Client version is below " + minimumClientVersion + ".");
		}
		Login login = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
		if (login == null) {
			return text(403, "Incorrect username or password.");
		}
		UserEntry user = login.user();

		if (method.equals("GET") && path.equals("/api/v1/me")) {
			if (user.neverLoggedIn() && !login.composite()) {
				return text(409, "User has never been logged in.");
			}
			return json(200, userJson(user));
		}
		if (method.equals("GET") && path.equals("/api/v1/me/request-remember-me-token")) {
			String token = newToken();
			rememberMeTokens.put(token, user.email());
			return json(200, objectMapper.createObjectNode().put("value", token));
		}
		if (method.equals("GET") && path.equals("/api/v1/me/request-onetime-password")) {
			String onetimePassword = newToken();
			onetimePasswords.put(onetimePassword, user.email());
			return json(200, objectMapper.createObjectNode().put("value", onetimePassword));
		}

		Matcher matcher = TENANT_PATH_PATTERN.matcher(path);
		if (!matcher.matches()) {
			return text(404, "Not found.");
		}
		long tenantId = Long.parseLong(matcher.group(1));
		TenantEntry tenant = tenant(tenantId);
		if (tenant == null) {
			return text(404, "No tenant " + tenantId + ".");
		}
		if (!user.tenants().contains(tenantId)) {
			return text(403, "User is not a member of tenant " + tenantId + ".");
		}
		switch (method + " " + matcher.group(2)) {
			case "POST operations": {
				if (tenant.rejectOperations()) {
					// This 500 comes only from the tenant's rejectOperations flag in the data
					// file, not from any fault in handling the record.
					return text(500, "Tenant " + tenantId + " rejects operation records (rejectOperations).");
				}
				JsonNode record = readJson(exchange);
				if (record == null || !record.hasNonNull("id") || !record.hasNonNull("title")) {
					return text(400, "Operation record must be a JSON object with id and title.");
				}
				operations.computeIfAbsent(tenantId, id -> Collections.synchronizedList(new ArrayList<>())).add(record);
				return text(201, "");
			}
			case "GET operations": {
				List<JsonNode> records = operations.getOrDefault(tenantId, List.of());
				synchronized (records) {
					return json(200, objectMapper.createArrayNode().addAll(records));
				}
			}
			case "POST ezzk-profile": {
				JsonNode profile = readJson(exchange);
				if (profile == null) {
					return text(400, "EZZK profile must be a JSON object.");
				}
				// Credentials are checked only against the ezzkAccounts in the data file, never
				// against the EZZK registry, and the accepted profile is kept per tenant in memory
				// only.
				boolean valid = data.ezzkAccounts().stream().anyMatch(a -> a.username().equals(profile.path("username").asText(null))
						&& a.password().equals(profile.path("password").asText(null)));
				if (!valid) {
					return json(200, ezzkResult(null, "CORE-003 ACCOUNT_OR_CREDENTIALS_INVALID"));
				}
				ezzkProfiles.put(tenantId, profile);
				return json(200, ezzkResult(nextEvidenceNumber(), null));
			}
			case "GET ezzk/request-evidence-number": {
				if (!ezzkProfiles.containsKey(tenantId)) {
					return json(200, ezzkResult(null, "Nemáte nastavené prihlásenie do EZZK."));
				}
				return json(200, ezzkResult(nextEvidenceNumber(), null));
			}
			default:
				return text(405, "Method not allowed.");
		}
	}

	/**
	 * A missing or unparsable client-version (e.g. "?") is never outdated.
	 */
	private boolean isOutdated(String clientVersion) {
		String minimumClientVersion = this.minimumClientVersion;
		if (minimumClientVersion == null || clientVersion == null) {
			return false;
		}
		Matcher client = VERSION_PATTERN.matcher(clientVersion);
		Matcher minimum = VERSION_PATTERN.matcher(minimumClientVersion);
		if (!client.find() || !minimum.find()) {
			return false;
		}
		for (int group = 1; group <= 3; group++) {
			int difference = Integer.compare(Integer.parseInt(client.group(group)), Integer.parseInt(minimum.group(group)));
			if (difference != 0) {
				return difference < 0;
			}
		}
		return false;
	}

	private Login authenticate(String authorization) throws Exception {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String email = credentials.substring(0, colon);
		String password = credentials.substring(colon + 1);
		UserEntry user = data.users().stream().filter(u -> u.email().equalsIgnoreCase(email)).findFirst().orElse(null);
		if (user == null) {
			return null;
		}
		if (password.equals(user.password()) || user.email().equals(rememberMeTokens.get(password))) {
			return new Login(user, false);
		}
		// composite password partnerId:timestamp:code
		String[] parts = password.split(":", -1);
		if (parts.length != 3 || !parts[1].matches("[0-9]{1,19}")) {
			return null;
		}
		Partner partner = data.partners().stream().filter(p -> p.id().equals(parts[0])).findFirst().orElse(null);
		if (partner == null) {
			return null;
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(partner.secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String code = HexFormat.of().formatHex(mac.doFinal((user.email() + ":" + parts[1]).getBytes(StandardCharsets.UTF_8)));
		return code.equalsIgnoreCase(parts[2]) ? new Login(user, true) : null;
	}

	private ObjectNode userJson(UserEntry user) {
		ObjectNode node = objectMapper.createObjectNode()
				.put("email", user.email())
				.put("firstName", user.firstName())
				.put("lastName", user.lastName())
				.put("jobTitle", user.jobTitle())
				.put("avatarURL", baseUrl + "/images/users/" + user.id() + ".png");
		ArrayNode tenants = node.putArray("tenants");
		for (long tenantId : user.tenants()) {
			TenantEntry tenant = tenant(tenantId);
			ObjectNode tenantNode = tenants.addObject()
					.put("id", tenant.id())
					.put("name", tenant.name())
					.put("ico", tenant.ico())
					.put("logoURL", baseUrl + "/images/tenants/" + tenant.id() + ".png")
					.put("privatePagesURL", baseUrl + "/group/tenant-" + tenant.id())
					.put("blockedReason", tenant.blockedReason());
			tenantNode.set("functions", objectMapper.valueToTree(tenant.functions()));
			tenantNode.set("tsaProfile", tenant.tsaProfile());
			tenantNode.set("validationServiceProfile", tenant.validationServiceProfile());
		}
		return node;
	}

	private TenantEntry tenant(long id) {
		return data.tenants().stream().filter(t -> t.id() == id).findFirst().orElse(null);
	}

	private String newToken() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Letters, digits and hyphens only: the number becomes part of a file name and of a URI.
	 */
	private String nextEvidenceNumber() {
		// One in-memory counter serves all tenants and starts again at 1 on every start, so the
		// same number recurs across runs, e.g. KZ-<year>-000001 after each restart. No registry
		// issues these numbers.
		return String.format("KZ-%d-%06d", Year.now().getValue(), evidenceNumberCounter.incrementAndGet());
	}

	private static ObjectNode ezzkResult(String evidenceNumber, String errorMessage) {
		return objectMapper.createObjectNode().put("evidenceNumber", evidenceNumber).put("errorMessage", errorMessage);
	}

	/**
	 * Returns null unless the request body is a JSON object.
	 */
	private static JsonNode readJson(HttpExchange exchange) throws IOException {
		try {
			JsonNode node = objectMapper.readTree(exchange.getRequestBody().readAllBytes());
			return node != null && node.isObject() ? node : null;
		} catch (JsonProcessingException ex) {
			return null;
		}
	}

	private static Reply json(int status, JsonNode node) throws JsonProcessingException {
		return new Reply(status, JSON, objectMapper.writeValueAsBytes(node));
	}

	private static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(String html) {
		return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
