// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import com.meldetix.docusols.rest.api.commons.enumerations.Title;

import java.util.UUID;

/**
 * Base of every recorded operation; subclasses add their input and output.
 */
public abstract class OperationDto {
	public final UUID id;
	public final Title title;

	protected OperationDto(UUID id, Title title) {
		this.id = id;
		this.title = title;
	}
}
