// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons.enumerations;

/**
 * Same constant names as the DSS Indication, so values map by name.
 */
public enum Indication {
	TOTAL_PASSED, TOTAL_FAILED, INDETERMINATE, PASSED, FAILED, NO_SIGNATURE_FOUND
}
