/*
 * Turns an electronically signed document, or every document inside an ASiC container, into an
 * attestation clause for its conversion to paper, plus a signed conversion record. The constructor
 * takes the signature validation result and picks the inputs. It works out which baseline
 * signatures cover which inputs and either cancels the operation or posts a ready message,
 * possibly marked questionable. Before running, callers set the clause ID, then the clause XML
 * (optionally built from createInitialAttestationClause), the token, the key entry and a
 * description for each input. execute validates the clause and builds the record from it. It signs
 * the record with a timestamp and stores a DTO describing inputs and outputs.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.docusols.rest.api.client.dto.v1_5.TsaProfile;
import com.meldetix.docusols.rest.api.commons.AttestationClauseDto;
import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.CertificateDto;
import com.meldetix.docusols.rest.api.commons.CryptoMaterialDto;
import com.meldetix.docusols.rest.api.commons.E2P_OperationDto;
import com.meldetix.docusols.rest.api.commons.SignatureParametersDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureCreator;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.CodelistDataElementCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.ConversionCertificateOfElectronicDocumentToPaperCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.DocumentAuthorizationCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.OriginalDocumentAuthorizationCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper.OriginalDocumentInfoCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.CodelistCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.ConversionRecordOfElectronicDocumentToPaperCType;
import com.meldetix.podpisuj.desktopapp.crypto.BlockedPinException;
import com.meldetix.podpisuj.desktopapp.crypto.IncorrectPinException;
import com.meldetix.podpisuj.desktopapp.crypto.PinLengthRangeException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenActionCancelledException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenRemovedException;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.SimpleFormatFactory;

import eu.europa.esig.dss.asic.xades.validation.ASiCContainerWithXAdESAnalyzer;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SignatureScopeType;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.validation.ValidationContext;
import eu.europa.esig.dss.spi.validation.analyzer.DocumentAnalyzer;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Each instance covers one conversion of the inputs taken from a single validation result. All
 * settings must be supplied before the operation runs, because every setter throws
 * IllegalStateException while isRunning() is true.
 */
public class E2P_Operation extends BlobToBlobOperation {

    /**
     * When null, execute returns the clause blob held in memory; otherwise the blob is written
     * there through save() and the saved blob is returned.
     */
    private final File outputDir;

    /**
     * Checked against the clause XML in setAttestationClauseXml as ICO_URI_PREFIX + ico. It is
     * also written into the initial clause when the signing certificate belongs to a physical
     * person.
     */
    private final String ico;
    private final String corporateName;
    /**
     * givenName and familyName are used in the initial clause only when the signing certificate is
     * not a physical person's; otherwise the names come from the certificate.
     */
    private final String givenName;
    private final String familyName;
    /**
     * Always written as the position of the converting person in the initial clause, whatever kind
     * of certificate signs.
     */
    private final String jobTitle;

    /**
     * The constructor rejects a profile that is not qualified. Its URL, credentials and policy OID
     * build the timestamp source that signs the record, and its fields are copied into the DTO.
     */
    private final TsaProfile tsaProfile;

    /**
     * Must be set before execute, which fails with NullPointerException otherwise; it is passed to
     * SignatureCreator together with keyEntry.
     */
    private SignatureTokenConnection token;

    /**
     * Its certificate decides how the initial clause fills the converting person's data, and it is
     * recorded in the DTO; execute requires it to be non-null.
     */
    private DSSPrivateKeyEntry keyEntry;

    /**
     * execute compares the root element namespace of the clause XML with this value and refuses
     * any other clause version.
     */
    public static final String FORM_NAMESPACE = "http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2";
    /**
     * Clause IDs are written into the clause with this prefix added when missing. The record uses
     * the ID exactly as set, with no prefix added.
     */
    public static final String CRN_URI_PREFIX = "https://data.gov.sk/id/egov/conversion-record/";
    public static final String ICO_URI_PREFIX = "https://data.gov.sk/id/legal-subject/";
    /**
     * Used as both item code and item name of the fingerprint method codelist, and required as
     * that item code for every document in setAttestationClauseXml.
     */
    public static final String CHF_NAME_SHA256 = "SHA-256";

    public SignatureTokenConnection getToken() {
        return token;
    }

