// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import com.meldetix.docusols.rest.api.commons.enumerations.Indication;
import com.meldetix.docusols.rest.api.commons.enumerations.Subindication;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;

import java.util.UUID;

public class ValidateCertificateOperationDto extends OperationDto {
	public final InputDto input;
	public final OutputDto output;

	public ValidateCertificateOperationDto(UUID id, Title title, InputDto input, OutputDto output) {
		super(id, title);
		this.input = input;
		this.output = output;
	}

	public static class InputDto {
		public final CryptoMaterialDto cryptoMaterial;

		public InputDto(CryptoMaterialDto cryptoMaterial) {
			this.cryptoMaterial = cryptoMaterial;
		}
	}

	public static class OutputDto {
		public final SummaryDto summary;

		public OutputDto(SummaryDto summary) {
			this.summary = summary;
		}

		public static class SummaryDto {
			public final Boolean valid;
			public final Indication indication;
			public final Subindication subindication;
			public final Long revocationDate;
			public final String revocationReason;

			public SummaryDto(Boolean valid, Indication indication, Subindication subindication, Long revocationDate, String revocationReason) {
				this.valid = valid;
				this.indication = indication;
				this.subindication = subindication;
				this.revocationDate = revocationDate;
				this.revocationReason = revocationReason;
			}
		}
	}
}
