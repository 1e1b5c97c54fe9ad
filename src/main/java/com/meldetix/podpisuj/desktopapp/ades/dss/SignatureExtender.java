/*
 * Raises an existing signature to a higher baseline level (for example to T, LT or LTA) by adding
 * timestamps and validation data through the DSS services. Each static method checks its inputs,
 * fills a DSS parameter object for its signature format (PAdES inside a PDF, or XAdES or CAdES
 * inside an ASiC container), then passes the document to that service's extendDocument with the
 * given timestamp source. A null certificate verifier is allowed only for levels below LT, in
 * which case a fresh CommonCertificateVerifier is used.
 */
package com.meldetix.podpisuj.desktopapp.ades.dss;

import com.meldetix.podpisuj.desktopapp.io.BlobType;

import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.cades.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.asic.xades.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

public class SignatureExtender {
    /**
     * Extends the signatures of a PDF; the optional timestamp image becomes the visible appearance
     * of the signature timestamp at level T or of the archive timestamp at level LTA, and is
     * ignored at every other level.
     */
    public static DSSDocument extendPAdES(DSSDocument documentToExtend, SignatureLevel signatureLevel, TSPSource tspSource, CertificateVerifier certificateVerifier, SignatureImageParameters timestampImageParameters, boolean en319122) {
        if (documentToExtend == null) throw new IllegalArgumentException("documentToExtend");
        if (signatureLevel == null) throw new IllegalArgumentException("signatureLevel");
        if (tspSource == null) throw new IllegalArgumentException("tspSource");
        // LT and LTA embed certificate chains and revocation data gathered through the verifier,
        // so a null is refused there; lower levels only need a default verifier for the service
        // constructor.
        if (certificateVerifier == null) {
            if (signatureLevel == SignatureLevel.PAdES_BASELINE_LT || signatureLevel == SignatureLevel.PAdES_BASELINE_LTA)
                throw new IllegalArgumentException("certificateVerifier");
            certificateVerifier = new CommonCertificateVerifier();
        }

        var parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(signatureLevel);
        // PDF signatures live inside the PDF itself, hence ENVELOPED packaging.
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
        parameters.setEn319122(en319122);
        // Reserves 16 * 1024 = 16384 bytes in the PDF for the embedded signature or timestamp
        // content.
        parameters.setContentSize(16 * 1024);

        if (timestampImageParameters != null) {
            if (signatureLevel == SignatureLevel.PAdES_BASELINE_T) {
                parameters.getSignatureTimestampParameters().setImageParameters(timestampImageParameters);
            } else if (signatureLevel == SignatureLevel.PAdES_BASELINE_LTA) {
                parameters.getArchiveTimestampParameters().setImageParameters(timestampImageParameters);
            }
        }

        // The service holds both the verifier and the timestamp source; both must be set before
        // extendDocument is called.
        PAdESService service = new PAdESService(certificateVerifier);
        service.setTspSource(tspSource);

        DSSDocument extendedDocument = service.extendDocument(documentToExtend, parameters);
        return extendedDocument;
    }

    /**
     * Extends XAdES signatures held in an ASiC container, using the same input checks and verifier
     * fallback as the PAdES method.
     */
    public static DSSDocument extendASiCE_with_XAdES(DSSDocument documentToExtend, SignatureLevel signatureLevel, TSPSource tspSource, CertificateVerifier certificateVerifier, boolean en319132) {
        if (documentToExtend == null) throw new IllegalArgumentException("documentToExtend");
        if (signatureLevel == null) throw new IllegalArgumentException("signatureLevel");
        if (tspSource == null) throw new IllegalArgumentException("tspSource");
        if (certificateVerifier == null) {
            if (signatureLevel == SignatureLevel.XAdES_BASELINE_LT || signatureLevel == SignatureLevel.XAdES_BASELINE_LTA)
                throw new IllegalArgumentException("certificateVerifier");
            certificateVerifier = new CommonCertificateVerifier();
        }

        var parameters = new ASiCWithXAdESSignatureParameters();
        parameters.setSignatureLevel(signatureLevel);
        // Signatures inside an ASiC container sit beside the data files they cover, so packaging
        // is DETACHED.
        parameters.setSignaturePackaging(SignaturePackaging.DETACHED);
        // Only the exact ASiC-S MIME type selects ASiC_S; any other MIME type is treated as
        // ASiC-E.
        parameters.aSiC().setContainerType(documentToExtend.getMimeType().equals(BlobType.APPLICATION_VND_ETSI_ASIC_S_ZIP) ? ASiCContainerType.ASiC_S : ASiCContainerType.ASiC_E);
        parameters.setEn319132(en319132);

        ASiCWithXAdESService service = new ASiCWithXAdESService(certificateVerifier);
        service.setTspSource(tspSource);

        DSSDocument extendedDocument = service.extendDocument(documentToExtend, parameters);
        return extendedDocument;
    }

    /**
     * Extends CAdES signatures held in an ASiC container; the steps mirror the XAdES variant, with
     * the DSS CAdES parameter and service types.
     */
    public static DSSDocument extendASiCE_with_CAdES(DSSDocument documentToExtend, SignatureLevel signatureLevel, TSPSource tspSource, CertificateVerifier certificateVerifier, boolean en319132) {
        if (documentToExtend == null) throw new IllegalArgumentException("documentToExtend");
        if (signatureLevel == null) throw new IllegalArgumentException("signatureLevel");
        if (tspSource == null) throw new IllegalArgumentException("tspSource");
        if (certificateVerifier == null) {
            if (signatureLevel == SignatureLevel.XAdES_BASELINE_LT || signatureLevel == SignatureLevel.XAdES_BASELINE_LTA)
                throw new IllegalArgumentException("certificateVerifier");
            certificateVerifier = new CommonCertificateVerifier();
        }

        var parameters = new ASiCWithCAdESSignatureParameters();
        parameters.setSignatureLevel(signatureLevel);
        parameters.setSignaturePackaging(SignaturePackaging.DETACHED);
        parameters.aSiC().setContainerType(documentToExtend.getMimeType().equals(BlobType.APPLICATION_VND_ETSI_ASIC_S_ZIP) ? ASiCContainerType.ASiC_S : ASiCContainerType.ASiC_E);
        parameters.setEn319122(en319132);

        // The returned document is whatever the DSS service produces; nothing is post-processed
        // here.
        ASiCWithCAdESService service = new ASiCWithCAdESService(certificateVerifier);
        service.setTspSource(tspSource);

        DSSDocument extendedDocument = service.extendDocument(documentToExtend, parameters);
        return extendedDocument;
    }
}
