/*
 * Detects a document's MIME type by running Apache Tika's default detector over its content and
 * name, then corrects three cases by file extension, and supplies the MimeType constants that
 * detection results are compared against. Detection reads the document's stream once per call and
 * fails with an unchecked exception on any error.
 */
package com.meldetix.podpisuj.desktopapp.io;

import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.model.DSSDocument;

import java.io.InputStream;
import java.util.Objects;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobType {

    /**
     * The anonymous class's enclosing class is BlobType, so the logger is named after it without
     * spelling the class out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Each constant is built through MimeType.fromMimeTypeString, the same call detect applies to
     * Tika's result, so the equals checks below compare values from one source.
     */
    public static final MimeType APPLICATION_MSWORD = MimeType.fromMimeTypeString("application/msword");
    public static final MimeType APPLICATION_OCTET_STREAM = MimeType.fromMimeTypeString("application/octet-stream");
    public static final MimeType APPLICATION_PDF = MimeType.fromMimeTypeString("application/pdf");
    public static final MimeType APPLICATION_RTF = MimeType.fromMimeTypeString("application/rtf");
    public static final MimeType APPLICATION_VND_ETSI_ASIC_E_ZIP = MimeType.fromMimeTypeString("application/vnd.etsi.asic-e+zip");
    public static final MimeType APPLICATION_VND_ETSI_ASIC_S_ZIP = MimeType.fromMimeTypeString("application/vnd.etsi.asic-s+zip");
    public static final MimeType APPLICATION_VND_GOV_SK_XMLDATACONTAINER_XML = MimeType.fromMimeTypeString("application/vnd.gov.sk.xmldatacontainer+xml");
    public static final MimeType APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT = MimeType.fromMimeTypeString("application/vnd.oasis.opendocument.text");
    public static final MimeType APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_WORDPROCESSINGML_DOCUMENT = MimeType.fromMimeTypeString("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    public static final MimeType APPLICATION_XML = MimeType.fromMimeTypeString("application/xml");
    public static final MimeType APPLICATION_ZIP = MimeType.fromMimeTypeString("application/zip");
    public static final MimeType IMAGE_BMP = MimeType.fromMimeTypeString("image/bmp");
    public static final MimeType IMAGE_GIF = MimeType.fromMimeTypeString("image/gif");
    public static final MimeType IMAGE_JPEG = MimeType.fromMimeTypeString("image/jpeg");
    public static final MimeType IMAGE_PNG = MimeType.fromMimeTypeString("image/png");
    public static final MimeType IMAGE_TIFF = MimeType.fromMimeTypeString("image/tiff");
    public static final MimeType TEXT_PLAIN = MimeType.fromMimeTypeString("text/plain");

    /**
     * Detects the mime type of the document, correcting some detections by the file extension.
     *
     * @param document document for detection
     * @return detected mime type
     */
    public static MimeType detect(final DSSDocument document) {
        Objects.requireNonNull(document, "Document must not be null!");
        // Both streams are closed on every exit path; TikaInputStream gives the detector a stream
        // it can inspect and rewind.
        try (final InputStream inputStream = document.openStream();
             final TikaInputStream tikaInputStream = TikaInputStream.get(inputStream)) {
            final TikaConfig tikaConfig = new TikaConfig();
            final Metadata tempMetadata = new Metadata();
            // Passing the name lets Tika weigh the file extension alongside the content's leading
            // bytes.
            tempMetadata.set("resourceName", document.getName());

            final MediaType tempMediaType = tikaConfig.getDetector().detect(tikaInputStream, tempMetadata);
            MimeType mimeType = MimeType.fromMimeTypeString(tempMediaType.toString());

            // Lowercasing before the suffix test makes "FORM.ZEP" match; such a file detected as
            // text/plain becomes application/xml, while any other detection for it is kept.
            if (mimeType.equals(TEXT_PLAIN)
                    && document.getName() != null
                    && (document.getName().toLowerCase().endsWith(".zep")
                    || document.getName().toLowerCase().endsWith(".zepx")
                    || document.getName().toLowerCase().endsWith(".xzep")
            )
            ) {
                mimeType = APPLICATION_XML;
            } else if (mimeType.equals(APPLICATION_ZIP)
                    && document.getName() != null
                    && document.getName().toLowerCase().endsWith(".sce")
            ) {
                mimeType = APPLICATION_VND_ETSI_ASIC_E_ZIP;
            } else if (mimeType.equals(APPLICATION_ZIP)
                    && document.getName() != null
                    && document.getName().toLowerCase().endsWith(".scs")
            ) {
                mimeType = APPLICATION_VND_ETSI_ASIC_S_ZIP;
            }
            return mimeType;
        } catch (final Exception ex) {
            logger.error("Error getting media type for \"" + document.getName() + "\". Reason: " + ex);
            throw new RuntimeException(ex);
        }
    }
}
