/*
 * Validates the certificate of a signing key entry in two stages: local checks of key strength,
 * self-signing and qualified status, then an online DSS certificate validation with revocation
 * checking. execute drives both stages, updates the progress message for whichever outcome is
 * reached, and stores an operation DTO built by createDto before returning. The result is true for
 * a valid certificate, false for an invalid one, and null when the validation ran but found no
 * revocation data for the certificate.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.docusols.rest.api.commons.CertificateDto;
import com.meldetix.docusols.rest.api.commons.CryptoMaterialDto;
import com.meldetix.docusols.rest.api.commons.ValidateCertificateOperationDto;
import com.meldetix.docusols.rest.api.commons.ValidateCertificateOperationDto.InputDto;
import com.meldetix.docusols.rest.api.commons.ValidateCertificateOperationDto.OutputDto;
import com.meldetix.docusols.rest.api.commons.ValidateCertificateOperationDto.OutputDto.SummaryDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Subindication;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.OnlineCertificateVerifier;
import com.meldetix.podpisuj.desktopapp.commons.X509Utils;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.RevocationReason;
import eu.europa.esig.dss.enumerations.SubIndication;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.validation.CertificateValidator;
import eu.europa.esig.dss.validation.reports.CertificateReports;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Validation of certificates. The key entry holding the certificate is
 * passed to the constructor.
 *
 */
public class ValidateCertificateOperation extends RecordableOperation<Boolean> {

    /**
     * Sole source of the certificate and its chain; the constructor rejects null, so the getters
     * below never see a null entry.
     */
    private final DSSPrivateKeyEntry keyEntry;

    public DSSPrivateKeyEntry getKeyEntry() {
        return keyEntry;
    }

    private CertificateToken getCertificateToken() {
        return keyEntry.getCertificate();
    }

    private X509Certificate getCertificate() {
        return getCertificateToken().getCertificate();
    }

    /**
     * Algorithm-specific minimum sizes: RSA and DSA need at least 2048 bits, EC at least 256; any
     * other algorithm name returns false. Example: RSA 1024 gives false, EC 384 gives true.
     */
    private boolean isStrongKey() {
        String keyAlgorithm = X509Utils.getKeyAlgorithm(getCertificate());
        int keyLength = X509Utils.getKeyLength(getCertificate());

        return (keyAlgorithm.equals("RSA") && keyLength >= 2048)
                || (keyAlgorithm.equals("DSA") && keyLength >= 2048)
                || (keyAlgorithm.equals("EC") && keyLength >= 256);

    }

    public ValidateCertificateOperation(DSSPrivateKeyEntry keyEntry,
            OperationRecorder operationRecorder) {
        super(operationRecorder);
        Objects.requireNonNull(keyEntry, "Key entry must not be null.");
        this.keyEntry = keyEntry;
        // Sets the initial status text so the operation shows a message before execute runs.
        updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.ready"));
    }

    /**
     * Builds the recorded DTO; reports is null when execute stopped at the local checks, in which
     * case every summary field except isValid stays null.
     */
    private ValidateCertificateOperationDto createDto(Boolean isValid, CertificateReports reports) {

        // The signing certificate is passed with the flag true, while each chain member below is
        // passed with false.
        CertificateDto certificateDto = OperationRecorder.createCertificateDto(
                getCertificate(),
                true
        );

        List<CertificateDto> certificateChainDto = new ArrayList<>();
        for (CertificateToken certificateToken : getKeyEntry().getCertificateChain()) {
            CertificateDto cdto = OperationRecorder.createCertificateDto(
                    certificateToken.getCertificate(),
                    false
            );
            certificateChainDto.add(cdto);
        }

        CryptoMaterialDto cryptoMaterialDto = new CryptoMaterialDto(
                certificateDto,
                certificateChainDto
        );

        InputDto inputDto = new InputDto(cryptoMaterialDto);

        // All report lookups are keyed by the certificate's DSS id string, the same id execute
        // uses for its decisions.
        boolean reportsAvailable = reports != null;

        Indication indication = null;
        if (reportsAvailable) {
            indication = reports
                    .getSimpleReport()
                    .getCertificateIndication(getCertificateToken().getDSSIdAsString());
        }

        SubIndication subIndication = null;
        if (reportsAvailable) {
            subIndication = reports
                    .getSimpleReport()
                    .getCertificateSubIndication(getCertificateToken().getDSSIdAsString());
        }

        // Revocation date and reason are read only when the diagnostic data reports revocation
        // data, so without it both stay null even though reports exist.
        boolean revocationDataAvailable = false;
        if (reportsAvailable) {
            revocationDataAvailable = reports
                    .getDiagnosticData()
                    .getUsedCertificateById(getCertificateToken().getDSSIdAsString())
                    .isRevocationDataAvailable();
        }

        Date revocationDate = null;
        if (revocationDataAvailable) {
            revocationDate = reports
                    .getSimpleReport()
                    .getCertificateRevocationDate(getCertificateToken().getDSSIdAsString());
        }

        RevocationReason revocationReason = null;
        if (revocationDataAvailable) {
            revocationReason = reports
                    .getSimpleReport()
                    .getCertificateRevocationReason(getCertificateToken().getDSSIdAsString());
        }
        
        // DSS enums are mapped to the REST enumerations by constant name, so Enum.valueOf throws
        // IllegalArgumentException if a DSS name has no counterpart; the revocation date is stored
        // as epoch milliseconds.
        SummaryDto summaryDto = new SummaryDto(
                isValid,
                indication != null
                ? com.meldetix.docusols.rest.api.commons.enumerations.Indication
                        .valueOf(indication.name())
                : null,
                subIndication != null
                ? Subindication
                        .valueOf(subIndication.name())
                : null,
                revocationDate != null ? revocationDate.getTime() : null,
                revocationReason != null ? revocationReason.name() : null
        );
        OutputDto outputDto = new OutputDto(summaryDto);

        ValidateCertificateOperationDto operationDto = new ValidateCertificateOperationDto(
                getId(),
                Title.valueOf(this.getClass().getSimpleName()),
                inputDto,
                outputDto
        );

        return operationDto;
    }

