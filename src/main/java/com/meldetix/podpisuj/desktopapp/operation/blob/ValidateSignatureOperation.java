/*
 * Validates the signatures in one input blob, records the run as an operation DTO and leaves a
 * localized summary as the operation's message. Each constructor sets exactly one of two things: a
 * ready service, or a service class with a profile (given, or a default chosen by class).
 * execute() first gets the service from getValidationService, which either returns the given
 * instance or builds an SW602, CEP or DSS validator; the DSS path first loads trusted lists
 * through GetTrustedListOperation. It then validates the first input at validationTime and turns
 * the known failures into OperationException. A successful run builds the DTO through createDto
 * and picks the message from the result's counts.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.docusols.rest.api.client.dto.v1_5.ValidationServiceProfile;
import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.ValidateSignatureOperationDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Indication;
import com.meldetix.docusols.rest.api.commons.enumerations.SignatureLevel;
import com.meldetix.docusols.rest.api.commons.enumerations.SignatureQualification;
import com.meldetix.docusols.rest.api.commons.enumerations.Subindication;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.BootstrapException;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.ades.VersionObsoleteException;
import com.meldetix.podpisuj.desktopapp.ades.dss.OnlineCertificateVerifier;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.ades.nases.CepValidationService;
import com.meldetix.podpisuj.desktopapp.ades.sw602.RoleNotAvailableException;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.ades.sw602.ValidationLimitException;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.operation.GetTrustedListOperation;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;

import eu.europa.esig.dss.spi.policy.SignaturePolicyProvider;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/** Validate signature operation.
 */
public class ValidateSignatureOperation extends BlobOperation<SignatureValidationResult> {

    /**
     * Non-null only when built by the first constructor; then the class and profile fields are
     * null and getValidationService returns this instance on every run.
     */
    private final SignatureValidationService signatureValidationService;
    /**
     * Non-null only when built by the second constructor; getValidationService matches it by exact
     * class equality to choose which service to construct.
     */
    private final Class<? extends SignatureValidationService> signatureValidationServiceClass;
    /**
     * Null when a ready service was given; under the second constructor it is the caller's profile
     * or the default from getDefaultValidationServiceProfile.
     */
    private final ValidationServiceProfile validationServiceProfile;
    /**
     * Passed unchanged to validate and recorded in the DTO as epoch milliseconds, or as null;
     * atCustomValidationTime treats null as "not custom".
     */
    private final Date validationTime;

    /** Gets a certificate-validity checker object based on available trusted lists.
     *
     * @return certificate-validity checker
     * @throws ExecutionException ExecutionException
     * @throws InterruptedException InterruptedException
     */
    protected static TrustedListsCertificateSource getTrustedListsCertificateSource() throws ExecutionException, InterruptedException {
        // run() is called before get() so that get() returns a finished result. Failures reach the
        // caller as the declared ExecutionException or InterruptedException, and
        // getValidationService wraps them.
        GetTrustedListOperation getTrustedListOperation = new GetTrustedListOperation(false, null);
        getTrustedListOperation.run();

        return getTrustedListOperation.get().getTrustedListsCertificateSource();
    }

    /**
     * Return true if signature validation is performed at a custom validation time.
     *
     * @return true, if at custom time
     */
    public boolean atCustomValidationTime() {
        return validationTime != null;
    }

    /** Constructs the operation with a custom signature validation service.
     *
     * @param input input
     * @param signatureValidationService signature validation service
     * @param validationTime validation time, or null
     * @param operationRecorder operation recorder
     */
    public ValidateSignatureOperation(Blob input, SignatureValidationService signatureValidationService, Date validationTime, OperationRecorder operationRecorder) {
        super(List.of(input), operationRecorder);

        // The check comes after super(...) because a Java constructor must call super first. A
        // null service fails here rather than later in execute.
        Objects.requireNonNull(signatureValidationService, "Signature validation service must not be null.");

        this.signatureValidationService = signatureValidationService;
        this.signatureValidationServiceClass = null;
        this.validationServiceProfile = null;
        this.validationTime = validationTime;

        // Sets the initial status message, which stays until execute replaces it.
        updateMessage(App.get().getResourceBundle().getString("validatesignatureoperation.ready"));
    }

