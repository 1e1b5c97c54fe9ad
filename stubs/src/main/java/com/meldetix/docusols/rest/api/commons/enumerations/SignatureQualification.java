// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons.enumerations;

/**
 * Same constant names as the DSS SignatureQualification, so values map by name.
 */
public enum SignatureQualification {
	QESIG, QESEAL, UNKNOWN_QC_QSCD, ADESIG_QC, ADESEAL_QC, UNKNOWN_QC, ADESIG, ADESEAL, UNKNOWN, INDETERMINATE_QESIG, INDETERMINATE_QESEAL, INDETERMINATE_UNKNOWN_QC_QSCD, INDETERMINATE_ADESIG_QC, INDETERMINATE_ADESEAL_QC, INDETERMINATE_UNKNOWN_QC, INDETERMINATE_ADESIG, INDETERMINATE_ADESEAL, INDETERMINATE_UNKNOWN, NOT_ADES_QC_QSCD, NOT_ADES_QC, NOT_ADES, NA
}
