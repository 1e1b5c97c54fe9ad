package com.meldetix.podpisuj.desktopapp.ades;

import eu.europa.esig.dss.pades.validation.ByteRange;

/**
 * This interface describes a file revision of one signature and can be
 * implemented by any signature revision achieved over a specific standard of signing, 
 * e.g. CAdES, PAdES.
 */
public interface SignatureRevision {

	/**
	 * Returns the PDF specific byte range of the revision.
	 * 
	 * @return Byte range covered by the signature.
	 */
	ByteRange getByteRange();
	
	/**
	 * Returns specific representation of a revision based on standard for signing.
	 * 
	 * @return Representation of a specific revision object.
	 */
	Object getSignatureRevisionRepresentation();
	
	
	/**
	 * Returns an indication whether there are further changes in a document after this 
	 * revision.
	 * 
	 * @return Returns true if there are further changes in the document after this signature.
	 */
	Boolean hasFurtherChanges();
}
