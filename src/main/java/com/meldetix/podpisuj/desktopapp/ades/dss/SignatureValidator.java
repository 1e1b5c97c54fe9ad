/*
 * Validates signed documents with the DSS library and exposes the results through the
 * SignatureValidationService and SignatureValidationResult interfaces. The constructor fixes the
 * certificate verifier, an optional signature policy provider and the ETSI validation policy.
 * validate configures a SignedDocumentValidator from these and wraps the produced Reports and
 * AdvancedSignature objects in a Result. Result answers per-signature and per-timestamp queries by
 * reading the simple report, detailed report and diagnostic data, and it extracts raw signature
 * bytes from the signature objects. getReports builds XML and PDF reports on first call, rendering
 * PDFs through XSLT and Apache FOP, and caches them.
 */
package com.meldetix.podpisuj.desktopapp.ades.dss;

import com.meldetix.podpisuj.desktopapp.ades.SignatureRevision;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.BlobType;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;

import eu.europa.esig.dss.cades.validation.CAdESSignature;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TrustServiceWrapper;
import eu.europa.esig.dss.diagnostic.jaxb.XmlPolicy;
import eu.europa.esig.dss.diagnostic.jaxb.XmlSignatureScope;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustService;
import eu.europa.esig.dss.diagnostic.jaxb.XmlTrustServiceProvider;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignatureQualification;
import eu.europa.esig.dss.enumerations.SubIndication;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.enumerations.ValidationLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.policy.ValidationPolicy;
import eu.europa.esig.dss.pades.validation.ByteRange;
import eu.europa.esig.dss.pades.validation.PAdESSignature;
import eu.europa.esig.dss.policy.EtsiValidationPolicyFactory;
import eu.europa.esig.dss.spi.policy.SignaturePolicyProvider;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.process.qualification.trust.ServiceTypeIdentifier;
import eu.europa.esig.dss.validation.process.qualification.trust.TrustServiceStatus;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.validation.XAdESSignature;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.configuration.DefaultConfigurationBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SignatureValidator implements SignatureValidationService {

    /**
     * The anonymous subclass's enclosing class is SignatureValidator, so the logger is named after
     * this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {

    }.getClass().getEnclosingClass());

    private final CertificateVerifier certificateVerifier;

    private final SignaturePolicyProvider signaturePolicyProvider;

    /**
     * Resource name of a validation policy file; passing it to the constructor loads
     * "/ades/dss/validationpolicy/podpisuj.vp.xml" from the classpath.
     */
    public static final String PODPISUJ_VALIDATION_POLICY_ID = "podpisuj.vp.xml";

    /**
     * Null when the DSS default ETSI validation policy is in use, so getPolicyId then returns
     * null.
     */
    private final String validationPolicyId;

    /**
     * Loaded once in the constructor and passed to every validateDocument call made by validate.
     */
    private final ValidationPolicy validationPolicy;

    /**
     * Creates a signature policy provider from the bundled (part 3) signature policies.
     *
     * @return the provider, or null if it could not be created
     */
    public static SignaturePolicyProvider getSignaturePolicyProvider() {
        // All part 3 resources, the properties index and the policy files it lists, are resolved
        // relative to this classpath folder.
        var policiesPathPrefix = "/ades/dss/signaturepolicies/part3/";
        var properties = new Properties();

        // If the properties resource is missing, the stream is null and properties.load throws;
        // the outer catch logs it and the method returns null.
        try (var propertyFileStream = SignatureValidator.class.getResourceAsStream(policiesPathPrefix + "signaturepolicies-part3.properties")) {
            properties.load(propertyFileStream);

            var signaturePoliciesById = new HashMap<String, DSSDocument>();
            var signaturePoliciesByUrl = new HashMap<String, DSSDocument>();

            // Each property maps a policy identifier to a file name under the same folder;
            // IOException is caught inside the lambda because forEach cannot throw checked
            // exceptions, so one unreadable file is logged and skipped while the rest still load.
            properties.forEach((k, v) -> {
                var key = k.toString();
                var value = v.toString();
                try (var policyFileStream = SignatureValidator.class.getResourceAsStream(policiesPathPrefix + value)) {
                    DSSDocument policy = new InMemoryDocument(policyFileStream);
                    // Keys beginning with "http" are treated as policy URLs and all other keys as
                    // policy identifiers, so DSS can look a policy up by either form the signature
                    // references.
                    if (key.startsWith("http")) {
                        signaturePoliciesByUrl.put(key, policy);
                    } else {
                        signaturePoliciesById.put(key, policy);
                    }
                } catch (IOException ex) {
                    logger.error("Could not process signature policy (part 3): " + policiesPathPrefix + value);
                }
            });

            // Only reached once the property loop has finished, so the provider receives both maps
            // fully populated.
            var signaturePolicyProvider = new SignaturePolicyProvider();
            signaturePolicyProvider.setSignaturePoliciesById(signaturePoliciesById);
            signaturePolicyProvider.setSignaturePoliciesByUrl(signaturePoliciesByUrl);

            return signaturePolicyProvider;

        } catch (Exception ex) {
            logger.error("Error creating signature policy provider", ex);
        }
        return null;
    }

    /**
     * The certificate verifier is mandatory, the signature policy provider may be null and is then
     * simply not set on the validator, and a null validationPolicyId selects the DSS default
     * policy.
     */
    public SignatureValidator(CertificateVerifier certificateVerifier, SignaturePolicyProvider signaturePolicyProvider,
            String validationPolicyId) {
        Objects.requireNonNull(certificateVerifier, "Certificate verifier must not be null.");
        this.certificateVerifier = certificateVerifier;
        this.signaturePolicyProvider = signaturePolicyProvider;

        try {
            if (validationPolicyId == null) {
                validationPolicy = new EtsiValidationPolicyFactory().loadDefaultValidationPolicy();
            } else {
                // The id is used directly as a file name under "/ades/dss/validationpolicy/"; an
                // id with no matching resource yields a null stream and an
                // IllegalArgumentException instead of a failure inside the policy factory.
                try (var policyDataStream = SignatureValidator.class.getResourceAsStream("/ades/dss/validationpolicy/" + validationPolicyId)) {
                    if (policyDataStream == null) {
                        throw new IllegalArgumentException("Unexpected validation policy id " + validationPolicyId + ".");
                    }
                    validationPolicy = new EtsiValidationPolicyFactory().loadValidationPolicy(policyDataStream);
                }
            }
            // Assigned only after the policy loaded, so an instance never reports a policy id
            // whose policy failed to load.
            this.validationPolicyId = validationPolicyId;
        } catch (IOException ex) {
            // IOException from reading or closing the policy stream is rethrown unchecked, which
            // keeps construction free of checked exceptions.
            throw new IllegalStateException(ex);
        }
    }

    public SignatureValidator() {
        // Uses an empty TrustedListsCertificateSource, no signature policy provider and the
        // default validation policy.
        this(new OnlineCertificateVerifier(new TrustedListsCertificateSource(), null), null, null);
    }

    @Override
    public boolean canBootstrap() {
        return true;
    }

    @Override
    public String getEnvironment() {
        return null;
    }

    @Override
    public String getPolicyId() {
        return validationPolicyId;
    }

    @Override
    public String getVersion() {
        // Fixed version string this service reports about itself.
        return "6.4";
    }

    @Override
    public boolean isQualified() {
        return false;
    }

    @Override
    public SignatureValidationResult validate(Blob input, Date validationTime) {
        Objects.requireNonNull(input, "Blob to validate must not be null.");
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(input);
        // With a null time the validator keeps its own default validation time.
        if (validationTime != null) {
            validator.setValidationTime(validationTime);
        }
        // ARCHIVAL_DATA runs the fullest DSS validation level, which covers long-term validation
        // data such as archive timestamps that Result later queries.
        validator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);
        validator.setCertificateVerifier(certificateVerifier);
        // Only certificate binaries are embedded in the diagnostic data; getUsedCertificate and
        // getTimestampCertificate rely on those binaries to rebuild X509Certificate objects.
        validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_CERTIFICATES_ONLY);
        if (signaturePolicyProvider != null) {
            validator.setSignaturePolicyProvider(signaturePolicyProvider);
        }
        // Validation runs before getSignatures is read on the next line, so Result receives the
        // signatures of the document just validated.
        var reports = validator.validateDocument(validationPolicy);
        return new Result(input, validator.getSignatures(), reports);
    }

    /**
     * Immutable view over one validation run, except for the lazily built report list; every
     * signature or timestamp id passed in is expected to come from getSignatureIds or
     * getTimestampIds of the same instance.
     */
    public static class Result implements SignatureValidationResult {

        /**
         * Returned unchanged by getInput.
         */
        private final Blob input;

        /**
         * Signature objects from the validator, searched by id when raw signature bytes are
         * requested.
         */
        private final List<AdvancedSignature> advancedSignatures;

        /**
         * Source of every indication, qualification, time and certificate answer, and of the XML
         * reports.
         */
        private final Reports dssReports;

        /**
         * Null until getReports first runs, then holds the cached report blobs.
         */
        private List<Blob> blobReports;

        /**
         * Blob names of the XML reports; the PDF reports take these names with ".pdf" appended,
         * for example "simple-report.xml.pdf".
         */
        private static final String REPORT_NAME_SIMPLE_REPORT = "simple-report.xml";
        private static final String REPORT_NAME_DETAILED_REPORT = "detailed-report.xml";
        private static final String REPORT_NAME_DIAGNOSTIC_DATA = "diagnostic-data.xml";
        private static final String REPORT_NAME_ETSI_REPORT = "etsi-report.xml";

        Result(Blob input, List<AdvancedSignature> advancedSignatures, Reports dssReports) {
            this.input = input;
            this.advancedSignatures = advancedSignatures;
            this.dssReports = dssReports;
        }

        @Override
        public boolean isQualified() {
            return false;
        }

        @Override
        public Blob getInput() {
            return input;
        }

        @Override
        public Date getValidationTime() {
            return dssReports.getSimpleReport().getValidationTime();
        }

        @Override
        public int getSignaturesCount() {
            return dssReports.getSimpleReport().getSignaturesCount();
        }

        @Override
        public int getNumberOfFailedSignatures() {
            // Any indication other than TOTAL_PASSED or INDETERMINATE counts as failed, so each id
            // falls into exactly one of the failed, indeterminate and passed counts; for
            // indications TOTAL_PASSED, INDETERMINATE and TOTAL_FAILED the three counts are 1, 1
            // and 1 and sum to the id count.
            return (int) getSignatureIds().stream()
                    .filter(signatureId -> getSignatureIndication(signatureId) != Indication.TOTAL_PASSED &&
                    getSignatureIndication(signatureId) != Indication.INDETERMINATE).count();
        }

        @Override
        public int getNumberOfIndeterminateSignatures() {
            return (int) getSignatureIds().stream().filter(signatureId
                    -> getSignatureIndication(signatureId) == Indication.INDETERMINATE).count();
        }

        @Override
        public int getNumberOfPassedSignatures() {
            return (int) getSignatureIds().stream().filter(signatureId -> getSignatureIndication(signatureId)
                    == Indication.TOTAL_PASSED).count();
        }

        @Override
        public int getNumberOfQualifiedSignatures() {
            // Only the QESIG and QESEAL qualifications count; other qualification levels are
            // excluded.
            return (int) getSignatureIds().stream().filter(signatureId -> getSignatureQualification(signatureId)
                    == SignatureQualification.QESIG
                    || getSignatureQualification(signatureId) == SignatureQualification.QESEAL).count();
        }

        @Override
        public List<String> getSignatureIds() {
            return dssReports.getSimpleReport().getSignatureIdList();
        }

        @Override
        public byte[] getSignatureObject(String signatureId) {
            // Takes the first signature whose id matches; an unknown id leaves the list empty and
            // get(0) throws IndexOutOfBoundsException.
            var ades = advancedSignatures.stream().filter(advancedSignature
                    -> advancedSignature.getId().equals(signatureId)).collect(Collectors.toList()).get(0);
            byte[] signatureObject;
            switch (ades.getSignatureForm()) {
                case CAdES:
                    // CAdES and PAdES both yield the encoded CMS SignedData of the signature.
                    signatureObject = ((CAdESSignature) ades).getCMS().getEncoded();
                    break;
                case PAdES:
                    signatureObject = ((PAdESSignature) ades).getCMS().getEncoded();
                    break;
                case XAdES:
                    try {
                        // XAdES yields the ds:Signature element serialized to bytes by an identity
                        // transform from the DSS secure transformer factory.
                        var transformer = DomUtils.getSecureTransformerFactory().newTransformer();
                        var domSource = new DOMSource(((XAdESSignature) ades).getSignatureElement());
                        try (var outputStream = new ByteArrayOutputStream()) {
                            var result = new StreamResult(outputStream);
                            transformer.transform(domSource, result);
                            signatureObject = outputStream.toByteArray();
                        }
                        // Leaves the switch once signatureObject is set; without it control would
                        // fall into the default case and throw.
                        break;
                    } catch (IOException | TransformerException ex) {
                        throw new RuntimeException(ex);
                    }
                // Any other signature form is rejected.
                default:
                    throw new IllegalStateException();
            }
            return signatureObject;
        }

        @Override
        public byte[] getSignatureValue(String signatureId) {
            var ades = advancedSignatures.stream().filter(advancedSignature
                    -> advancedSignature.getId().equals(signatureId)).collect(Collectors.toList()).get(0);
            byte[] signatureValue;
            switch (ades.getSignatureForm()) {
                case CAdES:
                    var cades_signers = ((CAdESSignature) ades).getCMS().getSignerInfos().getSigners();
                    // The value is read from a single SignerInformation, so CMS data holding zero
                    // or several signers is rejected rather than guessed at.
                    if (cades_signers.size() != 1) {
                        throw new IllegalArgumentException("Illegal number of signers in CmsSignedData. Expected 1," +
                                " got " + cades_signers.size() + ".");
                    }
                    // SignerInformation.getSignature returns the raw signature value bytes of that
                    // signer.
                    signatureValue = cades_signers.iterator().next().getSignature();
                    break;
                case PAdES:
                    var pades_signers = ((PAdESSignature) ades).getCMS().getSignerInfos().getSigners();
                    if (pades_signers.size() != 1) {
                        throw new IllegalArgumentException("Illegal number of signers in CmsSignedData. Expected 1," +
                                " got " + pades_signers.size() + ".");
                    }
                    signatureValue = pades_signers.iterator().next().getSignature();
                    break;
                case XAdES:
                    var signatureValueElement = DomUtils.getElement(
                            ((XAdESSignature) ades).getSignatureElement(), "./ds:SignatureValue");
                    // All whitespace is removed before decoding because the base64 text inside
                    // ds:SignatureValue may be line-wrapped, which the basic decoder would reject;
                    // for example "AB\nCD" becomes "ABCD".
                    signatureValue = Base64.getDecoder().decode(
                            signatureValueElement.getTextContent().replaceAll("\\s", ""));
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return signatureValue;
        }

        @Override
        public SignatureForm getSignatureForm(String signatureId) {
            // The form follows from the reported signature format, for example PAdES_BASELINE_B
            // gives PAdES.
            return getSignatureLevel(signatureId).getSignatureForm();
        }

        @Override
        public SignatureLevel getSignatureLevel(String signatureId) {
            return dssReports.getSimpleReport().getSignatureFormat(signatureId);
        }

        @Override
        public boolean isSignatureBaseline(String signatureId) {
            // Matching starts at index 1, skipping the form letter, so names such as
            // XAdES_BASELINE_B or PAdES_BASELINE_LTA match while CAdES_BES does not.
            return getSignatureLevel(signatureId).name().startsWith("AdES_BASELINE_", 1);
        }

        @Override
        public boolean isSignatureSeal(String signatureId) {
            // True for any qualification whose enum name contains "SEAL", for example QESEAL.
            return dssReports.getSimpleReport().getSignatureQualification(signatureId).name().contains("SEAL");
        }

        @Override
        public Indication getSignatureIndication(String signatureId) {
            // Reads the final indication from the detailed report; the passed, failed and
            // indeterminate counts are built on this method.
            return dssReports.getDetailedReport().getFinalIndication(signatureId);
        }

        @Override
        public SubIndication getSignatureSubIndication(String signatureId) {
            return dssReports.getDetailedReport().getFinalSubIndication(signatureId);
        }

        @Override
        public List<String> getValidationErrors(String signatureId) {
            // AdES validation errors come first, followed by qualification errors, both from the
            // simple report as plain message text.
            List<String> messages = new ArrayList<>();
            dssReports.getSimpleReport().getAdESValidationErrors(signatureId).forEach(message -> messages.add(message.getValue()));
            dssReports.getSimpleReport().getQualificationErrors(signatureId).forEach(message -> messages.add(message.getValue()));
            return messages;
        }

        @Override
        public List<String> getValidationWarnings(String signatureId) {
            // Same ordering as getValidationErrors: AdES warnings first, then qualification
            // warnings.
            List<String> messages = new ArrayList<>();
            dssReports.getSimpleReport().getAdESValidationWarnings(signatureId).forEach(message -> messages.add(message.getValue()));
            dssReports.getSimpleReport().getQualificationWarnings(signatureId).forEach(message -> messages.add(message.getValue()));
            return messages;
        }

        @Override
        public SignatureQualification getSignatureQualification(String signatureId) {
            return dssReports.getSimpleReport().getSignatureQualification(signatureId);
        }

        @Override
        public Date getSigningTime(String signatureId) {
            return dssReports.getSimpleReport().getSigningTime(signatureId);
        }

        @Override
        public Date getBestSignatureTime(String signatureId) {
            return dssReports.getSimpleReport().getBestSignatureTime(signatureId);
        }

        @Override
        public Optional<XmlPolicy> getSignaturePolicy(String signatureId) {
            // Builds a new XmlPolicy carrying only the policy id and URL from the diagnostic data;
            // no other XmlPolicy fields are set.
            if (dssReports.getDiagnosticData().getSignatureById(signatureId).isPolicyPresent()) {
                var xmlPolicy = new XmlPolicy();
                xmlPolicy.setId(dssReports.getDiagnosticData().getSignatureById(signatureId).getPolicyId());
                xmlPolicy.setUrl(dssReports.getDiagnosticData().getSignatureById(signatureId).getPolicyUrl());
                return Optional.of(xmlPolicy);
            }
            return Optional.empty();
        }

        @Override
        public List<XmlSignatureScope> getSignatureScopes(String signatureId) {
            return dssReports.getDiagnosticData().getSignatureById(signatureId).getSignatureScopes();
        }

        @Override
        public SignatureRevision getSignatureRevision(String signatureId) {
            // Only PAdES signatures have a PDF revision; every other form returns null.
            if (getSignatureForm(signatureId) == SignatureForm.PAdES) {
                var signatureWrapper = dssReports.getDiagnosticData().getSignatureById(signatureId);
                // The four byte range values are converted from the diagnostic data's numbers with
                // intValue and checked by ByteRange.validate before the range is handed out.
                var byteRange = new ByteRange(new int[]{
                    signatureWrapper.getPDFRevision().getSignatureByteRange().get(0).intValue(),
                    signatureWrapper.getPDFRevision().getSignatureByteRange().get(1).intValue(),
                    signatureWrapper.getPDFRevision().getSignatureByteRange().get(2).intValue(),
                    signatureWrapper.getPDFRevision().getSignatureByteRange().get(3).intValue()});
                byteRange.validate();
                return new SignatureRevision() {
                    @Override
                    public ByteRange getByteRange() {
                        return byteRange;
                    }

                    @Override
                    public Boolean hasFurtherChanges() {
                        // This implementation reports no value for further changes after the
                        // signed revision.
                        return null;
                    }

                    @Override
                    public Object getSignatureRevisionRepresentation() {
                        // The diagnostic SignatureWrapper is exposed as the revision's
                        // representation.
                        return signatureWrapper;
                    }
                };
            }
            return null;
        }

        @Override
        public String getSignatureLocation(String signatureId) {
            // Returns null when no signature production place is present; a present place whose
            // fields are all empty yields an empty string.
            if (dssReports.getDiagnosticData().getSignatureById(signatureId).isSignatureProductionPlacePresent()) {
                var location = new StringBuilder();
                var signatureWrapper = dssReports.getDiagnosticData().getSignatureById(signatureId);
                // The street address takes precedence; the first postal address line is used only
                // when the street is null or empty.
                if (signatureWrapper.getStreetAddress() != null && !signatureWrapper.getStreetAddress().isEmpty()) {
                    location.append(signatureWrapper.getStreetAddress());
                }
                else if (!signatureWrapper.getPostalAddress().isEmpty() &&
                        signatureWrapper.getPostalAddress().get(0) != null &&
                        !signatureWrapper.getPostalAddress().get(0).isEmpty()) {
                    location.append(signatureWrapper.getPostalAddress().get(0));
                }
                // City, postal code, state or province and country follow in that order, each
                // non-empty part separated by ", ", for example "Street 1, City, 12345, Country".
                if (signatureWrapper.getCity() != null && !signatureWrapper.getCity().isEmpty()) {
                    if (location.length() > 0) {
                        location.append(", ");
                    }
                    location.append(signatureWrapper.getCity());
                }
                if (signatureWrapper.getPostalCode() != null && !signatureWrapper.getPostalCode().isEmpty()) {
                    if (location.length() > 0) {
                        location.append(", ");
                    }
                    location.append(signatureWrapper.getPostalCode());
                }
                if (signatureWrapper.getStateOrProvince() != null && !signatureWrapper.getStateOrProvince().isEmpty()) {
                    if (location.length() > 0) {
                        location.append(", ");
                    }
                    location.append(signatureWrapper.getStateOrProvince());
                }
                if (signatureWrapper.getCountryName() != null && !signatureWrapper.getCountryName().isEmpty()) {
                    if (location.length() > 0) {
                        location.append(", ");
                    }
                    location.append(signatureWrapper.getCountryName());
                }
                return location.toString();
            }
            return null;
        }

        @Override
        public List<String> getSignatureCertificateChainIds(String signatureId) {
            // The chain is ordered with the signing certificate first.
            var chain = dssReports.getDiagnosticData().getSignatureCertificateChain(signatureId);
            // The chain's first id must equal the signing certificate id reported separately; an
            // empty chain passes only when that id is also null, and any mismatch throws
            // IllegalStateException.
            if (!Objects.equals(chain.isEmpty() ? null : chain.get(0).getId(),
                    dssReports.getDiagnosticData().getSigningCertificateId(signatureId))) {
                throw new IllegalStateException("Signing certificate id from the chain (" +
                        (chain.isEmpty() ? null : chain.get(0)) + ") differs from the directly obtained id (" +
                        dssReports.getDiagnosticData().getSigningCertificateId(signatureId) + ")");
            }
            return chain.stream().map(CertificateWrapper::getId).collect(Collectors.toList());
        }

        @Override
        public String getSigningCertificateId(String signatureId) {
            // Goes through the chain method so the consistency check above also guards this
            // answer.
            var chain = getSignatureCertificateChainIds(signatureId);
            return chain.isEmpty() ? null : chain.get(0);
        }

        @Override
        public List<XmlTrustServiceProvider> getSigningCertificateTrustServiceProviders(String signatureId) {
            // Looks up the signing certificate in the diagnostic data and returns the trust
            // service providers recorded for it.
            return dssReports.getDiagnosticData().getUsedCertificateById(
                    getSigningCertificateId(signatureId)).getTrustServiceProviders();
        }

        @Override
        public boolean isSigningCertificateQualified(String signatureId) {
            var certificateIds = getSignatureCertificateChainIds(signatureId);
            // A chain of one certificate has no issuer to check and is reported as not qualified.
            if (certificateIds.size() > 1) {
                var signingCertificate = dssReports.getDiagnosticData().getUsedCertificateById(certificateIds.get(0));
                // The signing certificate must declare QC compliance before its issuer is examined
                // at all.
                if (signingCertificate.isQcCompliance()) {
                    var issuerCertificate = dssReports.getDiagnosticData().getUsedCertificateById(certificateIds.get(1));
                    // Qualified if the issuer is a granted qualified CA service of the signing certificate's providers
                    var trustServices = getSigningCertificateTrustServiceProviders(signatureId).stream()
                            .map(XmlTrustServiceProvider::getTrustServices).flatMap(Collection::stream)
                            .collect(Collectors.toList());
                    // Matches the issuer by entity key against the flattened trust services of all
                    // providers, requiring the CA/QC service type and granted status; for example
                    // a granted CA/QC service whose identifier matches the issuer gives true.
                    var found = trustServices.stream().anyMatch(trustService -> trustService.getServiceDigitalIdentifier().getEntityKey().
                            equals(issuerCertificate.getEntityKey()) &&
                            trustService.getServiceType().equals(ServiceTypeIdentifier.CA_QC.getUri()) &&
                            trustService.getStatus().equals(TrustServiceStatus.GRANTED.getUri()));
                    return found;
                }
                return false;
            }
            return false;
        }

        @Override
        public X509Certificate getUsedCertificate(String certificateId) {
            // Builds the certificate from the binaries kept in diagnostic data, which exist
            // because validate extracts certificates.
            return SignatureValidationResult.loadCertificate(dssReports.getDiagnosticData().getUsedCertificateById(certificateId).getBinaries());
        }

        @Override
        public List<String> getTimestampIds(String signatureId) {
            return dssReports.getDiagnosticData().getSignatureById(signatureId).getTimestampIdsList();
        }

        @Override
        public Indication getTimestampIndication(String timestampId) {
            // Uses the basic timestamp validation result of the detailed report, not a full
            // signature-style validation.
            return dssReports.getDetailedReport().getBasicTimestampValidationIndication(timestampId);
        }

        @Override
        public SubIndication getTimestampSubIndication(String timestampId) {
            return dssReports.getDetailedReport().getBasicTimestampValidationSubIndication(timestampId);
        }

        @Override
        public Date getTimestampProductionTime(String timestampId) {
            return dssReports.getDiagnosticData().getTimestampById(timestampId).getProductionTime();
        }

        @Override
        public X509Certificate getTimestampCertificate(String timestampId) {
            // Rebuilds the timestamp's signing certificate from its binaries in the diagnostic
            // data.
            return SignatureValidationResult.loadCertificate(
                    dssReports.getDiagnosticData().getTimestampById(timestampId).getSigningCertificate().getBinaries());
        }

        @Override
        public boolean isTimestampQualified(String timestampId) {
            var trustServices = dssReports.getDiagnosticData().getTimestampById(timestampId).
                    getSigningCertificate().getTrustServices();
            // Qualified when any trust service of the timestamp signing certificate has the
            // TSA/QTST type and granted status.
            return trustServices.stream().anyMatch(trustServiceWrapper -> trustServiceWrapper.getType().
                            equals(ServiceTypeIdentifier.TSA_QTST.getUri()) &&
                    trustServiceWrapper.getStatus().equals(TrustServiceStatus.GRANTED.getUri()));
        }

        @Override
        public boolean isTimestampArchive(String timestampId) {
            // A timestamp counts as an archive timestamp whenever an archive timestamp type is
            // recorded for it.
            return !(dssReports.getDiagnosticData().getTimestampById(timestampId).getArchiveTimestampType() == null);
        }

        @Override
        public List<Blob> getReports() {

            // Reports are built once and cached; later calls return the same list.
            if (blobReports == null) {
                blobReports = new ArrayList<>();
                // Report order is simple XML, simple PDF, detailed XML, detailed PDF, diagnostic
                // data XML and ETSI validation report XML, six blobs in all.
                blobReports.add(new MemoryBlob(dssReports.getXmlSimpleReport().getBytes(StandardCharsets.UTF_8),
                        REPORT_NAME_SIMPLE_REPORT));
                try {
                    // The PDF is rendered from the blob added just before, which is the simple
                    // report XML.
                    blobReports.add(createPdfSimpleReport(blobReports.get(blobReports.size() - 1)));
                } catch (Exception ex) {
                    throw new RuntimeException("Could not create PDF simple report.", ex);
                }
                blobReports.add(new MemoryBlob(dssReports.getXmlDetailedReport().getBytes(StandardCharsets.UTF_8),
                        REPORT_NAME_DETAILED_REPORT));
                try {
                    // Likewise rendered from the detailed report XML added just before.
                    blobReports.add(createPdfDetailedReport(blobReports.get(blobReports.size() - 1)));
                } catch (Exception ex) {
                    throw new RuntimeException("Could not create PDF detailed report.", ex);
                }
                blobReports.add(new MemoryBlob(dssReports.getXmlDiagnosticData().getBytes(StandardCharsets.UTF_8),
                        REPORT_NAME_DIAGNOSTIC_DATA));
                blobReports.add(new MemoryBlob(dssReports.getXmlValidationReport().getBytes(StandardCharsets.UTF_8),
                        REPORT_NAME_ETSI_REPORT));
            }
            return blobReports;
        }

        /**
         * Synchronized and static, so PDF rendering runs one call at a time across all Result
         * instances; a new FopFactory is configured from OSUtils.FOP_CONFIG on every call, with
         * the current directory as base URI.
         */
        private synchronized static Blob createPdfReport(Blob report, String transformation) throws
                IOException, FOPException, TransformerException, ConfigurationException {

            try (var reportStream = report.openStream()) {

                var reportText = new String(reportStream.readAllBytes(), StandardCharsets.UTF_8);

                FopFactoryBuilder builder = new FopFactoryBuilder(new File(".").toURI());
                try (var cfgStream = new ByteArrayInputStream(OSUtils.FOP_CONFIG.getBytes(StandardCharsets.UTF_8))) {
                    builder.setConfiguration(new DefaultConfigurationBuilder().build(cfgStream));
                }
                FopFactory fopFactory = builder.build();
                FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

                try (var outputStream = new ByteArrayOutputStream()) {

                    // FOP writes the PDF into outputStream while the XSLT output is fed to its SAX
                    // handler.
                    Fop fop = fopFactory.newFop("application/pdf", foUserAgent, outputStream);
                    javax.xml.transform.Result result = new SAXResult(fop.getDefaultHandler());

                    // Only the first xsl:attribute that sets font-family to plain sans-serif is
                    // rewritten to "Arial, sans-serif"; later occurrences stay unchanged.
                    transformation = transformation.replaceFirst("(<xsl:attribute name=\"font-family\">)sans-serif(</xsl:attribute>)",
                            "$1Arial, sans-serif$2");
                    try (var transformationStringReader = new StringReader(transformation)) {
                        Templates templates = DomUtils.getSecureTransformerFactory().
                                newTemplates(new StreamSource(transformationStringReader));
                        Transformer transformer = templates.newTransformer();

                        try (var reportTextStringReader = new StringReader(reportText)) {
                            transformer.transform(new StreamSource(reportTextStringReader), result);
                            // The buffer is read only after transform returns, when FOP has
                            // finished writing the document.
                            return new MemoryBlob(outputStream.toByteArray(), report.getName() + ".pdf",
                                    BlobType.APPLICATION_PDF);
                        }
                    }
                }
            }
        }

        private Blob createPdfSimpleReport(Blob xmlSimpleReport) throws
                IOException, FOPException, TransformerException, ConfigurationException {

            try (var xsltStream = SignatureValidator.class.getResourceAsStream("/xslt/pdf/simple-report.xslt")) {
                // The stylesheet bytes are decoded with the platform default charset, whereas the
                // report text is decoded as UTF-8.
                var transformation = new String(xsltStream.readAllBytes());
                var blob = createPdfReport(xmlSimpleReport, transformation);
                return blob;
            }
        }

        private Blob createPdfDetailedReport(Blob xmlDetailedReport) throws
                IOException, FOPException, TransformerException, ConfigurationException {

            try (var xsltStream = SignatureValidator.class.getResourceAsStream("/xslt/pdf/detailed-report.xslt")) {
                // Same path as the simple report, using the detailed report stylesheet.
                var transformation = new String(xsltStream.readAllBytes());
                var blob = createPdfReport(xmlDetailedReport, transformation);
                return blob;
            }
        }
    }
}
