package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.docusols.rest.api.commons.AuthorizationClauseDto;
import com.meldetix.docusols.rest.api.commons.AuthorizationClauseOperationDto;
import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.AuthorizationClause;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.AuthorizationClauseResultInfoCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.AuthorizationInfoCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.CodeListType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.CodelistCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.EDocMetadataCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.IDType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.NotAutomatedProcInfoCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.SealCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.SignatureCType;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;

import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SignatureScopeType;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformation of electronically signed data/document into an official
 * clause of authorization as per the regulations of the Slovak Republic.
 *
 * <p>Creates the clause for the given {@link SignatureValidationResult}, whose
 * signatures are assessed for producing the final authorization clause
 * document. The processing section of the clause is filled in with the
 * current user and tenant.</p>
 *
 * <p>The following signatures (as available in the signature validation
 * result) are eligible for authorization:</p>
 * <ul>
 *     <li>Baseline</li>
 *     <li>Indication (signature state) is "valid"</li>
 *     <li>Qualification is a qualified signature or qualified seal</li>
 * </ul>
 *
 * <p>Additionally, if the signed data are directly in the PDF (PAdES) format,
 * the signature must cover the whole document. If the signed data are in the ASiC (CAdES or XAdES) format,
 * every contained blob must be fully covered by the signature. The signed data must
 * be in one of the following formats: TXT, PDF, PNG, XML.</p>
 */
public class AuthorizationClauseOperation extends BlobToBlobOperation {

    /**
     * The anonymous subclass resolves the enclosing class at runtime, so the logger is named after
     * this class without spelling it out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * The directory to write output into.
     */
    private final File outputDir;

    /**
     * The XML namespace for all elements defined by the form schema.
     */
    public final static String FORM_NAMESPACE = "http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4";

    /**
     * Allowed XML transformations defined as a map of algorithm identifiers to names.
     * Note: Only the C14N algorithm without comments is explicitly allowed.
     */
    private static final Map<String, String> safeXmlTransforms = new HashMap<>();

