// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons;

public class BlobDto {
	public final String name;
	public final String mimeType;
	public final long length;
	public final BlobMetadataDto metadata;
	public final byte[] data;

	public BlobDto(String name, String mimeType, long length, BlobMetadataDto metadata, byte[] data) {
		this.name = name;
		this.mimeType = mimeType;
		this.length = length;
		this.metadata = metadata;
		this.data = data;
	}
}
