// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.dto.v1_5;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * authCertKeystore is a Base64 keystore.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationServiceProfile {
	private String environment;
	private String policyId;
	private String authCertKeystore;
	private String authCertKeystorePassword;
	private String username;
	private String password;

	public String getEnvironment() {
		return environment;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getAuthCertKeystore() {
		return authCertKeystore;
	}

	public String getAuthCertKeystorePassword() {
		return authCertKeystorePassword;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
