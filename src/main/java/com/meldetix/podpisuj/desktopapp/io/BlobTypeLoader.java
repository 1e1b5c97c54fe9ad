/*
 * Resolves MIME type strings to MimeType objects ignoring case: first from a static cache of
 * earlier results, then from the DSS MimeTypeEnum values, else by making a new object; each new
 * result is added to the cache.
 */
package com.meldetix.podpisuj.desktopapp.io;

import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.MimeTypeLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlobTypeLoader implements MimeTypeLoader {

    private static final List<MimeType> mimeTypes = new ArrayList<>();

    public synchronized MimeType fromMimeTypeString(String mimeTypeString) {
        MimeType mimeType = mimeTypes.stream()
                .filter(mt -> mt.getMimeTypeString().equalsIgnoreCase(mimeTypeString))
                .findFirst()
                .orElse(null);

        if (mimeType == null) {
            mimeType = Arrays.stream(MimeTypeEnum.values())
                    .filter(mt -> mt.getMimeTypeString().equalsIgnoreCase(mimeTypeString))
                    .findFirst()
                    .orElse(null);
            if (mimeType == null) {
                // The new object reports the string exactly as first asked, so after "Text/X-Foo"
                // a later "text/x-foo" returns the cached object, which still reports
                // "Text/X-Foo".
                mimeType = new MimeType() {
                    @Override
                    public String getMimeTypeString() {
                        return mimeTypeString;
                    }

                    public String getExtension() {
                        return null;
                    }
                };
            }
            mimeTypes.add(mimeType);
        }
        return mimeType;
    }

    public MimeType fromFileExtension(String fileExtension) {
        // Returns null for every extension.
        return null;
    }
}