    static {
        safeXmlTransforms.put("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "Canonical XML 1.0 (omits comments)");
    }

    /**
     * The definition of the authorization clause, starting with
     * a blank document, continuing with authorization details, and ending
     * in the resulting processing information.
     */
    private AuthorizationClause authorizationClause;

    /**
     * The signature validation result.
     */
    private final SignatureValidationResult result;

    /**
     * The signature IDs eligible for authorization.
     */
    private final List<String> authIds;

    /**
     * Return the generated authorization clause.
     *
     * @return authorization clause
     */
    private AuthorizationClause getAuthorizationClause() {
        return authorizationClause;
    }

    /**
     * Return the name of the document for which the authorization clause was created.
     *
     * @return document name
     */
    public String getDocumentName() {
        return getAuthorizationClause().getEDocMetadata().getSubject();
    }

    /**
     * Update the name of the document for which the authorization clause was created.
     *
     * @param documentName document name
     */
    public void setDocumentName(String documentName) {
        Objects.requireNonNull(documentName, "Document name must not be null.");
        getAuthorizationClause().getEDocMetadata().setSubject(documentName);
    }

    /**
     * Return the identifier of the document for which the authorization clause was created.
     *
     * @return document identifier
     */
    public String getDocumentIdentifier() {
        return getAuthorizationClause().getEDocMetadata().getIdentifier();
    }

    /**
     * Update the identifier of the document for which the authorization clause was created.
     *
     * @param documentIdentifier document identifier
     */
    public void setDocumentIdentifier(String documentIdentifier) {
        Objects.requireNonNull(documentIdentifier, "Document identifier must not be null.");
        getAuthorizationClause().getEDocMetadata().setIdentifier(documentIdentifier);
    }

    /**
     * Get the authorization clause as an XML string.
     *
     * @return authorization clause as XML
     * @throws JAXBException JAXB error
     */
    public String getAuthorizationClauseXml() throws JAXBException {
        return XmlUtils.marshalObject(authorizationClause, AuthorizationClause.class);
    }

    /**
     * Test whether the format of this blob can be covered by an authorization clause.
     *
     * @param blob blob to verify
     * @return true if the format is supported
     */
    private static boolean isConvertible(Blob blob) {
        // Only these four formats can carry a clause. ASiC containers are checked per contained
        // blob by the caller.
        return (blob.isPdf()
                || (blob.isTxt())
                || (blob.isPng())
                || blob.isXmlDataContainer());
    }

    /**
     * Collect and return available IDs that satisfy the conditions of outputting an authorization clause.
     *
     * @return IDs eligible for authorization
     * @see AuthorizationClauseOperation#getAuthIds()
     */
    private List<String> _getAuthIds() {
        // The list is empty when no signature passes both the qualification filter and the scope
        // check. The constructor cancels the operation in that case.
        List<String> authIds = new ArrayList<>();

        // Select successfully validated qualified signatures (signatures or seals)
        List<String> passedQualifiedSignatureIds = result.getSignatureIds()
                .stream()
                .filter(signatureId -> {
                    // Eligible means baseline, TOTAL_PASSED and qualified as QESIG or QESEAL. Any
                    // other qualification, including non-qualified ones, is excluded.
                    return (
                            result.isSignatureBaseline(signatureId)
                                    && result.getSignatureIndication(signatureId) == Indication.TOTAL_PASSED
                                    && (result.getSignatureQualification(signatureId) == SignatureQualification.QESIG
                                    || result.getSignatureQualification(signatureId) == SignatureQualification.QESEAL)
                    );
                })
                .collect(Collectors.toList());

        // Validate signature scope of each passed qualified signature; the first suitable one is used
        for (String authId : passedQualifiedSignatureIds) {
            // Java binds && tighter than ||, so the transformation check applies only to the XAdES
            // description branch. PAdES "Full PDF" and CAdES "Full document" scopes pass on their
            // name or description alone.
            List<XmlSignatureScope> fullDocumentScopes = result.getSignatureScopes(authId)
                    .stream()
                    .filter(scope -> {
                        // Select only full document signature scopes. They must satisfy conditions for certain signature formats.
                        return (
                                scope.getScope() == SignatureScopeType.FULL
                                        && (
                                        // PAdES condition
                                        scope.getName().equals("Full PDF")
                                                // CAdES condition
                                                || scope.getDescription().equals("Full document")
                                                // XAdES condition
                                                || scope.getDescription().equals("The full XML file with transformations.")
                                                && scope.getTransformations()
                                                // Only allow a certain subset of XML transformations
                                                .stream()
                                                .allMatch(transform -> safeXmlTransforms.containsKey(transform)
                                                        || safeXmlTransforms.containsValue(transform))
                                )
                        );
                    })
                    .collect(Collectors.toList());

            SignatureForm signatureForm = result.getSignatureForm(authId);
            // Every contained blob must match a full scope by exact name. An ASiC container with
            // no contained blobs passes this allMatch, because allMatch on an empty stream is
            // true.
            if ((
                    // CAdES & XAdES
                    (signatureForm == SignatureForm.CAdES
                            || signatureForm == SignatureForm.XAdES)
                            // Signed blob must be an ASiC container
                            && result.getInput().isAsic()
                            && result.getInput().getContainedBlobs()
                            .stream()
                            // Each blob must have a full signature scope with an exact same name
                            .allMatch(blob -> fullDocumentScopes
                                    .stream()
                                    .anyMatch(scope -> scope.getName().equals(blob.getName())))
            )) {
                // CAdES & XAdES are ok
                authIds.add(authId);
                // The break stops at the first suitable signature, so the returned list never
                // holds more than one ID, and the clause never gets more than one authorization
                // entry.
                break;
            } else {
                // PAdES
                if ((signatureForm == SignatureForm.PAdES)
                        // A pdf document with exactly one full signature scope
                        && fullDocumentScopes.size() == 1) {
                    // PAdES is ok
                    authIds.add(authId);
                    break;
                }
            }
        }

        return authIds;
    }

    /**
     * Get the list of signature IDs eligible for authorization.
     * These are IDs that satisfy the conditions of outputting an authorization clause.
     *
     * @return IDs eligible for authorization
     */
    public List<String> getAuthIds() {
        return authIds;
    }

    /**
     * Predefined code list type for recording the identifier (IČO) of the public
     * authority to which the creation of the authorization clause is attributed.
     *
     * @param objectFactory clause object factory
     * @return code list type element
     */
    private CodeListType createICOCodeListType(com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.ObjectFactory objectFactory) {
        // The code list code, item code and Slovak item name are fixed values that mark the tenant
        // identifier below as an IČO.
        CodeListType codeListType = objectFactory
                .createCodeListType();
        CodelistCType codelistCType = objectFactory
                .createCodelistCType();
        codeListType.setCodelist(codelistCType);
        codelistCType.setCodelistCode("CL004001");
        codelistCType.setCodelistItem(objectFactory
                .createCodelistItemCType());
        codelistCType.getCodelistItem().setItemCode("7");
        codelistCType.getCodelistItem().setItemName(objectFactory
                .createItemNameType());
        codelistCType.getCodelistItem().getItemName()
                .setLanguage("sk");
        codelistCType.getCodelistItem().getItemName()
                .setValue("IČO (Identifikačné číslo organizácie)");
        return codeListType;
    }

    /**
     * Get the text defined by authorization methods for the given authorization ID.
     *
     * @param authId authorization ID
     * @return authorization description
     */
    private String getAuthorizationMethod(String authId) {
        // One qualified timestamp among the signature's timestamps is enough to use the "with
        // qualified timestamp" wording.
        boolean hasQualifiedTimestamp = result.getTimestampIds(authId)
                .stream()
                .anyMatch(timestampId -> result.isTimestampQualified(timestampId));
        if (result.isSignatureSeal(authId)) {
            return hasQualifiedTimestamp ?
                    "kvalifikovaná elektronická pečať s pripojenou kvalifikovanou elektronickou časovou pečiatkou" :
                    "kvalifikovaná elektronická pečať";
        } else {
            X509Certificate certificate = result
                    .getUsedCertificate(result.getSigningCertificateId(authId));
            // Mandate certificates get distinct wording only together with a qualified timestamp.
            // Without one, both branches return the same text.
            if (X509Utils.hasMandate(
                    certificate)) {
                return hasQualifiedTimestamp ?
                        "kvalifikovaný elektronický podpis vyhotovený s použitím mandátneho certifikátu s pripojenou kvalifikovanou elektronickou časovou pečiatkou" :
                        "kvalifikovaný elektronický podpis";
            } else {
                return hasQualifiedTimestamp ?
                        "kvalifikovaný elektronický podpis s pripojenou kvalifikovanou elektronickou časovou pečiatkou" :
                        "kvalifikovaný elektronický podpis";
            }
        }
    }

    /**
     * Create the complete content of the authorization clause.
     *
     * @return authorization clause
     * @throws CertificateException                  certificate parsing/reading error
     * @throws DatatypeConfigurationException        date parsing error
     */
    private AuthorizationClause createAuthorizationClause()
            throws CertificateException, DatatypeConfigurationException {
        com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.ObjectFactory objectFactory = new com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.ObjectFactory();
        AuthorizationClause authorizationClause = objectFactory.createAuthorizationClause();
        EDocMetadataCType eDocMetadataCType = objectFactory
                .createEDocMetadataCType();
        // Subject and identifier start as null on purpose. The constructor or the setters must
        // fill both before execute(), which rejects nulls.
        eDocMetadataCType.setSubject(null);
        eDocMetadataCType.setIdentifier(null);
        authorizationClause.setEDocMetadata(eDocMetadataCType);

        for (String authId : getAuthIds()) {
            // getAuthIds() only ever holds TOTAL_PASSED signatures. This check stops the clause
            // from being built if that selection rule changes.
            if (result.getSignatureIndication(authId) != Indication.TOTAL_PASSED) {
                throw new IllegalStateException(
                        "Authorization with indication "
                                + result.getSignatureIndication(authId)
                                + " found!"
                );
            }

            AuthorizationInfoCType authorizationInfoCType = objectFactory.createAuthorizationInfoCType();
            AuthorizationInfoCType.AuthorizingPersonInfo authorizingPersonInfo = objectFactory.createAuthorizationInfoCTypeAuthorizingPersonInfo();
            X509Certificate signingCertificate = result
                    .getUsedCertificate(result.getSigningCertificateId(authId));
            if (result.isSignatureSeal(authId)) {
                com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause.SealCType sealCType
                        = objectFactory.createSealCType();
                sealCType.setAuthorizedBy(AuthorizationUtils.getAuthorizationPerson(
                        signingCertificate
                ));
                sealCType.setIdentifier(AuthorizationUtils.getAuthorizationPersonId(
                        signingCertificate
                ));
                authorizingPersonInfo.setSeal(sealCType);
            } else {
                SignatureCType signatureCType = objectFactory.createSignatureCType();
                signatureCType.setAuthorizedBy(AuthorizationUtils.getAuthorizationPerson(
                        signingCertificate
                ));
                SignatureCType.Mandate mandate = objectFactory.createSignatureCTypeMandate();
                // A non-empty mandate text marks the certificate as a mandate certificate. Only
                // then is represented-person data filled in; otherwise a fixed "none" text is
                // recorded.
                if (!AuthorizationUtils.getAuthorizationMandate(
                        signingCertificate).isEmpty()) {
                    mandate.setAuthorization(
                            AuthorizationUtils.getAuthorizationMandate(
                                    signingCertificate
                            )
                    );
                    SignatureCType.Mandate.RepresentedPersonData representedPersonData
                            = objectFactory.createSignatureCTypeMandateRepresentedPersonData();
                    // The result may be null, and both branches below substitute an empty string
                    // for it.
                    String businessId = X509Utils.getSubjectRdnValue(
                            signingCertificate,
                            BCStyle.ORGANIZATION_IDENTIFIER,
                            "NTR"
                    );
                    // The identifier is left empty when the representative name already contains
                    // it, so the same value is not shown twice.
                    if (!AuthorizationUtils.getAuthorizationRepresentative(
                            signingCertificate).isEmpty()) {
                        representedPersonData.setRepresentedPersonName(
                                AuthorizationUtils.getAuthorizationRepresentative(
                                        signingCertificate
                                )
                        );
                        // ORGANIZATION_IDENTIFIER is used for NTR identifiers instead of ICO in eIDAS, so the value is a KEY:VALUE pair and we must parse the actual value
                        // If the NTR identifier already is contained in the representative name, don't repeat the information
                        representedPersonData.setRepresentedPersonIdentifier(
                                (businessId != null
                                        && !representedPersonData.getRepresentedPersonName().contains(businessId)) ?
                                        businessId : ""
                        );
                    } else {
                        // Without a representative, the subject O attribute is used as the
                        // represented name, defaulting to an empty string.
                        representedPersonData.setRepresentedPersonName(
                                X509Utils.getSubjectRdnValue(
                                        signingCertificate,
                                        BCStyle.O,
                                        ""
                                )
                        );
                        // ORGANIZATION_IDENTIFIER is used for NTR identifiers instead of ICO in eIDAS, so we must parse the actual value from it
                        representedPersonData.setRepresentedPersonIdentifier(
                                (businessId != null) ? businessId : ""
                        );
                    }
                    mandate.setRepresentedPersonData(representedPersonData);
                } else {
                    mandate.setAuthorization("Žiadne (podpisový certifikát nie je mandátnym certifikátom).");
                }

                signatureCType.setMandate(mandate);
                authorizingPersonInfo.setSignature(signatureCType);
            }

            authorizationInfoCType.setAuthorizingPersonInfo(authorizingPersonInfo);
            authorizationInfoCType.setAuthorizationMethod(
                    getAuthorizationMethod(authId)
            );
            // The calendar takes the JVM default time zone, so the XML value carries that zone's
            // offset for the signing time.
            GregorianCalendar authorizationTime = new GregorianCalendar();
            authorizationTime.setTime(result.getSigningTime(authId));
            XMLGregorianCalendar authorizationTimeXml = DatatypeFactory
                    .newInstance()
                    .newXMLGregorianCalendar(authorizationTime);
            authorizationInfoCType.setAuthorizationTime(authorizationTimeXml);
            // Seal time is the production time of the last qualified timestamp
            List<String> qualifiedTimestampIds = result.getTimestampIds(authId)
                    .stream()
                    .filter(timestampId -> result.isTimestampQualified(timestampId))
                    .collect(Collectors.toList());
            // "Last" means last in the order getTimestampIds returns. No sorting by production
            // time happens here. Without a qualified timestamp, no seal time is set.
            if (!qualifiedTimestampIds.isEmpty()) {
                GregorianCalendar timestampCreationTime = new GregorianCalendar();
                timestampCreationTime.setTime(result.getTimestampProductionTime(
                        qualifiedTimestampIds.get(qualifiedTimestampIds.size() - 1)
                ));
                XMLGregorianCalendar timestampCreationTimeXml = DatatypeFactory
                        .newInstance()
                        .newXMLGregorianCalendar(timestampCreationTime);
                authorizationInfoCType.setSealTime(timestampCreationTimeXml);
            }

            // The authorization always covers all sheets
            AuthorizationInfoCType.AuthorizedSheetLabels authorizedSheetLabels = objectFactory.createAuthorizationInfoCTypeAuthorizedSheetLabels();
            authorizedSheetLabels.getAuthorizedSheetLabel().add("Autorizácia sa vzťahuje na všetky listy.");
            authorizationInfoCType.setAuthorizedSheetLabels(authorizedSheetLabels);
            authorizationClause.getEDocAuthorizationInfo().add(authorizationInfoCType);
        }

        NotAutomatedProcInfoCType notAutomatedProcInfoCType = objectFactory.createNotAutomatedProcInfoCType();
        // The creator is recorded as "first last" of the current user. The tenant name and IČO
        // below identify the public authority.
        notAutomatedProcInfoCType.setCreatedBy(ClientContext.getUser().getFirstName()
                + " "
                + ClientContext.getUser().getLastName()
        );
        notAutomatedProcInfoCType.setPosition(ClientContext.getUser().getJobTitle());
        // The creation time is taken at construction, not at execute(), so it reflects when the
        // clause content was built.
        GregorianCalendar creationTime = new GregorianCalendar();
        creationTime.setTime(new Date());
        XMLGregorianCalendar creationTimeXml = DatatypeFactory
                .newInstance()
                .newXMLGregorianCalendar(creationTime);
        notAutomatedProcInfoCType.setCreated(creationTimeXml);
        NotAutomatedProcInfoCType.PublicAuthorityPersonData publicAuthorityPersonData = objectFactory.createNotAutomatedProcInfoCTypePublicAuthorityPersonData();
        publicAuthorityPersonData.setFormattedName(ClientContext.getTenant().getName());
        IDType idType = objectFactory.createIDType();
        idType.setIdentifierType(createICOCodeListType(objectFactory));
        idType.setIdentifierValue(ClientContext.getTenant().getIco());
        publicAuthorityPersonData.setID(idType);
        notAutomatedProcInfoCType.setPublicAuthorityPersonData(publicAuthorityPersonData);
        AuthorizationClauseResultInfoCType authorizationClauseResultInfoCType = objectFactory.createAuthorizationClauseResultInfoCType();
        authorizationClauseResultInfoCType.setNotAutomatedProcInfo(notAutomatedProcInfoCType);
        authorizationClause.setAuthorizationClauseResultInfo(authorizationClauseResultInfoCType);

        return authorizationClause;
    }

    /**
     * Creates an operation for outputting the authorization clause for the
     * given signature validation result.
     *
     * @param result            signature validation result
     * @param outputDir         directory for writing results, set null for temporary files
     * @param operationRecorder operation recorder
     * @throws NullPointerException if result is null
     */
    public AuthorizationClauseOperation(SignatureValidationResult result, File outputDir, OperationRecorder operationRecorder) {
        // The null check sits inside the super(...) argument because nothing may run before
        // super(). A null result therefore fails with the given message before any field is
        // assigned.
        super(
                List.of(Objects
                        .requireNonNull(
                                result,
                                "Signature validation result must not be null.")
                        .getInput()
                ),
                operationRecorder
        );

        this.result = result;
        this.outputDir = outputDir;

        // This must run after this.result is set and before createAuthorizationClause(), which
        // iterates getAuthIds() to build the authorization entries.
        authIds = _getAuthIds();

    /*
     * Here we check whether the given single SVR could be converted into an authorization clause.
     */
        Blob input = result.getInput();
        // Input is accepted either as a single TXT/PDF/PNG/XML blob, or as an ASiC container whose
        // every contained blob has one of those formats.
        if (isConvertible(input)
                || (input.isAsic()
                && input.getContainedBlobs()
                .stream()
                .allMatch(blob -> isConvertible(blob)))
        ) {
            try {
                // The clause is built even when no signature qualifies. It then has metadata and
                // processing info but no authorization entries, and the branches below cancel the
                // operation.
                authorizationClause = this.createAuthorizationClause();
                // This is checked before the empty-authIds case, so an unsigned input gets its own
                // message rather than the generic "no suitable authorization" one.
                if (result.getSignaturesCount() == 0) {
                    cancel(App.get().getResourceBundle().getString("authorizationclauseoperation.no_authorization"));
                } else if (!getAuthIds().isEmpty()) {
                    updateMessage(App.get().getResourceBundle().getString("authorizationclauseoperation.ready"));
                    // Try parsing and setting document name
                    try {
                        // This strips the last extension and, optionally, one 3–4 letter extension
                        // before it. Examples: "123 Zmluva.pdf.asice" gives "123 Zmluva", and
                        // "report.pdf" gives "report". For ASiC the first contained blob's name is
                        // used. An empty container throws here, and the catch below only logs
                        // that.
                        String basename = (input.isAsic() ?
                                input.getContainedBlobs().get(0).getName() :
                                input.getName()
                        ).replaceFirst("(\\.[a-zA-Z]{3,4})?\\.[^.]+$", "");
                        // A metadata external identifier takes precedence. The whole basename is
                        // then the document name and nothing is parsed out of it.
                        if (input.getMetadata().get("pyExternalIdentifier") != null) {
                            setDocumentName(basename);
                            setDocumentIdentifier(input.getMetadata().get("pyExternalIdentifier").toString());
                        } else {
                            final String delimiterRegex = " ";
                            String[] splits = basename.split(delimiterRegex);
                            // A leading token of unreserved URL characters or '%' escapes,
                            // followed by a space, is split off as the percent-decoded identifier.
                            // For example, "AB%2F7 Zmluva" gives identifier "AB/7" and name
                            // "Zmluva". A leading space leaves splits[0] empty, which fails the
                            // pattern.
                            if (splits.length > 1 && splits[0].matches("[a-zA-Z0-9-._~%]+")) {
                                setDocumentName(basename.substring(splits[0].length() + 1));
                                setDocumentIdentifier(
                                        URLDecoder.decode(
                                                splits[0],
                                                StandardCharsets.UTF_8
                                        )
                                );
                            } else {
                                // The identifier stays null here, so execute() fails its
                                // precondition unless setDocumentIdentifier is called first.
                                setDocumentName(basename);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("Could not parse and set document name and identifier", ex);
                    }
                } else {
                    cancel(App
                            .get()
                            .getResourceBundle()
                            .getString(
                                    "authorizationclauseoperation.authorization_issue.no_suitable_authorization"
                            ));
                }
            } catch (CertificateException | DatatypeConfigurationException ex) {
                // A certificate or date-factory error cancels without a message, and
                // authorizationClause stays null in that case.
                cancel(null);
            }
        } else {
            cancel(App.get().getResourceBundle().getString("authorizationclauseoperation.input_not_convertible"));
        }
    }

    /**
     * Creates operation DTO for this operation.
     *
     * @param output operation output
     * @return authorization clause operation DTO
     * @throws JAXBException JAXB error
     */
    private AuthorizationClauseOperationDto createDto(Blob output) throws JAXBException {
        List<BlobDto> inputBlobDtos = getInput().stream()
                .map(blob -> OperationRecorder.createBlobDto(blob, false))
                .collect(Collectors.toList());
        AuthorizationClauseDto authorizationClauseDto = new AuthorizationClauseDto(getAuthorizationClauseXml());
        AuthorizationClauseOperationDto.InputDto inputDto = new AuthorizationClauseOperationDto.InputDto(inputBlobDtos, authorizationClauseDto);
        AuthorizationClauseOperationDto.OutputDto outputDto = new AuthorizationClauseOperationDto.OutputDto(OperationRecorder.createBlobDto(output, false));
        // Title.valueOf needs an enum constant named exactly like this class's simple name. It
        // throws IllegalArgumentException otherwise, including for a subclass with another name.
        AuthorizationClauseOperationDto authorizationClauseOperationDto = new AuthorizationClauseOperationDto(getId(), Title.valueOf(this.getClass().getSimpleName()),
                inputDto, outputDto);
        return authorizationClauseOperationDto;
    }

    @Override
    protected Blob execute() throws Exception {
        // These checks sit outside the try block. A missing name or identifier therefore surfaces
        // as a NullPointerException rather than being wrapped in OperationException.
        Objects.requireNonNull(getDocumentName(), "Document name must not be null.");
        Objects.requireNonNull(getDocumentIdentifier(), "Document identifier must not be null.");
        if (getAuthorizationClauseXml() == null) {
            throw new IllegalStateException("Authorization clause XML must not be null.");
        }

        try {
            updateMessage(App.get().getResourceBundle().getString("authorizationclauseoperation.in_progress"));

            // The output name appends ".xml" to the full input name, for example "doc.pdf" becomes
            // "doc.pdf.xml".
            Blob xmlOutput = new MemoryBlob(getAuthorizationClauseXml().getBytes(StandardCharsets.UTF_8), getFirstInput().getName() + ".xml");

            // Validation runs before save(), so XML that fails validation is never written into
            // outputDir.
            XmlUtils.validateXml(xmlOutput);

            // With no output directory, the in-memory blob itself is the result.
            Blob output = outputDir == null ? xmlOutput : save(xmlOutput, outputDir);

            // Pass the external identifier of a single input on to the output
            if (getInput().size() == 1 && getFirstInput().getMetadata().get("pyExternalIdentifier") != null)
                output.getMetadata().put("pyExternalIdentifier", getFirstInput().getMetadata().get("pyExternalIdentifier"));

            setOperationDto(createDto(output));

            updateMessage(App.get().getResourceBundle().getString("authorizationclauseoperation.finished"));

            return output;
        } catch (Exception ex) {
            // Any failure inside the try block, including XML validation and saving, is reported
            // as one localized operation error with the cause attached.
            throw new OperationException(App.get().getResourceBundle().getString("authorizationclauseoperation.error_occurred"), ex);
        }
    }

}
