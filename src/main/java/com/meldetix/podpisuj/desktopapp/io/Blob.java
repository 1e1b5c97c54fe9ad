/*
 * Extends the DSS document model with a byte length, nested blobs, a string-keyed metadata map,
 * format predicates and thumbnail rendering.
 */
package com.meldetix.podpisuj.desktopapp.io;

import eu.europa.esig.dss.model.DSSDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A document with its detected type, metadata and contained blobs
 */
public interface Blob extends DSSDocument {
    long length();

    List<Blob> getContainedBlobs();

    Map<String, Object> getMetadata();

    boolean isTxt();

    boolean isPdf();

    boolean isRtf();

    boolean isPng();

    boolean isImage();

    boolean isMsWord();

    boolean isOpenDocumentWord();

    boolean isXml();

    boolean isXmlDataContainer();

    boolean isElectronicForm();

    boolean isAsic();

    boolean isAsics();

    boolean isAsice();

    boolean isAsicWithCades();

    boolean isAsicWithXades();

    boolean isLegacyZep();

    boolean isContainer();

    /**
     * sizePx gives the requested thumbnail size in pixels; reading or rendering the content can
     * fail with IOException.
     */
    BufferedImage getThumbnail(final int sizePx) throws IOException;
}
