/*
 * Holds the two optional fields that partsToBlobs reads through Jackson from a JSON part name;
 * either one may be absent and then stays null.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

public class PartMetadata {
	
	private String pyExternalIdentifier;
	private String pyExternalGroupName;

	public String getPyExternalIdentifier() {
		return pyExternalIdentifier;
	}
	
	public void setPyExternalIdentifier(String pyExternalIdentifier) {
		this.pyExternalIdentifier = pyExternalIdentifier;
	}
	
	public String getPyExternalGroupName() {
		return pyExternalGroupName;
	}
	
	public void setPyExternalGroupName(String pyExternalGroupName) {
		this.pyExternalGroupName = pyExternalGroupName;
	}
}
