// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import com.meldetix.docusols.rest.api.commons.enumerations.Title;

import java.util.UUID;

public class E2P_OperationDto extends ConversionOperationDto {
	public E2P_OperationDto(UUID id, Title title, InputDto input, OutputDto output) {
		super(id, title, input, output);
	}
}