    /**
     * Rejected while running, so the token used for signing the record cannot change halfway
     * through execute.
     */
    public void setToken(SignatureTokenConnection token) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        this.token = token;
    }

    public DSSPrivateKeyEntry getKeyEntry() {
        return keyEntry;
    }

    public void setKeyEntry(DSSPrivateKeyEntry keyEntry) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        this.keyEntry = keyEntry;
    }

    /**
     * Whitelist consulted by _getAuthIds for signatures that cover a whole XML file. A
     * transformation passes when it matches either a key (algorithm URI) or a value (description),
     * since the validation report may give either form.
     */
    private static final Map<String, String> safeXmlTransforms;

    static {
        safeXmlTransforms = new HashMap<>();
        safeXmlTransforms.put("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "Canonical XML 1.0 (omits comments)");
    }

    /**
     * Keys are fixed in the constructor to exactly the input blobs, each with a null value. The
     * setter only replaces values of existing keys. execute demands that every value be non-null,
     * and createRecordContainer writes each value as the document type in the record.
     */
    private final Map<Blob, String> originalDocumentDescriptions;

    /**
     * Throws IllegalArgumentException for a blob that is not one of the inputs. It returns null
     * for an input whose description has not been set yet, which is what execute tests for.
     */
    private String getOriginalDocumentDescription(Blob originalDocument) {
        if (!originalDocumentDescriptions.containsKey(originalDocument)) {
            throw new IllegalArgumentException();
        }

        return originalDocumentDescriptions.get(originalDocument);
    }

    /**
     * Only input blobs are accepted, so the key set never grows. Passing null is allowed here but
     * makes execute fail later.
     */
    public void setOriginalDocumentDescription(Blob originalDocument, String originalDocumentDescription) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        if (!originalDocumentDescriptions.containsKey(originalDocument)) {
            throw new IllegalArgumentException();
        }

        originalDocumentDescriptions.put(originalDocument, originalDocumentDescription);
    }

    /**
     * Written as the used device in the record. It appends " v" and App.VERSION unless the version
     * is "?", in which case only the bare tool name remains.
     */
    private final String toolInfo = "Podpisuj" + (!App.VERSION.equals("?") ? " v" + App.VERSION : "");

    private String attestationClauseId;
    private String attestationClauseXml;

    /**
     * Source of the inputs, the signature and timestamp details, the validation time and the XML
     * report copied into the record.
     */
    private final SignatureValidationResult result;
    /**
     * Computed once in the constructor and never changed. Keys are signature IDs in the order
     * result.getSignatureIds() yields them, and each value lists the inputs that signature fully
     * covers.
     */
    private final Map<String, List<Blob>> authIds;
    /**
     * Server time in milliseconds cut down to a whole second, or -1 when the server time was not
     * available, in which case the constructor cancels the operation.
     */
    private final long conversionTime;
    /**
     * Set by the constructor when a signature problem was found. It stays false if the operation
     * was cancelled before those checks ran.
     */
    private final boolean questionable;

    public String getAttestationClauseId() {
        return attestationClauseId;
    }

    /**
     * Must be set before createInitialAttestationClause and setAttestationClauseXml, because both
     * throw IllegalStateException while it is null.
     */
    public void setAttestationClauseId(String attestationClauseId) {
        if (isRunning()) {
            throw new IllegalStateException();
        }

        this.attestationClauseId = attestationClauseId;
    }

    /**
     * Replaces each ':', '/' and '.' with '-', so "a/b.c:d" becomes "a-b-c-d". The result is used
     * as the record container's file name.
     */
    private String createFilenameFromId(String id) {
        return id.replace(":", "-").replace("/", "-").replace(".", "-");
    }

    /**
     * Checks PDF before the other kinds. An untransformed PDF gives "PDF", while a transformed one
     * gives "PDF/A-" plus the first character of its pyPdfaFlavour metadata, so flavour "2b"
     * yields "PDF/A-2". Blobs of any other kind throw IllegalStateException.
     */
    private String getOriginalDocumentFormat(Blob originalDocument) {
        if (originalDocument.isPdf()) {
            return !FormatFactory.isTransformed(originalDocument)
                    ? "PDF"
                    : "PDF/A-" + originalDocument.getMetadata().get("pyPdfaFlavour").toString().charAt(0);
        } else if (originalDocument.isTxt()) {
            return "TXT";
        } else if (originalDocument.isPng()) {
            return "PNG";
        } else if (originalDocument.isXmlDataContainer()) {
            return "XMLDataContainer";
        } else {
            throw new IllegalStateException();
        }
    }

    public String getAttestationClauseXml() {
        return attestationClauseXml;
    }

    /**
     * Accepts the XML only if it describes exactly these inputs, the set ID and this operator. Any
     * mismatch throws IllegalArgumentException without a message. On success, the stored copy
     * carries this operation's conversion time in place of whatever execution time the caller
     * supplied.
     */
    public void setAttestationClauseXml(String attestationClauseXml) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        if (getAttestationClauseId() == null) {
            throw new IllegalStateException("Attestation clause ID must not be null.");
        }

        // XPath positional predicates start at 1, so the n-th input is compared with the n-th
        // OriginalDocumentInfo entry and the order of entries must follow getInput().
        int originalDocumentIndex = 1;

        for (Blob originalDocument : getInput()) {
            if (!originalDocument.getName().equals(XmlUtils.getXmlElementValue(attestationClauseXml,
                    "/ConversionCertificateOfElectronicDocumentToPaper/OriginalDocumentInfo[" + originalDocumentIndex
                            + "]/OriginalDocumentName"))) {
                throw new IllegalArgumentException();
            }
            // The fingerprint is compared as the Base64 text of the document's SHA-256 digest, the
            // same digest the initial clause stores.
            if (!originalDocument.getDigest(DigestAlgorithm.SHA256).getBase64Value().equals(
                    XmlUtils.getXmlElementValue(attestationClauseXml,
                            "/ConversionCertificateOfElectronicDocumentToPaper/OriginalDocumentInfo["
                                    + originalDocumentIndex + "]/ElectronicFingerprintValue"))) {
                throw new IllegalArgumentException();
            }
            if (!CHF_NAME_SHA256.equals(XmlUtils.getXmlElementValue(attestationClauseXml,
                    "/ConversionCertificateOfElectronicDocumentToPaper/OriginalDocumentInfo[" + originalDocumentIndex
                            + "]/ElectronicFingerprintCalculationMethod/Codelist/CodelistItem/ItemCode"))) {
                throw new IllegalArgumentException();
            }

            originalDocumentIndex++;
        }

        // An ID of "123" is expected in the XML as CRN_URI_PREFIX + "123"; an ID that already
        // carries the prefix is expected unchanged.
        String expectedAttestationClauseId = getAttestationClauseId()
                .startsWith(CRN_URI_PREFIX) ? getAttestationClauseId()
                        : CRN_URI_PREFIX + getAttestationClauseId();
        if (!expectedAttestationClauseId.equals(XmlUtils.getXmlElementValue(attestationClauseXml,
                "/ConversionCertificateOfElectronicDocumentToPaper/ConversionRecordEvidenceNumber"))) {
            throw new IllegalArgumentException();
        }

        String expectedICO = ICO_URI_PREFIX + ico;
        if (!expectedICO.equals(XmlUtils.getXmlElementValue(attestationClauseXml,
                "/ConversionCertificateOfElectronicDocumentToPaper/PersonPerformingConversion/PersonData/ID/IdentifierValue"))) {
            throw new IllegalArgumentException();
        }

        // Overwrite the execution time with this operation's conversion time
        attestationClauseXml = attestationClauseXml.replaceFirst(
                "<ConversionExecutionDateTime>[^<]+",
                "<ConversionExecutionDateTime>"
                        + FormatFactory
                                .getISO8601DateCentralEurope(getConversionTime()));

        // The regular expression replaces only the first ConversionExecutionDateTime text, up to
        // the next '<'. If the element is absent the XML is stored unchanged. Schema validation is
        // left to execute.
        this.attestationClauseXml = attestationClauseXml;
    }

    /**
     * The constructor cancels the operation when any input fails this test.
     */
    private static boolean isConvertible(Blob blob) {
        return FormatFactory.isTransformed(blob) || blob.isTxt() || blob.isPdf();
    }

    /**
     * Maps each usable signature to the inputs it covers. Only baseline signatures are considered,
     * and only scopes of type FULL count. A scope qualifies if it is named "Full PDF", described
     * as the full document, or described as the full XML file with all of its transformations
     * whitelisted. Because && binds tighter than ||, the transformation check applies only to that
     * XML description. Signatures that fit neither the container rule nor the PAdES rule are left
     * out.
     */
    private Map<String, List<Blob>> _getAuthIds() {
        Map<String, List<Blob>> authIds = new LinkedHashMap<>();

        List<String> baselineSignatureIds = result.getSignatureIds().stream()
                .filter(signatureId -> result.isSignatureBaseline(signatureId)).collect(Collectors.toList());

        for (String authId : baselineSignatureIds) {
            // The filter keeps whole-document scopes only, so a signature over part of a document
            // never counts as authorizing it.
            List<XmlSignatureScope> fullDocumentScopes = result.getSignatureScopes(authId).stream()
                    .filter(scope -> scope.getScope() == SignatureScopeType.FULL
                            && (scope.getName().equals("Full PDF")
                                    || scope.getDescription().equals("Full document") || scope.getDescription()
                                            .equals("The full XML file with transformations.") && scope
                                                    .getTransformations().stream()
                                                    .allMatch(transform -> safeXmlTransforms.containsKey(transform)
                                                            || safeXmlTransforms.containsValue(transform))))
                    .collect(Collectors.toList());

            SignatureForm signatureForm = result.getSignatureForm(authId);

            // In an ASiC input, a CAdES or XAdES signature is kept only if at least one of its
            // full scopes is named like an input. It then maps to every input whose name matches.
            // For example, full scopes naming a.pdf, with inputs a.pdf and b.txt, map the
            // signature to a.pdf alone.
            if ((signatureForm == SignatureForm.CAdES || signatureForm == SignatureForm.XAdES)
                    && result.getInput().isAsic()
                    && getInput().stream().anyMatch(
                            blob -> fullDocumentScopes.stream().anyMatch(scope -> scope.getName().equals(blob.getName())))) {
                authIds.put(authId, getInput()
                        .stream()
                        .filter(blob -> fullDocumentScopes.stream()
                                .anyMatch(scope -> scope.getName().equals(blob.getName())))
                        .collect(Collectors.toList()));
            } else if (signatureForm == SignatureForm.PAdES && fullDocumentScopes.size() == 1) {
                // A PAdES signature with exactly one full scope maps to the first input, which is
                // the lone PDF when the input is not a container.
                authIds.put(authId, List.of(getFirstInput()));
                // The loop stops at the first PAdES match, so at most one PAdES entry exists and
                // any later signatures are not examined.
                break;
            }
        }

        return authIds;
    }

    /**
     * Returns the map built in the constructor; callers use its key set for signature IDs and its
     * values for covered documents.
     */
    public Map<String, List<Blob>> getAuthIds() {
        return authIds;
    }

    /**
     * Builds the nested Codelist, CodelistItem and ItemName structure shared by all codelist
     * elements of the certificate schema, with the item name tagged as Slovak. The helpers below
     * differ only in the codelist code and item they pass.
     */
    private CodelistDataElementCType createCodelistDataElementCType(ObjectFactory objectFactory, String codelistCode,
            String itemCode, String itemNameValue) {
        CodelistDataElementCType codelistDataElementCType = objectFactory.createCodelistDataElementCType();
        codelistDataElementCType.setCodelist(objectFactory.createCodelistCType());
        codelistDataElementCType.getCodelist().setCodelistCode(codelistCode);
        codelistDataElementCType.getCodelist().setCodelistItem(objectFactory.createCodelistItemCType());
        codelistDataElementCType.getCodelist().getCodelistItem().setItemCode(itemCode);
        codelistDataElementCType.getCodelist().getCodelistItem().setItemName(objectFactory.createItemNameSCType());
        codelistDataElementCType.getCodelist().getCodelistItem().getItemName().setLanguage("sk");
        codelistDataElementCType.getCodelist().getCodelistItem().getItemName().setValue(itemNameValue);
        return codelistDataElementCType;
    }

    /**
     * Known PDF/A levels 1 and 2 get their own codes. "PDF/A-3" falls back to the "Iny" item. Any
     * other format, such as "TXT", becomes both item code and name. For the "Iny" item the caller
     * also stores the format text as OriginalDocumentFormatOther.
     */
    private CodelistDataElementCType createDocumentFormatCType(ObjectFactory objectFactory, String documentFormat) {
        String itemCode;
        String itemNameValue;

        if (documentFormat.equals("PDF/A-1")) {
            itemCode = "PDFA1";
            itemNameValue = documentFormat;
        } else if (documentFormat.equals("PDF/A-2")) {
            itemCode = "PDFA2";
            itemNameValue = documentFormat;
        } else if (documentFormat.equals("PDF/A-3")) {
            itemCode = "Iny";
            itemNameValue = "Iný";
        } else {
            itemCode = itemNameValue = documentFormat;
        }

        return createCodelistDataElementCType(objectFactory, "53", itemCode, itemNameValue);
    }

    /**
     * Codelist "14" with SHA-256 as both code and name, matching what setAttestationClauseXml
     * later demands.
     */
    private CodelistDataElementCType createHashFunctionSha256CType(ObjectFactory objectFactory) {
        return createCodelistDataElementCType(objectFactory, "14", CHF_NAME_SHA256, CHF_NAME_SHA256);
    }

    /**
     * Maps a DSS qualification to codelist "54". Qualified signatures and seals give "2" and "5",
     * determined or indeterminate. Advanced signatures and seals, with or without a qualified
     * certificate, give "3" and "6". Anything else, including null, ends in the "Iny" item.
     */
    private CodelistDataElementCType createAuthCType(ObjectFactory objectFactory,
            SignatureQualification signatureQualification) {
        String itemCode;
        String itemNameValue;

        if (signatureQualification == SignatureQualification.QESIG
                || signatureQualification == SignatureQualification.INDETERMINATE_QESIG) {
            itemCode = "2";
            itemNameValue = "Kvalifikovaný elektronický podpis";
        } else if (signatureQualification == SignatureQualification.QESEAL
                | signatureQualification == SignatureQualification.INDETERMINATE_QESEAL) {
            itemCode = "5";
            itemNameValue = "Kvalifikovaná elektronická pečať";
        } else if (signatureQualification == SignatureQualification.ADESIG_QC
                || signatureQualification == SignatureQualification.INDETERMINATE_ADESIG_QC
                || signatureQualification == SignatureQualification.ADESIG
                || signatureQualification == SignatureQualification.INDETERMINATE_ADESIG) {
            itemCode = "3";
            itemNameValue = "Zdokonalený elektronický podpis";
        } else if (signatureQualification == SignatureQualification.ADESEAL_QC
                || signatureQualification == SignatureQualification.INDETERMINATE_ADESEAL_QC
                || signatureQualification == SignatureQualification.ADESEAL
                || signatureQualification == SignatureQualification.INDETERMINATE_ADESEAL) {
            itemCode = "6";
            itemNameValue = "Zdokonalená elektronická pečať";
        } else {
            itemCode = "Iny";
            itemNameValue = "Iný";
        }

        return createCodelistDataElementCType(objectFactory, "54", itemCode, itemNameValue);
    }

    /**
     * Code and name are the same text, chosen by getAuthIndicationString from the indication.
     */
    private CodelistDataElementCType createAuthStateCType(ObjectFactory objectFactory, Indication indication) {
        return createCodelistDataElementCType(objectFactory, "16", getAuthIndicationString(indication),
                getAuthIndicationString(indication));
    }

    /**
     * Codelist "55" separates qualified from non-qualified timestamps, by the flag the validation
     * result reports.
     */
    private CodelistDataElementCType createTimestampTypeCType(ObjectFactory objectFactory, boolean isQualified) {
        String itemCode;
        String itemNameValue;

        if (isQualified) {
            itemCode = "KVAL";
            itemNameValue = "Kvalifikovaná";
        } else {
            itemCode = "NEKVAL";
            itemNameValue = "Nekvalifikovaná";
        }
        return createCodelistDataElementCType(objectFactory, "55", itemCode, itemNameValue);
    }

    /**
     * The paper size is always A4 in codelist "12"; no other size is ever produced.
     */
    private CodelistDataElementCType createNewDocumentPaperSizeA4CType(ObjectFactory objectFactory) {
        return createCodelistDataElementCType(objectFactory, "12", "A4", "Formát papiera A4");
    }

    /**
     * Codelist "4001" item "7" marks the identifier of the converting person as an organization
     * number.
     */
    private CodelistDataElementCType createCertificateICOCType(ObjectFactory objectFactory) {
        return createCodelistDataElementCType(objectFactory, "4001", "7",
                "IČO (Identifikačné číslo organizácie)");
    }

    /**
     * Builds a certificate object pre-filled from the inputs, the validation result and the
     * signing certificate, for the caller to review, marshal and pass to setAttestationClauseXml.
     * It requires the clause ID, and it reads the key entry, so setKeyEntry must come first or the
     * certificate lookup fails. Time conversions can throw DatatypeConfigurationException.
     */
    public ConversionCertificateOfElectronicDocumentToPaperCType createInitialAttestationClause()
            throws DatatypeConfigurationException, CertificateException, IOException {
        if (getAttestationClauseId() == null) {
            throw new IllegalStateException("Attestation clause ID must not be null.");
        }

        ObjectFactory objectFactory = new ObjectFactory();

        ConversionCertificateOfElectronicDocumentToPaperCType conversionCertificate = objectFactory
                .createConversionCertificateOfElectronicDocumentToPaperCType();

        // Created lazily on the first authorization and then shared by all authorizations and
        // timestamps. It stays null when there are no authorizations, and nothing reads it in that
        // case.
        XMLGregorianCalendar validationTimeXml = null;

        for (Blob originalDocument : getInput()) {
            OriginalDocumentInfoCType originalDocumentInfoCType = objectFactory
                    .createOriginalDocumentInfoCType();
            originalDocumentInfoCType.setOriginalDocumentName(originalDocument.getName());
            originalDocumentInfoCType
                    .setOriginalDocumentFormat(createDocumentFormatCType(objectFactory,
                            getOriginalDocumentFormat(originalDocument)));
            // Only the PDF/A-3 case maps to "Iny", so only such documents get the extra free-text
            // format.
            if (originalDocumentInfoCType.getOriginalDocumentFormat().getCodelist().getCodelistItem()
                    .getItemCode().equals("Iny")) {
                originalDocumentInfoCType
                        .setOriginalDocumentFormatOther(getOriginalDocumentFormat(originalDocument));
            }
            originalDocumentInfoCType.setElectronicFingerprintCalculationMethod(
                    createHashFunctionSha256CType(objectFactory));
            // The Base64 digest from the blob is decoded back to raw bytes because the schema type
            // holds the binary fingerprint.
            originalDocumentInfoCType.setElectronicFingerprintValue(Base64.getDecoder()
                    .decode(originalDocument.getDigest(DigestAlgorithm.SHA256).getBase64Value()));

            conversionCertificate.getOriginalDocumentInfo().add(originalDocumentInfoCType);
        }

        OriginalDocumentAuthorizationCType originalDocumentAuthorizationCType = objectFactory
                .createOriginalDocumentAuthorizationCType();
        conversionCertificate.setOriginalDocumentAuthorization(originalDocumentAuthorizationCType);
        // True exactly when at least one signature was matched to inputs in the constructor.
        conversionCertificate.getOriginalDocumentAuthorization()
                .setOriginalDocumentAuthorizationOccurance(getAuthIds().size() > 0);

        for (String authId : getAuthIds().keySet()) {
            DocumentAuthorizationCType documentAuthorizationCType = objectFactory
                    .createDocumentAuthorizationCType();
            documentAuthorizationCType.setAuthorizationType(
                    createAuthCType(objectFactory, result.getSignatureQualification(authId)));

            CodelistDataElementCType signatureIndication = createAuthStateCType(objectFactory,
                    result.getSignatureIndication(authId));
            documentAuthorizationCType.setAuthorizationState(signatureIndication);

            // Clearing milliseconds and time zone makes the XML time carry neither a fraction nor
            // an offset. The same treatment is applied to the validation and timestamp times
            // below.
            GregorianCalendar authorizationTime = new GregorianCalendar();
            authorizationTime.setTime(result.getSigningTime(authId));
            XMLGregorianCalendar authorizationTimeXml = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(authorizationTime);
            authorizationTimeXml.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
            authorizationTimeXml.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
            documentAuthorizationCType.setAuthorizationTime(authorizationTimeXml);

            if (validationTimeXml == null) {
                GregorianCalendar validationTime = new GregorianCalendar();
                validationTime.setTime(result.getValidationTime());
                validationTimeXml = DatatypeFactory.newInstance()
                        .newXMLGregorianCalendar(validationTime);
                validationTimeXml.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
                validationTimeXml.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
            }
            documentAuthorizationCType.setAuthorizationValidationTime(validationTimeXml);

            // A missing signature location is written as an empty string, never left out.
            String signatureLocation = result.getSignatureLocation(authId);
            documentAuthorizationCType
                    .setAuthorizationLocation(signatureLocation != null ? signatureLocation : "");

            DocumentAuthorizationCType.AuthorizationPerson authorizationPerson = objectFactory
                    .createDocumentAuthorizationCTypeAuthorizationPerson();
            // The signing certificate is looked up by ID among the certificates used during
            // validation. AuthorizationUtils derives the person ID, representative and mandate
            // from it.
            X509Certificate signingCertificate = result.getUsedCertificate(result.getSigningCertificateId(authId));
            authorizationPerson
                    .setPersonID(AuthorizationUtils.getAuthorizationPersonId(signingCertificate));
            authorizationPerson
                    .setMandant(AuthorizationUtils.getAuthorizationRepresentative(signingCertificate));
            authorizationPerson
                    .setMandate(AuthorizationUtils.getAuthorizationMandate(signingCertificate));
            documentAuthorizationCType.setAuthorizationPerson(authorizationPerson);

            // Each timestamp on the signature gets its own entry with type, state, creation time,
            // the shared validation time and publisher.
            for (String timestampId : result.getTimestampIds(authId)) {
                DocumentAuthorizationCType.TimeStamp timeStamp = objectFactory
                        .createDocumentAuthorizationCTypeTimeStamp();
                CodelistDataElementCType timeStampType = createTimestampTypeCType(objectFactory,
                        result.isTimestampQualified(timestampId));
                timeStamp.setTimeStampType(timeStampType);

                CodelistDataElementCType timeStampState = createAuthStateCType(objectFactory,
                        result.getTimestampIndication(timestampId));
                timeStamp.setTimeStampState(timeStampState);

                GregorianCalendar timestampCreationTime = new GregorianCalendar();
                timestampCreationTime.setTime(result.getTimestampProductionTime(timestampId));
                XMLGregorianCalendar timestampCreationTimeXml = DatatypeFactory.newInstance()
                        .newXMLGregorianCalendar(timestampCreationTime);
                timestampCreationTimeXml.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
                timestampCreationTimeXml.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
                timeStamp.setTimeStampCreated(timestampCreationTimeXml);

                timeStamp.setTimeStampValidationTime(validationTimeXml);

                X509Certificate timestampCertificate = result.getTimestampCertificate(timestampId);
                // The publisher is the subject common name of the timestamp certificate, or the
                // full distinguished name when there is no common name.
                timeStamp.setTimeStampPublisher(
                        X509Utils.getSubjectCommonName(timestampCertificate) != null
                                ? X509Utils.getSubjectCommonName(timestampCertificate)
                                : X509Utils.getSubjectDistinguishedName(timestampCertificate));

                documentAuthorizationCType.getTimeStamp().add(timeStamp);
            }

            // Lists by name each input this signature covers, as computed by _getAuthIds.
            for (Blob authorizedDocument : getAuthIds().get(authId)) {
                DocumentAuthorizationCType.AuthorizedDocument _authorizedDocument = objectFactory
                        .createDocumentAuthorizationCTypeAuthorizedDocument();
                _authorizedDocument.setAuthorizedDocumentName(authorizedDocument.getName());
                documentAuthorizationCType.getAuthorizedDocument().add(_authorizedDocument);
            }

            // The free-text extra info states, in Slovak, whether the signing certificate was
            // qualified, answering "áno" or "nie".
            String authExtraData = "Informácia, či použitý certifikát bol kvalifikovaný: "
                    + (result.isSigningCertificateQualified(authId) ? "áno" : "nie");
            documentAuthorizationCType.setOtherAuthorizationInfo(authExtraData);

            conversionCertificate.getOriginalDocumentAuthorization().getOriginalDocumentAuthorization()
                    .add(documentAuthorizationCType);
        }

        // Exactly one paper-size entry is created, and the sheet counts below update index 0 of
        // that list.
        conversionCertificate.setNewDocumentInfo(objectFactory.createNewDocumentInfoCType());
        conversionCertificate.getNewDocumentInfo().getNewDocumentPaperSize()
                .add(objectFactory.createNewDocumentInfoCTypeNewDocumentPaperSize());
        conversionCertificate.getNewDocumentInfo().getNewDocumentPaperSize().get(0)
                .setPaperSize(createNewDocumentPaperSizeA4CType(objectFactory));

        // Sheet count is derived from page count metadata, printing two pages per sheet.
        try {
            // For documents of 3 and 4 pages the sum is ceil(1.5) + ceil(2.0) = 4 sheets. Both
            // counts are set only after the loop, so a missing or non-numeric pyNumberOfPages on
            // any input leaves them unset rather than partly summed.
            int numberOfSheets = 0;
            for (Blob newDocument : getInput()) {
                numberOfSheets += (int) Math.ceil(
                        Integer.parseInt(newDocument.getMetadata().get("pyNumberOfPages").toString()) / 2.0);
            }
            conversionCertificate.getNewDocumentInfo().setNewDocumentNumberOfSheets(numberOfSheets);
            conversionCertificate.getNewDocumentInfo().getNewDocumentPaperSize().get(0)
                    .setPaperSizeNumberOfSheets(numberOfSheets);
        } catch (Exception ex) {
            // Ignored
        }

        // Normalised the same way setAttestationClauseXml expects, so that check accepts this
        // value.
        String attestationClauseId = getAttestationClauseId()
                .startsWith(CRN_URI_PREFIX) ? getAttestationClauseId()
                        : CRN_URI_PREFIX + getAttestationClauseId();
        conversionCertificate.setConversionRecordEvidenceNumber(attestationClauseId);

        // Uses the same conversion time and formatter that setAttestationClauseXml writes back
        // into the XML.
        XMLGregorianCalendar executionDate = DatatypeFactory.newInstance()
                .newXMLGregorianCalendar(FormatFactory.getISO8601DateCentralEurope(getConversionTime()));
        conversionCertificate.setConversionExecutionDateTime(executionDate);

        conversionCertificate.setPersonPerformingConversion(objectFactory.createPersonPerformingConversionCType());
        conversionCertificate.getPersonPerformingConversion()
                .setPersonData(objectFactory.createPersonDataCType());
        conversionCertificate.getPersonPerformingConversion().getPersonData()
                .setID(objectFactory.createIDCType());
        conversionCertificate.getPersonPerformingConversion().getPersonData().getID()
                .setIdentifierType(createCertificateICOCType(objectFactory));
        conversionCertificate.getPersonPerformingConversion().getPersonData()
                .setLegalSubject(objectFactory.createLegalSubjectCType());
        conversionCertificate.getPersonPerformingConversion().getPersonData()
                .setPhysicalPerson(objectFactory.createPhysicalPersonCType());
        conversionCertificate.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .setPersonName(objectFactory.createPersonNameCType());

        String _ico;
        String _corporateName;
        String _givenName;
        String _familyName;
        // For a physical person's certificate the organization data comes from the constructor and
        // the names from the certificate. Otherwise the organization data comes from the
        // certificate and the names from the constructor.
        if (X509Utils.isPhysicalPerson(getKeyEntry().getCertificate().getCertificate())) {
            _ico = ico;
            _corporateName = corporateName;
            _givenName = X509Utils.getSubjectGivenName(getKeyEntry().getCertificate().getCertificate());
            _familyName = X509Utils.getSubjectSurname(getKeyEntry().getCertificate().getCertificate());
        } else {
            // Takes the subject serial-number value looked up with "NTR". A value such as
            // "NTRSK-12345678" yields "12345678"; any other value, or none, yields null.
            String NTR = X509Utils
                    .getSubjectRdnValue(getKeyEntry().getCertificate().getCertificate(), BCStyle.SERIALNUMBER, "NTR");
            _ico = NTR != null && NTR.startsWith("NTRSK-") ? NTR.replaceFirst("NTRSK-", "") : null;
            _corporateName = X509Utils.getSubjectOrganizationName(getKeyEntry().getCertificate().getCertificate());
            _givenName = givenName;
            _familyName = familyName;
        }

        // With no ICO the identifier value stays empty. setAttestationClauseXml compares that
        // element with the constructor's ico, so a clause whose certificate-derived ICO is absent
        // or different is rejected there unless edited.
        if (_ico != null) {
            conversionCertificate.getPersonPerformingConversion().getPersonData().getID()
                    .setIdentifierValue(ICO_URI_PREFIX + _ico);
        }
        conversionCertificate.getPersonPerformingConversion().getPersonData().getLegalSubject()
                .setName(_corporateName);
        conversionCertificate.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .getPersonName().setGivenName(_givenName);
        conversionCertificate.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .getPersonName().setFamilyName(_familyName);
        conversionCertificate.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .setPosition(jobTitle);

        return conversionCertificate;
    }

    /**
     * Milliseconds, always a whole second, or -1 when server time was unavailable.
     */
    public long getConversionTime() {
        return conversionTime;
    }

    /**
     * True when the constructor found a problem with the signatures or their coverage; execute
     * then appends the questionable warning to its final message.
     */
    public boolean isQuestionable() {
        return questionable;
    }

    /**
     * Validates the arguments, fixes the inputs and conversion time, computes the signature
     * coverage, then either cancels with the first blocking reason or posts a ready message
     * listing every warning found.
     */
    public E2P_Operation(SignatureValidationResult result, File outputDir, String ico, String corporateName,
            TsaProfile tsaProfile, String givenName, String familyName, String jobTitle,
            OperationRecorder operationRecorder) {
        // A container contributes its contained documents as inputs; anything else is the single
        // input. requireNonNull runs first so a null result fails with its message instead of on
        // getInput().
        super(Objects.requireNonNull(result, "Signature validation result must not be null.")
                .getInput().isAsic()
                        ? result.getInput().getContainedBlobs()
                        : List.of(result.getInput()),
                operationRecorder);

        // Each operator field must be non-null and non-blank; null gives NullPointerException and
        // blank gives IllegalArgumentException, checked in argument order.
        Objects.requireNonNull(ico, "ICO must not be null.");
        if (ico.isBlank()) {
            throw new IllegalArgumentException("ICO must not be blank");
        }
        Objects.requireNonNull(corporateName, "Corporate name must not be null.");
        if (corporateName.isBlank()) {
            throw new IllegalArgumentException("Corporate name must not be blank.");
        }
        Objects.requireNonNull(tsaProfile, "TSA profile must not be null.");
        // Only a qualified timestamp authority may sign the conversion record.
        if (!tsaProfile.getQualified()) {
            throw new IllegalArgumentException("TSA must be qualified.");
        }
        Objects.requireNonNull(givenName, "Given name must not be null.");
        if (givenName.isBlank()) {
            throw new IllegalArgumentException("Given name must not be blank.");
        }
        Objects.requireNonNull(familyName, "Family name must not be null.");
        if (familyName.isBlank()) {
            throw new IllegalArgumentException("Family name must not be blank.");
        }
        Objects.requireNonNull(jobTitle, "Job title must not be null.");
        if (jobTitle.isBlank()) {
            throw new IllegalArgumentException("Job title must not be blank");
        }

        this.result = result;
        this.outputDir = outputDir;

        this.ico = ico;
        this.corporateName = corporateName;
        this.tsaProfile = tsaProfile;
        this.givenName = givenName;
        this.familyName = familyName;
        this.jobTitle = jobTitle;

        Long serverTime = ClientContext.getServerTime();
        // The server time is cut down to a whole second, so 12345 ms becomes 12000 ms. This
        // matches the second-level precision of the ISO-8601 time written into the clause and
        // record.
        this.conversionTime = serverTime != null ? (serverTime - serverTime % 1000) : -1;

        // Must follow the assignment of result and the super call, because _getAuthIds reads both
        // result and getInput().
        this.authIds = _getAuthIds();

        // Seeds one null entry per input; the setter can only fill these keys.
        originalDocumentDescriptions = new HashMap<>();
        for (Blob originalDocument : getInput()) {
            originalDocumentDescriptions.put(originalDocument, null);
        }

        boolean _questionable = false;

        // Blocking checks run in a fixed order and only the first failing one is reported: no
        // server time, non-qualified validation service, more than ten inputs, then any input that
        // cannot be converted.
        if (this.conversionTime < 0) {
            cancel(App.get().getResourceBundle().getString("e2p_operation.server_time_not_available"));
        } else if (!result.isQualified()) {
            cancel("Od 1.3.2022 je potrebné na výkon konverzie použiť kvalifikovanú službu overenia. "
                    + "Aktualizujte softvér na najnovšiu verziu a nastavte si kvalifikovanú službu overenia v časti \"Nastavenia\".");
        } else if (getInput().size() > 10) {
            cancel(App.get().getResourceBundle().getString("e2p_operation.too_many_documents"));
        } else if (getInput().stream().anyMatch(blob -> !isConvertible(blob))) {
            cancel(getInput().size() == 1
                    ? App.get().getResourceBundle()
                            .getString("e2p_operation.input_not_convertible.single")
                    : App.get().getResourceBundle()
                            .getString("e2p_operation.input_not_convertible.multiple"));
        } else {
            String message = getInput().size() == 1 ? App.get().getResourceBundle()
                    .getString("e2p_operation.ready.single")
                    : App.get().getResourceBundle().getString("e2p_operation.ready.multiple");

            // An input PDF that was not transformed triggers an extra format warning but does not
            // make the result questionable.
            if (getInput().stream().anyMatch(blob -> blob.isPdf() && !FormatFactory.isTransformed(blob))) {
                message += " " + App.get().getResourceBundle().getString("e2p_operation.pdf_format_issue");
            }

            // No signatures at all, or no signature matching the coverage rules, each make the
            // result questionable with its own message.
            if (result.getSignaturesCount() == 0) {
                message += " " + App.get().getResourceBundle().getString("e2p_operation.no_authorization");
                _questionable = true;
            } else if (getAuthIds().isEmpty()) {
                message += " " + App.get().getResourceBundle()
                        .getString("e2p_operation.authorization_issue.no_suitable_authorization");
                _questionable = true;
            } else {
                // Fewer used signatures than signatures present means some were not baseline or
                // did not fully cover a document.
                if (result.getSignaturesCount() != getAuthIds().keySet().size()) {
                    message += " " + App.get().getResourceBundle()
                            .getString("e2p_operation.authorization_issue.baseline_or_scope");
                    _questionable = true;
                }
                // Parsed as "not TOTAL_PASSED, or neither QESIG nor QESEAL", so a passed advanced
                // signature or a failed qualified one both count as a problem.
                if (getAuthIds().keySet().stream().anyMatch(authId -> result.getSignatureIndication(authId) != Indication.TOTAL_PASSED
                        || result.getSignatureQualification(authId) != SignatureQualification.QESIG
                                && result.getSignatureQualification(authId) != SignatureQualification.QESEAL)) {
                    message += " " + App.get().getResourceBundle()
                            .getString("e2p_operation.authorization_issue.validity_or_qualification");
                    _questionable = true;
                }
                // Union of all covered inputs without duplicates, used to find inputs no signature
                // covers.
                List<Blob> allAuthorizedBlobs = new ArrayList<>();
                for (List<Blob> authorizedBlobs : getAuthIds().values()) {
                    for (Blob authorizedBlob : authorizedBlobs) {
                        if (!allAuthorizedBlobs.contains(authorizedBlob)) {
                            allAuthorizedBlobs.add(authorizedBlob);
                        }
                    }
                }
                if (getInput().stream().anyMatch(blob -> !allAuthorizedBlobs.contains(blob))) {
                    message += " " + App.get().getResourceBundle()
                            .getString("e2p_operation.authorization_issue.document_not_signed");
                    _questionable = true;
                }
                // Compares each covered-list size with the first list's size. Sizes 2 and 1 add a
                // message, but unlike the other checks this one leaves the questionable flag
                // unchanged.
                if (getAuthIds()
                        .values().stream().map(List::size)
                        .anyMatch(noCoveredBlobs -> noCoveredBlobs != getAuthIds().values()
                                .stream().findFirst().get().size())) {
                    message += " " + App.get().getResourceBundle()
                            .getString("e2p_operation.authorization_issue.some_documents_signed_more_than_others");
                }
            }

            if (_questionable) {
                message += " "
                        + App.get().getResourceBundle()
                                .getString("e2p_operation.questionable_usability_exclamation");
            }

            updateMessage(message);
        }

        // Stays false on every cancel path, since the checks that can set it run only in the ready
        // branch.
        this.questionable = _questionable;
    }

    /**
     * TOTAL_PASSED and PASSED count as valid, INDETERMINATE as undeterminable, and every other
     * value, null included, as invalid.
     */
    private static String getAuthIndicationString(Indication indication) {
        if (indication == Indication.TOTAL_PASSED || indication == Indication.PASSED) {
            return "platná";
        } else if (indication == Indication.INDETERMINATE) {
            return "nie je možné zistiť";
        } else {
            return "neplatná";
        }
    }

    /**
     * Same codelist "4001" item "7" as createCertificateICOCType, but built from the record
     * schema's own generated classes, which are separate types from the certificate schema's.
     */
    private com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.CodelistDataElementCType createRecordICOCType(
            com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.ObjectFactory objectFactory) {
        com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.CodelistDataElementCType codelistDataElementCType = objectFactory
                .createCodelistDataElementCType();
        CodelistCType codelistCType = objectFactory.createCodelistCType();
        codelistDataElementCType.setCodelist(codelistCType);
        codelistCType.setCodelistCode("4001");
        codelistCType.setCodelistItem(objectFactory.createCodelistItemCType());
        codelistCType.getCodelistItem().setItemCode("7");
        codelistCType.getCodelistItem().setItemName(objectFactory.createItemNameSCType());
        codelistCType.getCodelistItem().getItemName().setLanguage("sk");
        codelistCType.getCodelistItem().getItemName()
                .setValue("IČO (Identifikačné číslo organizácie)");
        return codelistDataElementCType;
    }

    /**
     * Analyzes the freshly signed container so that createRecordContainer can read the creation
     * time of the timestamp it received.
     */
    private ValidationContext analyzeSignatureContainer(DSSDocument signatureContainer) {
        DocumentAnalyzer documentAnalyzer = new ASiCContainerWithXAdESAnalyzer(signatureContainer);
        documentAnalyzer.setCertificateVerifier(new CommonCertificateVerifier(true));
        ValidationContext validationContext = documentAnalyzer.validate();
        return validationContext;
    }

    /**
     * Builds the conversion record XML and returns it signed in an ASiC container with XAdES.
     * Sheet counts, page count, paper size and person data are copied from the stored clause XML,
     * so setAttestationClauseXml must have succeeded first. The signature is timestamped through
     * the profile's TSA. The call fails unless that timestamp is strictly later than the
     * conversion time.
     */
    private DSSDocument createRecordContainer() throws Exception {
        com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.ObjectFactory objectFactory = new com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.ObjectFactory();

        ConversionRecordOfElectronicDocumentToPaperCType conversionRecord = objectFactory
                .createConversionRecordOfElectronicDocumentToPaperCType();

        for (Blob originalDocument : getInput()) {
            com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.OriginalDocumentInfoCType originalDocumentInfoCType = objectFactory
                    .createOriginalDocumentInfoCType();
            originalDocumentInfoCType.setOriginalDocumentName(originalDocument.getName());
            // execute has already verified that every input has a description, so this value is
            // never null here.
            originalDocumentInfoCType
                    .setOriginalDocumentType(getOriginalDocumentDescription(originalDocument));
            // The record stores the format as plain text such as "PDF/A-2", not as a codelist
            // element.
            originalDocumentInfoCType
                    .setOriginalDocumentFormat(getOriginalDocumentFormat(originalDocument));
            originalDocumentInfoCType.setElectronicFingerprintValue(Base64.getDecoder()
                    .decode(originalDocument.getDigest(DigestAlgorithm.SHA256).getBase64Value()));
            originalDocumentInfoCType.setElectronicFingerprintCalculationMethod(CHF_NAME_SHA256);
            conversionRecord.getOriginalDocumentInfo().add(originalDocumentInfoCType);
        }

        com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.OriginalDocumentAuthorizationCType originalDocumentAuthorizationCType = objectFactory
                .createOriginalDocumentAuthorizationCType();
        conversionRecord.getOriginalDocumentAuthorization().add(originalDocumentAuthorizationCType);
        originalDocumentAuthorizationCType
                .setOriginalDocumentAuthorizationOccurance(getAuthIds().size() > 0);

        for (String authId : getAuthIds().keySet()) {
            com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.DocumentAuthorizationCType documentAuthorizationCType = objectFactory
                    .createDocumentAuthorizationCType();
            // The type is a localized text looked up under "dss.signature_qualification." plus the
            // enum name, so QESIG reads key "dss.signature_qualification.QESIG".
            documentAuthorizationCType.setAuthorizationType(App.get().getResourceBundle()
                    .getString("dss.signature_qualification."
                            + result.getSignatureQualification(authId).name()));

            for (Blob authorizedDocument : getAuthIds().get(authId)) {
                com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.DocumentAuthorizationCType.AuthorizedDocument _authorizedDocument = objectFactory
                        .createDocumentAuthorizationCTypeAuthorizedDocument();
                _authorizedDocument.setAuthorizedDocumentName(authorizedDocument.getName());
                documentAuthorizationCType.getAuthorizedDocument().add(_authorizedDocument);
            }

            Indication signatureIndication = result.getSignatureIndication(authId);
            documentAuthorizationCType
                    .setAuthorizationState(getAuthIndicationString(signatureIndication));

            // Unlike the certificate, record times are formatted through the Central European
            // ISO-8601 formatter instead of clearing the time zone.
            XMLGregorianCalendar authorizationTime = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(FormatFactory
                            .getISO8601DateCentralEurope(result.getSigningTime(authId).getTime()));
            documentAuthorizationCType.setAuthorizationTime(authorizationTime);

            // The raw signature bytes are embedded as Base64 text.
            byte[] signatureObject = result.getSignatureObject(authId);
            documentAuthorizationCType
                    .setElectronicSignature(Base64.getEncoder().encodeToString(signatureObject));

            // The first XML report of the validation is attached, Base64-encoded, to every
            // authorization. findFirst().get() throws NoSuchElementException when no report is
            // XML.
            Blob report = result.getReports().stream().filter(blob -> blob.isXml()).findFirst().get();
            try (InputStream is = report.openStream()) {
                byte[] _report = is.readAllBytes();
                String validityVerificationResult = Base64.getEncoder().encodeToString(_report);
                documentAuthorizationCType.setValidityVerificationResult(validityVerificationResult);
            }

            XMLGregorianCalendar validationTime = DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(FormatFactory
                            .getISO8601DateCentralEurope(result.getValidationTime().getTime()));
            documentAuthorizationCType.setAuthorizationValidationTime(validationTime);

            String signatureLocation = result.getSignatureLocation(authId);
            documentAuthorizationCType
                    .setAuthorizationLocation(signatureLocation != null ? signatureLocation : "");

            documentAuthorizationCType
                    .setAuthorizationPerson(objectFactory.createDocumentAuthorizationCTypeAuthorizationPerson());
            X509Certificate signingCertificate = result.getUsedCertificate(result.getSigningCertificateId(authId));

            documentAuthorizationCType.getAuthorizationPerson()
                    .setPersonID(AuthorizationUtils.getAuthorizationPersonId(signingCertificate));
            documentAuthorizationCType.getAuthorizationPerson()
                    .setMandant(AuthorizationUtils.getAuthorizationRepresentative(signingCertificate));
            documentAuthorizationCType.getAuthorizationPerson()
                    .setMandate(AuthorizationUtils.getAuthorizationMandate(signingCertificate));

            for (String timestampId : result.getTimestampIds(authId)) {
                com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.DocumentAuthorizationCType.TimeStamp authTimestamp = objectFactory
                        .createDocumentAuthorizationCTypeTimeStamp();
                authTimestamp.setTimeStampType(
                        result.isTimestampQualified(timestampId) ? "Kvalifikovaná" : "Nekvalifikovaná");

                Indication timestampIndication = result.getTimestampIndication(timestampId);
                authTimestamp.setTimeStampState(getAuthIndicationString(timestampIndication));

                XMLGregorianCalendar timestampCreationTime = DatatypeFactory.newInstance()
                        .newXMLGregorianCalendar(FormatFactory
                                .getISO8601DateCentralEurope(result.getTimestampProductionTime(timestampId).getTime()));
                authTimestamp.setTimeStampCreated(timestampCreationTime);

                X509Certificate timestampCertificate = result.getTimestampCertificate(timestampId);
                authTimestamp.setTimeStampPublisher(
                        X509Utils.getSubjectCommonName(timestampCertificate) != null
                                ? X509Utils.getSubjectCommonName(timestampCertificate)
                                : X509Utils.getSubjectDistinguishedName(timestampCertificate));

                authTimestamp.setTimeStampValidationTime(validationTime);
                documentAuthorizationCType.getTimeStamp().add(authTimestamp);
            }

            String authExtraData = "Informácia, či použitý certifikát bol kvalifikovaný: "
                    + (result.isSigningCertificateQualified(authId) ? "áno" : "nie");
            documentAuthorizationCType.setOtherAuthorizationInfo(authExtraData);

            originalDocumentAuthorizationCType.getOriginalDocumentAuthorization()
                    .add(documentAuthorizationCType);
        }

        com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.NewDocumentInfoCType newDocumentInfoCType = objectFactory
                .createNewDocumentInfoCType();
        conversionRecord.setNewDocumentInfo(newDocumentInfoCType);

        // These values are parsed as integers from the clause XML, so the clause must carry sheet
        // and non-empty page counts even though createInitialAttestationClause never sets the page
        // count.
        newDocumentInfoCType.setNewDocumentNumberOfSheets(Integer.parseInt(XmlUtils.getXmlElementValue(
                getAttestationClauseXml(),
                "/ConversionCertificateOfElectronicDocumentToPaper/NewDocumentInfo/NewDocumentNumberOfSheets")));
        newDocumentInfoCType.setNewDocumentNonEmptyPageCount(Integer.parseInt(XmlUtils.getXmlElementValue(
                getAttestationClauseXml(),
                "/ConversionCertificateOfElectronicDocumentToPaper/NewDocumentInfo/NewDocumentNonEmptyPageCount")));

        com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper.NewDocumentInfoCType.NewDocumentPaperSize newDocumentPaperSize = objectFactory
                .createNewDocumentInfoCTypeNewDocumentPaperSize();
        newDocumentInfoCType.getNewDocumentPaperSize().add(newDocumentPaperSize);
        newDocumentPaperSize.setPaperSize(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                "/ConversionCertificateOfElectronicDocumentToPaper/NewDocumentInfo/NewDocumentPaperSize/PaperSize/Codelist/CodelistItem/ItemCode"));
        newDocumentPaperSize.setPaperSizeNumberOfSheets(Integer.parseInt(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                "/ConversionCertificateOfElectronicDocumentToPaper/NewDocumentInfo/NewDocumentPaperSize/PaperSizeNumberOfSheets")));

        // Unlike the certificate, the record keeps the ID exactly as the caller set it.
        conversionRecord.setConversionRecordEvidenceNumber(getAttestationClauseId());
        conversionRecord.setUsedDevice(toolInfo);

        XMLGregorianCalendar executionDate = DatatypeFactory.newInstance()
        .newXMLGregorianCalendar(FormatFactory.getISO8601DateCentralEurope(getConversionTime()));
        conversionRecord.setConversionExecutionDateTime(executionDate);

        conversionRecord
                .setPersonPerformingConversion(objectFactory.createPersonPerformingConversionCType());
        conversionRecord.getPersonPerformingConversion().setPersonData(objectFactory.createPersonDataCType());
        conversionRecord.getPersonPerformingConversion().getPersonData()
                .setPhysicalPerson(objectFactory.createPhysicalPersonCType());
        conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .setPersonName(objectFactory.createPersonNameCType());
        conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .getPersonName().setGivenName(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                        "/ConversionCertificateOfElectronicDocumentToPaper/PersonPerformingConversion/PersonData/PhysicalPerson/PersonName/GivenName"));
        conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .getPersonName().setFamilyName(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                        "/ConversionCertificateOfElectronicDocumentToPaper/PersonPerformingConversion/PersonData/PhysicalPerson/PersonName/FamilyName"));
        conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
                .setPosition(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                        "/ConversionCertificateOfElectronicDocumentToPaper/PersonPerformingConversion/PersonData/PhysicalPerson/Position"));

        conversionRecord.getPersonPerformingConversion().getPersonData()
                .setLegalSubject(objectFactory.createLegalSubjectCType());
        conversionRecord.getPersonPerformingConversion().getPersonData().getLegalSubject().setName(
                XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                        "/ConversionCertificateOfElectronicDocumentToPaper/PersonPerformingConversion/PersonData/LegalSubject/Name"));
        conversionRecord.getPersonPerformingConversion().getPersonData()
                .setID(objectFactory.createIDCType());
        conversionRecord.getPersonPerformingConversion().getPersonData().getID()
                .setIdentifierType(createRecordICOCType(objectFactory));
        conversionRecord.getPersonPerformingConversion().getPersonData().getID()
                .setIdentifierValue(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
                        "/ConversionCertificateOfElectronicDocumentToPaper/PersonPerformingConversion/PersonData/ID/IdentifierValue"));

        // Marshals the record under the root element produced by createConversionRecord.
        String recordStringXml = XmlUtils.marshalObject(
                objectFactory.createConversionRecord(conversionRecord),
                ConversionRecordOfElectronicDocumentToPaperCType.class);

        Blob recordXml = new MemoryBlob(recordStringXml.getBytes(StandardCharsets.UTF_8),
                getAttestationClauseId() + ".record.xml");

        // The record XML is first turned into an XML data container; a null result from the format
        // operation aborts with IllegalStateException.
        FormatOperation formatOperation = new FormatOperation(recordXml, new SimpleFormatFactory());
        formatOperation.start();
        Blob recordXdc = formatOperation.get();
        if (recordXdc == null) {
            throw new IllegalStateException("Could not create XML data container with the conversion record");
        }

        // Only the data container is signed; the certificate itself is not part of this container.
        List<DSSDocument> documentsToSign = new ArrayList<>();
        documentsToSign.add(recordXdc);

        // The proxy configuration from user data is used to reach the timestamp authority.
        TSPSource tspSource = SignOperation.createOnlineTSPSource(tsaProfile.getUrl(),
                tsaProfile.getUsername(), tsaProfile.getPassword(),
                tsaProfile.getPolicyOid(),
                UserData.getProxyConfig());

        DSSDocument signatureContainer = SignatureCreator.createASiCwithXAdES(documentsToSign, tspSource,
                getToken(),
                getKeyEntry(), false);

        ValidationContext validationContext = analyzeSignatureContainer(signatureContainer);
        // Reads the first processed timestamp; a container with no timestamp makes next() throw
        // NoSuchElementException.
        long timestampProductionTime = validationContext.getProcessedTimestamps().iterator().next()
                .getCreationDate().getTime();

        // Equal times also fail, so a conversion time of 12000 ms and a timestamp at 12000 ms
        // abort the operation.
        if (getConversionTime() >= timestampProductionTime) {
            throw new IllegalStateException("Conversion execution time (" + getConversionTime()
                    + ") is greater or equal to timestamp production time (" + timestampProductionTime + ").");
        }

        return signatureContainer;
    }

    /**
     * Describes the operation for recording: each input blob, the TSA settings, the signing
     * certificate, the clause ID and XML, the output clause and the signed record. Title.valueOf
     * throws IllegalArgumentException unless Title has a constant named after this class.
     */
    private E2P_OperationDto createDto(Blob output, Blob record) {
        List<BlobDto> inputBlobDtos = getInput().stream().map(blob -> {
            BlobDto blobDto = OperationRecorder.createBlobDto(blob, false);
            return blobDto;
        }).collect(Collectors.toList());
        SignatureParametersDto signatureParametersDto = new SignatureParametersDto(null,
                true,
                new SignatureParametersDto.TsaDto(tsaProfile.getName(), tsaProfile.getUrl(),
                        tsaProfile.getPolicyOid(), tsaProfile.getQualified(), tsaProfile.getCustom(), tsaProfile.getBillable()));
        CertificateDto certificateDto = OperationRecorder
                .createCertificateDto(getKeyEntry().getCertificate().getCertificate(), true);
        CryptoMaterialDto cryptoMaterialDto = new CryptoMaterialDto(certificateDto, null);
        AttestationClauseDto attestationClauseDto = new AttestationClauseDto(getAttestationClauseId(),
                getAttestationClauseXml());
        E2P_OperationDto.InputDto inputDto = new E2P_OperationDto.InputDto(inputBlobDtos,
                signatureParametersDto,
                cryptoMaterialDto, attestationClauseDto);
        E2P_OperationDto.OutputDto outputDto = new E2P_OperationDto.OutputDto(
                OperationRecorder.createBlobDto(output, false), OperationRecorder.createBlobDto(record, true));
        E2P_OperationDto e2p_operationDto = new E2P_OperationDto(getId(),
                Title.valueOf(getClass().getSimpleName()), inputDto, outputDto);
        return e2p_operationDto;
    }

    /**
     * Checks in order the token, the key entry, every input description, the clause ID and the
     * clause XML, each with NullPointerException when missing. It then validates and stores the
     * clause, creates and signs the record, records the DTO and returns the clause blob.
     */
    @Override
    protected Blob execute() throws Exception {
        Objects.requireNonNull(getToken(), "Token must not be null.");
        Objects.requireNonNull(getKeyEntry(), "Key entry must not be null.");
        if (getInput().stream().anyMatch(originalDocument -> getOriginalDocumentDescription(originalDocument) == null)) {
            throw new NullPointerException("Original document description must not be null.");
        }
        Objects.requireNonNull(getAttestationClauseId(), "Attestation clause ID must not be null.");
        Objects.requireNonNull(getAttestationClauseXml(), "Attestation clause XML must not be null.");

        try {
            updateMessage(App.get().getResourceBundle().getString("e2p_operation.in_progress"));

            // The clause is named after the validated input with ".xml" appended, so "doc.asice"
            // gives "doc.asice.xml".
            final Blob _output = new MemoryBlob(getAttestationClauseXml().getBytes(StandardCharsets.UTF_8),
                    result.getInput().getName() + ".xml");

            // Refuses clause XML of another form version; if the blob's metadata has no namespace
            // entry, the equals call throws NullPointerException.
            if (!_output.getMetadata().get("pyXmlRootElementNamespaceUri")
                    .equals(FORM_NAMESPACE)) {
                throw new IllegalStateException("Invalid attestation clause version");
            }

            // Schema validation happens before saving, so an invalid clause is never written to
            // outputDir.
            XmlUtils.validateXml(_output);

            final Blob output = outputDir == null ? _output : save(_output, outputDir);
            // The identifier is attached to whichever blob is returned, saved or in memory.
            output.getMetadata().put("pyEzzkIdentifier", getAttestationClauseId());

            // Signing happens here, so the PIN and token exceptions handled below mostly originate
            // in this call.
            DSSDocument recordDocument = createRecordContainer();
            // The container file name is made safe with createFilenameFromId and ends in
            // ".record.asice".
            Blob record = new MemoryBlob(recordDocument.openStream(),
                    createFilenameFromId(getAttestationClauseId()) + ".record.asice");
            setOperationDto(createDto(output, record));

            String message = App.get().getResourceBundle().getString("e2p_operation.finished");
            if (isQuestionable()) {
                message += " " + App.get().getResourceBundle()
                        .getString("e2p_operation.questionable_usability_exclamation");
            }
            updateMessage(message);

            // The clause is the operation's output; the signed record is reachable only through
            // the recorded DTO.
            return output;
        } catch (TokenActionCancelledException ex) {
            cancel(App.get().getResourceBundle().getString("operation.cancelled.by_the_user"));
            return null;
        } catch (IncorrectPinException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.pin_incorrect"), ex);
        } catch (BlockedPinException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.pin_blocked"), ex);
        } catch (PinLengthRangeException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.pin_length_range"), ex);
        } catch (TokenRemovedException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.removed"), ex);
        } catch (DSSException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("e2p_operation.error_occurred"), ex);
        }
    }
}
