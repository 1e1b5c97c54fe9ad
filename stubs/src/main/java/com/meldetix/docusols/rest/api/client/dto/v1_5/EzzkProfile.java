// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.dto.v1_5;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The EZZK login of a tenant, sent to the portal; notificationEmail stays null unless set.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EzzkProfile {
	private String username;
	private String password;
	private String orgName;
	private String orgIdentifier;
	private Integer orgIdentifierType;
	private String orgEdeskAddress;
	private String notificationEmail;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setOrgIdentifier(String orgIdentifier) {
		this.orgIdentifier = orgIdentifier;
	}

	public void setOrgIdentifierType(Integer orgIdentifierType) {
		this.orgIdentifierType = orgIdentifierType;
	}

	public void setOrgEdeskAddress(String orgEdeskAddress) {
		this.orgEdeskAddress = orgEdeskAddress;
	}

	public void setNotificationEmail(String notificationEmail) {
		this.notificationEmail = notificationEmail;
	}
}
