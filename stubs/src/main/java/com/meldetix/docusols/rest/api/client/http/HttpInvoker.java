// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Sends one JSON request per call to the portal, with Basic authentication and the fixed headers
 * of the resource that owns it. Instances are immutable, so resources can be shared by threads.
 */
public class HttpInvoker {
	private static final Logger logger = Logger.getLogger(HttpInvoker.class.getName());

	private static final HttpClient httpClient = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	private final String baseUrl;
	private final String authorization;
	private final Map<String, String> headers = new LinkedHashMap<>();

	/**
	 * A port of -1 (or below 1) means the default port of the scheme. Without both login and
	 * password no Authorization header is sent, and headers with a null value are left out.
	 */
	public HttpInvoker(String host, int port, String scheme, String login, String password, Map<String, String> headers) {
		this.baseUrl = scheme + "://" + host + (port > 0 ? ":" + port : "");
		this.authorization = login != null && password != null
				? "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8))
				: null;
		headers.forEach((key, value) -> {
			if (value != null) {
				this.headers.put(key, value);
			}
		});
	}

	/**
	 * Returns the response whatever its status; throws only when no response arrives.
	 */
	public HttpResponse invoke(String method, String path, String body) throws IOException, InterruptedException {
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.timeout(Duration.ofSeconds(60))
				.header("Accept", "application/json");
		if (authorization != null) {
			requestBuilder.header("Authorization", authorization);
		}
		headers.forEach(requestBuilder::header);
		if (body != null) {
			requestBuilder.header("Content-Type", "application/json; charset=UTF-8");
			requestBuilder.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		} else {
			requestBuilder.method(method, HttpRequest.BodyPublishers.noBody());
		}

		java.net.http.HttpResponse<String> response = httpClient.send(requestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		logger.fine(method + " " + baseUrl + path + " -> " + response.statusCode());
		return new HttpResponse(response.statusCode(), response.body());
	}

	/**
	 * Returns the response body, or throws when the status is not 2xx.
	 */
	public String invokeExpectingSuccess(String method, String path, String body) throws IOException, InterruptedException {
		HttpResponse response = invoke(method, path, body);
		if (response.getStatusCode() / 100 != 2) {
			throw new IOException("Server responded with code " + response.getStatusCode() + " to " + method + " " + path + ": " + response.getContent());
		}
		return response.getContent();
	}

	public static class HttpResponse {
		private final int statusCode;
		private final String content;

		HttpResponse(int statusCode, String content) {
			this.statusCode = statusCode;
			this.content = content;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getContent() {
			return content;
		}
	}
}