    @Override
    protected Boolean execute() throws Exception {

        // Switches the status text to in-progress before any checks start.
        updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.in_progress"));
        try {
            // The local checks run in order and only the first failure is reported; a self-signed
            // certificate with a 1024-bit RSA key gets the weak-key message.
            boolean isPreliminaryValid = false;

            if (!isStrongKey()) {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok.weak_key"));
            } else if (getCertificateToken().isSelfSigned()) {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok.self_signed"));
            } else if (!X509Utils.isQualified(getCertificate())) {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok.not_qualified"));
            } else {
                isPreliminaryValid = true;
            }

            // A failed local check skips the online validation and records a DTO without reports.
            if (!isPreliminaryValid) {
                setOperationDto(createDto(false, null));
                return false;
            }

            // The verifier gets a new trusted lists source and the user's proxy settings, which it
            // uses for online access.
            CertificateVerifier certificateVerifier
                    = new OnlineCertificateVerifier(
                            new TrustedListsCertificateSource(),
                            UserData.getProxyConfig()
                    );
            // Requests revocation checks even when the chain does not lead to a trusted anchor.
            certificateVerifier.setCheckRevocationForUntrustedChains(true);

            // Only certificates are extracted into the reports
            CertificateValidator validator = CertificateValidator.fromCertificate(
                    getCertificateToken()
            );
            validator.setCertificateVerifier(certificateVerifier);
            // Limits the extracted tokens to certificates, as the comment above states.
            validator.setTokenExtractionStrategy(
                    TokenExtractionStrategy.EXTRACT_CERTIFICATES_ONLY
            );

            CertificateReports reports = validator.validate();

            // A missing report is treated as an error rather than as an invalid certificate.
            if (reports == null) {
                throw new OperationException(
                        App.get().getResourceBundle().getString("validatecertificateoperation.error_occurred")
                );
            }

            // The outcome cascade is ordered: a FAILED indication wins first, then missing
            // revocation data yields null (undetermined), then a revocation date means revoked,
            // then the certificate must be within its validity period at the report's validation
            // time; only if all pass is the result true.
            Boolean isValid = false;

            if (reports
                    .getSimpleReport()
                    .getCertificateIndication(getCertificateToken().getDSSIdAsString()) == Indication.FAILED) {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok"));
            } else if (!reports
                    .getDiagnosticData()
                    .getUsedCertificateById(
                            getCertificateToken().getDSSIdAsString()
                    ).isRevocationDataAvailable()) {
                // Null rather than false marks that validity could not be decided without
                // revocation data.
                isValid = null;
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok.revocation_data_not_available"));
            } else if (reports
                    .getSimpleReport()
                    .getCertificateRevocationDate(getCertificateToken().getDSSIdAsString()) != null) {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok.revoked"));
            } else if (!getCertificateToken().isValidOn(reports.getSimpleReport().getValidationTime())) {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.not_ok.not_valid_on"));
            } else {
                updateMessage(App.get().getResourceBundle().getString("validatecertificateoperation.status.ok"));
                isValid = true;
            }

            // The DTO is recorded for every outcome of the online stage, including the null
            // result, before it is returned.
            setOperationDto(createDto(isValid, reports));

            return isValid;

        } catch (DSSException ex) {
            // DSS failures are wrapped in an OperationException with the localized error text,
            // keeping the cause; other exceptions propagate unchanged.
            throw new OperationException(
                    App.get().getResourceBundle().getString("validatecertificateoperation.error_occurred"),
                    ex
            );
        }
    }

}