    /**
     * Gets the default signature validation service profile for the specified service.
     *
     * @param signatureValidationServiceClass signature validation service class
     * @return default validation service profile
     */
    private ValidationServiceProfile getDefaultValidationServiceProfile(Class<? extends SignatureValidationService> signatureValidationServiceClass) {
        ValidationServiceProfile validationServiceProfile = new ValidationServiceProfile();

        // The SW602 class gets its own policy id, and every other class gets "podpisuj.vp.xml".
        // Only the policy id is set; environment, keystore and credentials stay unset in this
        // default.
        if (signatureValidationServiceClass.equals(SW602ValidationService.class)) {
            validationServiceProfile.setPolicyId("sk-20220215");
        }
        else {
            validationServiceProfile.setPolicyId("podpisuj.vp.xml");
        }

        return validationServiceProfile;
    }

    /** Constructs the operation with a custom signature validation service class.
     *
     * @param input input
     * @param signatureValidationServiceClass signature validation service class
     * @param validationServiceProfile signature validation service profile, or null
     * @param validationTime validation time, or null
     * @param operationRecorder operation recorder
     */
    public ValidateSignatureOperation(Blob input, Class<? extends SignatureValidationService> signatureValidationServiceClass, ValidationServiceProfile validationServiceProfile, Date validationTime, OperationRecorder operationRecorder) {
        super(List.of(input), operationRecorder);

        Objects.requireNonNull(signatureValidationServiceClass, "Signature validation service class must not be null.");

        this.signatureValidationService = null;
        this.signatureValidationServiceClass = signatureValidationServiceClass;
        // A null profile falls back to the class's default, so this field is non-null whenever the
        // class constructor was used.
        this.validationServiceProfile = validationServiceProfile != null ? validationServiceProfile : getDefaultValidationServiceProfile(signatureValidationServiceClass);
        this.validationTime = validationTime;

        updateMessage(App.get().getResourceBundle().getString("validatesignatureoperation.ready"));
    }

    /**
     * Builds the record of one finished run: the input blobs, the identity of the service that
     * ran, the per-signature results, the counts and the report blobs. Inputs are passed to
     * createBlobDto with false and reports with true.
     */
    private ValidateSignatureOperationDto createDto(SignatureValidationService service, SignatureValidationResult result) {
        // input
        List<BlobDto> inputBlobDtos = getInput().stream().map(blob -> OperationRecorder.createBlobDto(blob, false)).collect(Collectors.toList());

        // The service fields come from the instance that actually ran, so a service built from the
        // class is described by its own getters.
        ValidateSignatureOperationDto.InputDto.ServiceDto serviceDto = new ValidateSignatureOperationDto.InputDto.ServiceDto(
                service.getClass().getSimpleName(),
                service.getEnvironment(),
                service.getPolicyId(),
                service.getVersion(),
                service.isQualified()
        );
        var inputDto = new ValidateSignatureOperationDto.InputDto(
                validationTime != null ? validationTime.getTime() : null,
                serviceDto,
                inputBlobDtos
        );

        // output
        List<ValidateSignatureOperationDto.OutputDto.SummaryDto.SignatureDto> signatureDtos;
        // A null signature-id list gives a null list of signature DTOs, not an empty one.
        if (result.getSignatureIds() != null) {
            signatureDtos = new ArrayList<>();
            for (String signatureId : result.getSignatureIds()) {
                // Each enum is converted by constant name from the result's type to the DTO type,
                // so a name missing on the DTO side makes valueOf throw IllegalArgumentException.
                // Subindication, signing time, best signature time and signing certificate may be
                // null and become null. Indication, qualification and level are dereferenced
                // directly. The certificate DTO is looked up through getUsedCertificate with the
                // signing certificate id.
                var signatureDto = new ValidateSignatureOperationDto.OutputDto.SummaryDto.SignatureDto(
                        signatureId,
                        Indication.valueOf(result.getSignatureIndication(signatureId).name()),
                        result.getSignatureSubIndication(signatureId) != null ? Subindication.valueOf(result.getSignatureSubIndication(signatureId).name()) : null,
                        SignatureQualification.valueOf(result.getSignatureQualification(signatureId).name()),
                        SignatureLevel.valueOf(result.getSignatureLevel(signatureId).name()),
                        result.getSigningTime(signatureId) != null ? result.getSigningTime(signatureId).getTime() : null,
                        result.getBestSignatureTime(signatureId) != null ? result.getBestSignatureTime(signatureId).getTime() : null,
                        result.getSigningCertificateId(signatureId),
                        result.getSigningCertificateId(signatureId) != null ? OperationRecorder.createCertificateDto(result.getUsedCertificate(result.getSigningCertificateId(signatureId)), true) : null
                );
                signatureDtos.add(signatureDto);
            }
        }
        else {
            signatureDtos = null;
        }

        // The summary's time comes from the result's own validation time, not from this
        // operation's field, and is dereferenced without a null check.
        var summaryDto = new ValidateSignatureOperationDto.OutputDto.SummaryDto(
                result.getSignaturesCount(),
                result.getNumberOfPassedSignatures(),
                result.getNumberOfIndeterminateSignatures(),
                result.getNumberOfFailedSignatures(),
                signatureDtos,
                result.getValidationTime().getTime()
        );

        List<BlobDto> reportBlobDtos = new ArrayList<>();
        for (Blob reportBlob : result.getReports()) {
            reportBlobDtos.add(OperationRecorder.createBlobDto(reportBlob, true));
        }

        var outputDto = new ValidateSignatureOperationDto.OutputDto(
                summaryDto,
                reportBlobDtos
        );

        // operation
        var operationDto = new ValidateSignatureOperationDto(
                getId(),
                Title.valueOf(this.getClass().getSimpleName()),
                inputDto,
                outputDto
        );

        // The DTO title is the Title constant named after the runtime class's simple name, so a
        // subclass needs a matching constant or Title.valueOf throws.
        return operationDto;
    }

