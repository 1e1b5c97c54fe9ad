// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.resource.v1_5;

import com.meldetix.docusols.rest.api.client.http.HttpInvoker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The builder both resources hand out: endpoint, credentials and headers for their HttpInvoker.
 */
public class ResourceBuilder<R> {
	private final Function<HttpInvoker, R> resourceFactory;
	private String host;
	private int port;
	private String scheme;
	private String login;
	private String password;
	private final Map<String, String> headers = new LinkedHashMap<>();

	ResourceBuilder(Function<HttpInvoker, R> resourceFactory) {
		this.resourceFactory = resourceFactory;
	}

	public ResourceBuilder<R> endpoint(String host, int port, String scheme) {
		this.host = host;
		this.port = port;
		this.scheme = scheme;
		return this;
	}

	public ResourceBuilder<R> authentication(String login, String password) {
		this.login = login;
		this.password = password;
		return this;
	}

	public ResourceBuilder<R> header(String key, String value) {
		headers.put(key, value);
		return this;
	}

	public R build() {
		return resourceFactory.apply(new HttpInvoker(host, port, scheme, login, password, headers));
	}
}
