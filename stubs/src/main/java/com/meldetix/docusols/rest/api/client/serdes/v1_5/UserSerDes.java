// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.client.serdes.v1_5;

import com.meldetix.docusols.rest.api.client.dto.v1_5.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public class UserSerDes {
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Reads the user JSON of the me call. Malformed JSON is thrown unchecked.
	 */
	public static User toDTO(String json) {
		try {
			return objectMapper.readValue(json, User.class);
		} catch (JsonProcessingException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
