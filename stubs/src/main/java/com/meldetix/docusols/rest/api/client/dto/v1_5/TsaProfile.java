// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.dto.v1_5;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TsaProfile {
	private String name;
	private String url;
	private String policyOid;
	private String username;
	private String password;
	private Boolean qualified;
	private Boolean custom;
	private Boolean billable;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getPolicyOid() {
		return policyOid;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Boolean getQualified() {
		return qualified;
	}

	public Boolean getCustom() {
		return custom;
	}

	public Boolean getBillable() {
		return billable;
	}
}
