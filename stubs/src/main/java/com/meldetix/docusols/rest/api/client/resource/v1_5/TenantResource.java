// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.resource.v1_5;

import com.meldetix.docusols.rest.api.client.dto.v1_5.EzzkProfile;
import com.meldetix.docusols.rest.api.client.dto.v1_5.EzzkResult;
import com.meldetix.docusols.rest.api.client.http.HttpInvoker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Calls about one tenant, on /api/v1/tenants/{id}. Every call throws unless the status is 2xx.
 */
public class TenantResource {
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private final HttpInvoker httpInvoker;

	private TenantResource(HttpInvoker httpInvoker) {
		this.httpInvoker = httpInvoker;
	}

	public static ResourceBuilder<TenantResource> builder() {
		return new ResourceBuilder<>(TenantResource::new);
	}

	/**
	 * Sends an operation record that the caller has already written as JSON.
	 */
	public void postTenantOperation(Long tenantId, String operationJson) throws IOException, InterruptedException {
		httpInvoker.invokeExpectingSuccess("POST", "/api/v1/tenants/" + tenantId + "/operations", operationJson);
	}

	public EzzkResult postTenantEzzkProfile(Long tenantId, EzzkProfile ezzkProfile) throws IOException, InterruptedException {
		return objectMapper.readValue(httpInvoker.invokeExpectingSuccess("POST", "/api/v1/tenants/" + tenantId + "/ezzk-profile", objectMapper.writeValueAsString(ezzkProfile)), EzzkResult.class);
	}

	public EzzkResult getTenantEzzkRequestEvidenceNumber(Long tenantId) throws IOException, InterruptedException {
		return objectMapper.readValue(httpInvoker.invokeExpectingSuccess("GET", "/api/v1/tenants/" + tenantId + "/ezzk/request-evidence-number", null), EzzkResult.class);
	}
}
