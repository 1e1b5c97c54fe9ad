// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A copy of the blob metadata; serialised as a plain JSON object.
 */
public class BlobMetadataDto extends LinkedHashMap<String, Object> {
	public BlobMetadataDto(Map<String, Object> metadata) {
		super(metadata);
	}
}
