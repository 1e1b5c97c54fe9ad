// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

import com.meldetix.docusols.rest.api.commons.enumerations.Indication;
import com.meldetix.docusols.rest.api.commons.enumerations.SignatureLevel;
import com.meldetix.docusols.rest.api.commons.enumerations.SignatureQualification;
import com.meldetix.docusols.rest.api.commons.enumerations.Subindication;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;

import java.util.List;
import java.util.UUID;

public class ValidateSignatureOperationDto extends OperationDto {
	public final InputDto input;
	public final OutputDto output;

	public ValidateSignatureOperationDto(UUID id, Title title, InputDto input, OutputDto output) {
		super(id, title);
		this.input = input;
		this.output = output;
	}

	public static class InputDto {
		public final Long validationTime;
		public final ServiceDto service;
		public final List<BlobDto> blobs;

		public InputDto(Long validationTime, ServiceDto service, List<BlobDto> blobs) {
			this.validationTime = validationTime;
			this.service = service;
			this.blobs = blobs;
		}

		public static class ServiceDto {
			public final String name;
			public final String environment;
			public final String policyId;
			public final String version;
			public final boolean qualified;

			public ServiceDto(String name, String environment, String policyId, String version, boolean qualified) {
				this.name = name;
				this.environment = environment;
				this.policyId = policyId;
				this.version = version;
				this.qualified = qualified;
			}
		}
	}

	public static class OutputDto {
		public final SummaryDto summary;
		public final List<BlobDto> reports;

		public OutputDto(SummaryDto summary, List<BlobDto> reports) {
			this.summary = summary;
			this.reports = reports;
		}

		public static class SummaryDto {
			public final int signaturesCount;
			public final int passedSignatures;
			public final int indeterminateSignatures;
			public final int failedSignatures;
			public final List<SignatureDto> signatures;
			public final long validationTime;

			public SummaryDto(int signaturesCount, int passedSignatures, int indeterminateSignatures, int failedSignatures, List<SignatureDto> signatures, long validationTime) {
				this.signaturesCount = signaturesCount;
				this.passedSignatures = passedSignatures;
				this.indeterminateSignatures = indeterminateSignatures;
				this.failedSignatures = failedSignatures;
				this.signatures = signatures;
				this.validationTime = validationTime;
			}

			public static class SignatureDto {
				public final String id;
				public final Indication indication;
				public final Subindication subindication;
				public final SignatureQualification signatureQualification;
				public final SignatureLevel signatureLevel;
				public final Long signingTime;
				public final Long bestSignatureTime;
				public final String signingCertificateId;
				public final CertificateDto signingCertificate;

				public SignatureDto(String id, Indication indication, Subindication subindication, SignatureQualification signatureQualification, SignatureLevel signatureLevel,
						Long signingTime, Long bestSignatureTime, String signingCertificateId, CertificateDto signingCertificate) {
					this.id = id;
					this.indication = indication;
					this.subindication = subindication;
					this.signatureQualification = signatureQualification;
					this.signatureLevel = signatureLevel;
					this.signingTime = signingTime;
					this.bestSignatureTime = bestSignatureTime;
					this.signingCertificateId = signingCertificateId;
					this.signingCertificate = signingCertificate;
				}
			}
		}
	}
}
