// Stand-in for the maker's portal client library (REST API client), written from the callers.
package com.meldetix.docusols.rest.api.commons.enumerations;

/**
 * One constant per recorded operation, named like the operation class.
 */
public enum Title {
	SignOperation, ExtendSignatureOperation, ValidateSignatureOperation, ValidateCertificateOperation, E2P_Operation, P2E_Operation, AuthorizationClauseOperation
}
