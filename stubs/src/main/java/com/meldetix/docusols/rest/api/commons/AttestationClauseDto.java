// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

public class AttestationClauseDto {
	public final String id;
	public final String xml;

	public AttestationClauseDto(String id, String xml) {
		this.id = id;
		this.xml = xml;
	}
}
