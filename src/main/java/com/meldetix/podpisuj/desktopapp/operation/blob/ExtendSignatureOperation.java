/*
 * Extends the signatures of one validated document to baseline T, or to LTA when requested, using
 * a timestamp from the chosen TSA profile. The constructor takes the validated document as its
 * single input and runs isExtendable on the validation result, so an unsuitable document is
 * cancelled at once rather than failing later. execute picks the PAdES, XAdES-in-ASiC or
 * CAdES-in-ASiC extender. It keeps the output in memory or saves it to the output directory, then
 * records a DTO describing the input, the parameters and the output.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.docusols.rest.api.client.dto.v1_5.TsaProfile;
import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.ExtendSignatureOperationDto;
import com.meldetix.docusols.rest.api.commons.SignatureParametersDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationResult;
import com.meldetix.podpisuj.desktopapp.ades.dss.OnlineCertificateVerifier;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureExtender;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;

import eu.europa.esig.dss.alert.exception.AlertException;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ExtendSignatureOperation extends BlobToBlobOperation {
    private final SignatureValidationResult result;
    private final File outputDir;
    private final TsaProfile tsaProfile;
    private final boolean extendToLta;

    public SignatureValidationResult getResult() {
        return this.result;
    }

    public File getOutputDir() {
        return this.outputDir;
    }
    
    /**
     * Returns false when there are no signatures or an expired B-level signature exists.
     * Otherwise, for T every signature must be B or T in CAdES, PAdES or XAdES and not
     * TOTAL_FAILED. For LTA every signature must already be T and TOTAL_PASSED. Example: one
     * PAdES_BASELINE_B signature with a still valid certificate and an INDETERMINATE indication
     * gives true for T and false for LTA.
     */
    public static boolean isExtendable(SignatureValidationResult result, boolean extendToLta) {
        // a B-level signature whose signing certificate has already expired cannot be extended
        if (result.getSignaturesCount() > 0 && !result.getSignatureIds().stream()
                .anyMatch(id -> result.getSignatureLevel(id).name().matches("[CPX]AdES_BASELINE_B") &&
                        Instant.now().isAfter(result.getUsedCertificate(result.getSigningCertificateId(id)).getNotAfter().toInstant())))
            if (!extendToLta) {
                return result.getSignatureIds().stream()
                        .allMatch(id -> result.getSignatureIndication(id) != Indication.TOTAL_FAILED && result.getSignatureLevel(id).name().matches("[CPX]AdES_BASELINE_[BT]"));
            } else {
                return result.getSignatureIds().stream()
                        .allMatch(id -> result.getSignatureIndication(id) == Indication.TOTAL_PASSED && result.getSignatureLevel(id).name().matches("[CPX]AdES_BASELINE_T"));
            }
        else {
            return false;
        }
    }

    /**
     * Creates a new extend signature operation.
     * 
     * @param result the result of the validation of the document to extend.
     * @param outputDir an output directory to save the extended signature to, use {@code null} to keep the result in memory.
     * @param tsaProfile a TSA profile
     * 
     * @throws NullPointerException if the validation result is {@code null}.
     */
    public ExtendSignatureOperation(SignatureValidationResult result, File outputDir,
                                    TsaProfile tsaProfile, boolean extendToLta, OperationRecorder operationRecorder) {
        // Calling result.getInput() is what throws NullPointerException for a null result, before
        // the TSA profile check runs or any field is set.
        super(List.of(result.getInput()), operationRecorder);
        Objects.requireNonNull(tsaProfile, "TSA profile must not be null.");

        this.result = result;
        this.outputDir = outputDir;
        this.tsaProfile = tsaProfile;
        this.extendToLta = extendToLta;

        // An operation that cannot be extended is not rejected with an exception; it is built and
        // then passed to cancel with a localized reason.
        if (!isExtendable(result, extendToLta)) {
            cancel(App.get().getResourceBundle().getString("extendsignatureoperation.not_possible"));
        } else {
            updateMessage(App.get().getResourceBundle().getString("extendsignatureoperation.ready"));
        }
    }

    private ExtendSignatureOperationDto createDto(Blob signedOutput) {
        List<BlobDto> inputBlobDtos = getInput().stream().map(blob -> OperationRecorder.createBlobDto(blob, false)).collect(Collectors.toList());
        // The container type is ASiC-S or ASiC-E for ASiC output and null otherwise, for example
        // for PDF. The TSA part copies the profile's descriptive fields but not its username or
        // password.
        SignatureParametersDto signatureParametersDto = new SignatureParametersDto(
                signedOutput.isAsic() ? signedOutput.isAsics() ? "ASiC-S" : "ASiC-E" : null,
                true,
                new SignatureParametersDto.TsaDto(
                        tsaProfile.getName(),
                        tsaProfile.getUrl(),
                        tsaProfile.getPolicyOid(),
                        tsaProfile.getQualified(),
                        tsaProfile.getCustom(),
                        tsaProfile.getBillable()));

        ExtendSignatureOperationDto.InputDto inputDto = new ExtendSignatureOperationDto.InputDto(inputBlobDtos, signatureParametersDto);
        ExtendSignatureOperationDto.OutputDto outputDto = new ExtendSignatureOperationDto.OutputDto(OperationRecorder.createBlobDto(signedOutput, false));

        // Title.valueOf uses the runtime simple class name, so it throws IllegalArgumentException
        // unless Title has a constant with exactly that name, subclasses included.
        ExtendSignatureOperationDto extendSignatureOperationDto =
                new ExtendSignatureOperationDto(getId(), Title.valueOf(getClass().getSimpleName()), inputDto, outputDto)
        ;

        return extendSignatureOperationDto;
    }

    @Override
    protected Blob execute() throws Exception {
        try {
            updateMessage(App.get().getResourceBundle().getString("extendsignatureoperation.in_progress"));

            TSPSource tspSource = SignOperation.createOnlineTSPSource(
                    tsaProfile.getUrl(), tsaProfile.getUsername(), tsaProfile.getPassword(), tsaProfile.getPolicyOid(),
                    UserData.getProxyConfig());

            // Only LTA extension builds a verifier over the trusted-lists certificate source and
            // the proxy settings; for T level the extenders receive null.
            CertificateVerifier certificateVerifier = extendToLta ?
                    new OnlineCertificateVerifier(ValidateSignatureOperation.getTrustedListsCertificateSource(), UserData.getProxyConfig())
                    : null;

            DSSDocument outputDocument;

            // The target format follows the input: ASiC with XAdES, other ASiC as CAdES, and
            // anything else as PAdES, each at T or LTA according to extendToLta.
            if (getFirstInput().isAsic()) {
                if (getFirstInput().isAsicWithXades()) {
                    outputDocument = SignatureExtender.extendASiCE_with_XAdES(
                            getFirstInput(),
                            extendToLta ? SignatureLevel.XAdES_BASELINE_LTA : SignatureLevel.XAdES_BASELINE_T,
                            tspSource, certificateVerifier, false);
                } else {
                    outputDocument = SignatureExtender.extendASiCE_with_CAdES(
                            getFirstInput(),
                            extendToLta ? SignatureLevel.CAdES_BASELINE_LTA : SignatureLevel.CAdES_BASELINE_T,
                            tspSource, certificateVerifier, false);
                }
            } else {
                outputDocument = SignatureExtender.extendPAdES(
                        getFirstInput(),
                        extendToLta ? SignatureLevel.PAdES_BASELINE_LTA : SignatureLevel.PAdES_BASELINE_T,
                        tspSource, certificateVerifier, null, false);
            }

            // Because the output keeps the input's name, saving into a directory that already
            // holds a file of that name gives a suffixed name such as contract.1.pdf instead of an
            // overwrite.
            outputDocument.setName(getFirstInput().getName());

            Blob output = outputDir == null ? new MemoryBlob(outputDocument) : save(outputDocument, outputDir);
            
            // Copies the external identifier metadata, if present, from input to output so that it
            // stays with the extended document.
            Object externalIdentifier = getFirstInput().getMetadata().get("pyExternalIdentifier");
            
            if (externalIdentifier != null) {
                output.getMetadata().put("pyExternalIdentifier", externalIdentifier);
            }

            // The DTO is recorded only on success, since any exception above skips this line.
            setOperationDto(createDto(output));

            updateMessage(App.get().getResourceBundle().getString("extendsignatureoperation.finished"));

            return output;
        } catch (AlertException | DSSException ex) {
            // Only this exact DSS message maps to the overlap error, and every other
            // AlertException or DSSException becomes the generic error; both keep the original as
            // the cause. Other exceptions pass through unwrapped.
            if (ex.getMessage() != null && ex.getMessage().equals("The new signature field position overlaps with an existing annotation!")) {
                throw new OperationException(App.get().getResourceBundle().getString("extendsignatureoperation.error.signature_field_overlaps"), ex);
            }
            throw new OperationException(App.get().getResourceBundle().getString("extendsignatureoperation.error"), ex);
        }
    }
}
