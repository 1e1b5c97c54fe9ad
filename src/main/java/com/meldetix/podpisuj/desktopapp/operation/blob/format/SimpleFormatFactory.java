/*
 * Implements FormatFactory by accepting image or XML blobs, always reporting it can bootstrap, and
 * throwing IllegalArgumentException for every PDF archive conversion request.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.meldetix.podpisuj.desktopapp.io.Blob;

public class SimpleFormatFactory implements FormatFactory {

    @Override
    public boolean canTransform(Blob blob) {
        return blob.isImage() || blob.isXml();
    }

    @Override
    public Blob convertDocumentToPdfArchive(Blob blob) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean canBootstrap() {
        return true;
    }
}
