// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.resource.v1_5;

import com.meldetix.docusols.rest.api.client.dto.v1_5.Token;
import com.meldetix.docusols.rest.api.client.http.HttpInvoker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Calls about the signed-in user, on /api/v1/me.
 */
public class UserResource {
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private final HttpInvoker httpInvoker;

	private UserResource(HttpInvoker httpInvoker) {
		this.httpInvoker = httpInvoker;
	}

	public static ResourceBuilder<UserResource> builder() {
		return new ResourceBuilder<>(UserResource::new);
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
}
