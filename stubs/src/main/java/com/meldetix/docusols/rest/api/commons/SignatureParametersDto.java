// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

public class SignatureParametersDto {
	public final String containerType;
	public final boolean useTimestamp;
	public final TsaDto tsa;

	public SignatureParametersDto(String containerType, boolean useTimestamp, TsaDto tsa) {
		this.containerType = containerType;
		this.useTimestamp = useTimestamp;
		this.tsa = tsa;
	}

	public static class TsaDto {
		public final String name;
		public final String url;
		public final String policyOid;
		public final Boolean qualified;
		public final Boolean custom;
		public final Boolean billable;

		public TsaDto(String name, String url, String policyOid, Boolean qualified, Boolean custom, Boolean billable) {
			this.name = name;
			this.url = url;
			this.policyOid = policyOid;
			this.qualified = qualified;
			this.custom = custom;
			this.billable = billable;
		}
	}
}
