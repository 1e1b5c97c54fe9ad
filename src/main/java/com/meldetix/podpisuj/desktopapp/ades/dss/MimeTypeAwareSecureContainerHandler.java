package com.meldetix.podpisuj.desktopapp.ades.dss;

import com.meldetix.podpisuj.desktopapp.io.BlobType;

import eu.europa.esig.dss.asic.common.SecureContainerHandler;
import eu.europa.esig.dss.model.DSSDocument;

import java.util.List;

/**
 * A {@link SecureContainerHandler} that detects the mime type of each extracted
 * document and assigns it to the document.
 * 
 * @see SecureContainerHandler for supported interface details
 */
public class MimeTypeAwareSecureContainerHandler extends SecureContainerHandler {

	/**
	 * Post-processes the extraction done by the base handler.
	 */
	@Override
	public List<DSSDocument> extractContainerContent(DSSDocument zipPackage) {
		// The base class performs the actual unzipping and returns the extracted documents.
		List<DSSDocument> documents = super.extractContainerContent(zipPackage);
		
		// Every extracted document gets its mime type overwritten by content detection. An empty
		// list is returned unchanged.
		for (DSSDocument document : documents) {
			document.setMimeType(BlobType.detect(document));
		}
		
		return documents;
	}
}