    /** Gets a signature validation service
     *
     * @return a signature validation service; throws if it cannot be constructed
     */
    private SignatureValidationService getValidationService() {
        // custom service
        if (signatureValidationService != null) {
            // A service given to the constructor is reused as-is; the profile and class dispatch
            // are skipped.
            return signatureValidationService;
        }

        // Dispatch uses exact class equality, so a subclass of any of these three classes matches
        // no branch and ends at the IllegalStateException below.
        if (signatureValidationServiceClass.equals(SW602ValidationService.class)) { // SW602
            // SW602 takes its environment, policy, keystore and credentials from the profile. The
            // keystore is stored Base64-encoded and decoded below.
            if (validationServiceProfile == null) {
                throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.no_validation_service_profile"));
            }

            // With detailed logging enabled, the service gets App.LOG_DIRECTORY; otherwise it gets
            // null. The proxy configuration is read from UserData each time a service is built.
            return new SW602ValidationService(
                    null,
                    null,
                    validationServiceProfile.getEnvironment(),
                    validationServiceProfile.getPolicyId(),
                    UserData.getDetailedLogging() ? App.LOG_DIRECTORY : null,
                    Base64.getDecoder().decode(validationServiceProfile.getAuthCertKeystore()),
                    validationServiceProfile.getAuthCertKeystorePassword(),
                    validationServiceProfile.getUsername(),
                    validationServiceProfile.getPassword(),
                    UserData.getProxyConfig()
            );
        }
        else if (signatureValidationServiceClass.equals(CepValidationService.class)) { // CEP
            // CEP is built with no arguments, so the profile plays no part on this path.
            return new CepValidationService();
        }
        else if (signatureValidationServiceClass.equals(SignatureValidator.class)) { // DSS
            // This message is shown first because loading the trusted lists can take time before
            // validation starts.
            updateMessage(App.get().getResourceBundle().getString("validatesignatureoperation.waiting_for_trusted_lists"));

            // get TSL checker
            TrustedListsCertificateSource trustedListsCertificateSource;
            try {
                // Any exception while loading, including interruption, is wrapped in one
                // OperationException with the trusted-lists error text.
                trustedListsCertificateSource = getTrustedListsCertificateSource();
            }
            catch (Exception ex) {
                throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.could_not_get_trusted_lists"), ex);
            }

            // create certificate verifier
            CertificateVerifier certificateVerifier;
            // The verifier is built on the loaded trusted lists and the user's proxy settings.
            certificateVerifier = new OnlineCertificateVerifier(trustedListsCertificateSource, UserData.getProxyConfig());

            // get signature policy provider
            SignaturePolicyProvider signaturePolicyProvider = SignatureValidator.getSignaturePolicyProvider();
            // A null provider aborts before any validator is built.
            if (signaturePolicyProvider == null) {
                throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.could_not_get_signature_policy_provider"));
            }

            // create validator
            return new SignatureValidator(certificateVerifier,
                    signaturePolicyProvider,
                    validationServiceProfile.getPolicyId());
        }
        else {
            // Reached for any class other than the three above.
            throw new IllegalStateException();
        }
    }

