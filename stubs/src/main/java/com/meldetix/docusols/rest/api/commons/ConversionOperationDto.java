// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import com.meldetix.docusols.rest.api.commons.enumerations.Title;

import java.util.List;
import java.util.UUID;

/**
 * The record of a conversion between paper and electronic form, E2P and P2E alike.
 */
public abstract class ConversionOperationDto extends OperationDto {
	public final InputDto input;
	public final OutputDto output;

	protected ConversionOperationDto(UUID id, Title title, InputDto input, OutputDto output) {
		super(id, title);
		this.input = input;
		this.output = output;
	}

	public static class InputDto {
		public final List<BlobDto> blobs;
		public final SignatureParametersDto signatureParameters;
		public final CryptoMaterialDto cryptoMaterial;
		public final AttestationClauseDto attestationClause;

		public InputDto(List<BlobDto> blobs, SignatureParametersDto signatureParameters, CryptoMaterialDto cryptoMaterial, AttestationClauseDto attestationClause) {
			this.blobs = blobs;
			this.signatureParameters = signatureParameters;
			this.cryptoMaterial = cryptoMaterial;
			this.attestationClause = attestationClause;
		}
	}

	public static class OutputDto {
		public final BlobDto output;
		public final BlobDto record;

		public OutputDto(BlobDto output, BlobDto record) {
			this.output = output;
			this.record = record;
		}
	}
}
