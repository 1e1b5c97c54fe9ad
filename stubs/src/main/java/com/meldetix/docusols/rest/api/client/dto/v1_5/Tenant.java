// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.dto.v1_5;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A tenant of the user; blockedReason is null unless the tenant is blocked.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tenant {
	private Long id;
	private String name;
	private String ico;
	private String logoURL;
	private String privatePagesURL;
	private String blockedReason;
	private String[] functions;
	private TsaProfile tsaProfile;
	private ValidationServiceProfile validationServiceProfile;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIco() {
		return ico;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public String getPrivatePagesURL() {
		return privatePagesURL;
	}

	public String getBlockedReason() {
		return blockedReason;
	}

	public String[] getFunctions() {
		return functions;
	}

	public TsaProfile getTsaProfile() {
		return tsaProfile;
	}

	public ValidationServiceProfile getValidationServiceProfile() {
		return validationServiceProfile;
	}
}
