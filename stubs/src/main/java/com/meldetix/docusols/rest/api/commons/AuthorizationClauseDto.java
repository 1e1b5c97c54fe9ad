// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

public class AuthorizationClauseDto {
	public final String xml;

	public AuthorizationClauseDto(String xml) {
		this.xml = xml;
	}
}
