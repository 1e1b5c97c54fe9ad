package com.meldetix.podpisuj.desktopapp.ades;

import com.meldetix.podpisuj.desktopapp.io.Blob;

import java.util.Date;

/**
 * This interface describes services responsible for validation of documents.
 */
public interface SignatureValidationService {
	
	/**
	 * Returns whether this service can be successfully bootstrapped.
	 * 
	 * @return Returns true if this service is able to bootstrap. Otherwise, returns false.
	 */
	boolean canBootstrap();
	
	/**
	 * Returns the environment the validation service is based on. 
	 * 
	 * @return Returns the environment the validation service is based on. 
	 */
	String getEnvironment();
	
	/**
	 * Returns validation service's policy id. 
	 * 
	 * @return Returns validation service's policy id.
	 */
	String getPolicyId();

	/**
	 * Returns validation service's version. 
	 * 
	 * @return Returns validation service's version.
	 */
	String getVersion();

	/**
	 * Method returns whether this service performs qualified validation. 
	 * 
	 * @return Returns whether this service performs qualified validation. 
	 */
	public boolean isQualified();
	
	/**
	 * Validates signatures of the given document at the given validation time. 
	 * 
	 * @param document Signature document instance to be validated.
	 * @param validationTime Time of the validation. 
	 * @return Returns the validation result.
	 */
	SignatureValidationResult validate(Blob document, Date validationTime);
}
