// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import com.meldetix.docusols.rest.api.commons.enumerations.Title;

import java.util.List;
import java.util.UUID;

public class ExtendSignatureOperationDto extends OperationDto {
	public final InputDto input;
	public final OutputDto output;

	public ExtendSignatureOperationDto(UUID id, Title title, InputDto input, OutputDto output) {
		super(id, title);
		this.input = input;
		this.output = output;
	}

	public static class InputDto {
		public final List<BlobDto> blobs;
		public final SignatureParametersDto signatureParameters;

		public InputDto(List<BlobDto> blobs, SignatureParametersDto signatureParameters) {
			this.blobs = blobs;
			this.signatureParameters = signatureParameters;
		}
	}

	public static class OutputDto {
		public final BlobDto blob;

		public OutputDto(BlobDto blob) {
			this.blob = blob;
		}
	}
}