    @Override
    protected SignatureValidationResult execute() throws Exception {
        // The service is fetched on every execute and before the try, so its OperationException or
        // IllegalStateException propagates as thrown and is not remapped to the general error.
        var signatureValidationService = getValidationService();

        // validate signature
        SignatureValidationResult result;
        try {
            updateMessage(App.get().getResourceBundle().getString("validatesignatureoperation.in_progress"));

            // Only the first input is validated; both constructors wrap a single blob.
            result = signatureValidationService.validate(
                    getFirstInput(),
                    validationTime
            );
        }
        catch (BootstrapException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.could_not_bootstrap"), ex);
        }
        catch (VersionObsoleteException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.version_obsolete"), ex);
        }
        catch (ValidationLimitException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.validation_limit"), ex);
        }
        catch (RoleNotAvailableException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.role_not_available"), ex);
        }
        catch (UnsupportedOperationException ex) {
            // Only this exact message cancels the operation. Returning null then skips the DTO and
            // the summary message, so the cancel text remains. Any other
            // UnsupportedOperationException is reported as the general error.
            if (ex.getMessage() != null && ex.getMessage().equals("Document format not recognized/handled")) { // unsupported document format cancels the operation
                cancel(App.get().getResourceBundle().getString("validatesignatureoperation.error.format_not_recognized_handled"));
                return null;
            }
            else {
                throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.general"), ex);
            }
        }
        catch (Exception ex) {
            // This catch-all must come after the specific catches, because Java rejects a catch
            // for a subclass placed after its superclass. Exceptions that no earlier clause
            // matches get the general error text.
            throw new OperationException(App.get().getResourceBundle().getString("validatesignatureoperation.error.general"), ex);
        }

        // The DTO is recorded only after a successful validation and before the message is chosen.
        setOperationDto(createDto(signatureValidationService, result));

        // message
        String message;

        // A negative count means the result carries no details; zero means the input is unsigned.
        // A failed signature outranks an indeterminate one: with 3 signatures, 1 failed and 1
        // indeterminate, the "at_least_one_failed" text is chosen.
        if (result.getSignaturesCount() < 0) {
            message = App.get().getResourceBundle().getString("validatesignatureoperation.finished.without_details");
        }
        else if (result.getSignaturesCount() == 0) {
            message = App.get().getResourceBundle().getString("validatesignatureoperation.finished.not_signed");
        }
        else if (result.getNumberOfFailedSignatures() > 0) {
            message = App.get().getResourceBundle().getString("validatesignatureoperation.finished.at_least_one_failed");
        }
        else if (result.getNumberOfIndeterminateSignatures() > 0) {
            message = App.get().getResourceBundle().getString("validatesignatureoperation.finished.none_failed_at_least_one_indeterminate");
        }
        else {
            message = App.get().getResourceBundle().getString("validatesignatureoperation.finished.all_passed");
        }

        if (atCustomValidationTime()) {
            // Only a trailing period is replaced. "Validation finished." becomes "Validation
            // finished (<custom-time text>)."; a message without a final period is left unchanged.
            message = message.replaceFirst("\\.$", " (" + App.get().getResourceBundle().getString("validatesignatureoperation.finished.at_custom_validation_time") + ").");
        }

        updateMessage(message);

        return result;
    }
}
