// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.resource.v1_5;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Token;
import com.meldetix.docusols.rest.api.client.http.HttpInvoker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls about the signed-in user, on /api/v1/me.
 */
public class UserResource {
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private final HttpInvoker httpInvoker;

	private UserResource(HttpInvoker httpInvoker) {
		this.httpInvoker = httpInvoker;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the response whatever its status, so the caller can tell the failures apart.
	 */
	public HttpInvoker.HttpResponse getMeHttpResponse() throws IOException, InterruptedException {
		return httpInvoker.invoke("GET", "/api/v1/me", null);
	}

	public Token getRequestRememberMeToken() throws IOException, InterruptedException {
		return objectMapper.readValue(httpInvoker.invokeExpectingSuccess("GET", "/api/v1/me/request-remember-me-token", null), Token.class);
	}

	public Token getRequestOnetimePassword() throws IOException, InterruptedException {
		return objectMapper.readValue(httpInvoker.invokeExpectingSuccess("GET", "/api/v1/me/request-onetime-password", null), Token.class);
	}

	public static class Builder {
		private String host;
		private int port;
		private String scheme;
		private String login;
		private String password;
		private final Map<String, String> headers = new LinkedHashMap<>();

		public Builder endpoint(String host, int port, String scheme) {
			this.host = host;
			this.port = port;
			this.scheme = scheme;
			return this;
		}

		public Builder authentication(String login, String password) {
			this.login = login;
			this.password = password;
			return this;
		}

		public Builder header(String key, String value) {
			headers.put(key, value);
			return this;
		}

		public UserResource build() {
			return new UserResource(new HttpInvoker(host, port, scheme, login, password, headers));
		}
	}
}
