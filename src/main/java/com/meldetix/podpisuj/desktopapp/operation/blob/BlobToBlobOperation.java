/*
 * Base for operations that turn input blobs into one output blob. It also has a helper that saves
 * a DSS document into an existing directory, under a name no file there uses yet, and wraps the
 * written file as a FileBlob.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;

import eu.europa.esig.dss.model.DSSDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

/**
 * Base class for all operations which have {@link Blob}
 * as the input and {@code Blob} as the output.
 * 
 */
public abstract class BlobToBlobOperation extends BlobOperation<Blob> {
    /**
     * Synchronized on the class, so two saves in this process cannot choose the same free name
     * between the check and the write.
     */
    static synchronized FileBlob save(DSSDocument document, File dir) throws IOException {
        Objects.requireNonNull(document, "Document must not be null.");

        Objects.requireNonNull(dir, "Directory document must not be null.");
        // The directory must already exist; nothing here creates it.
        if (!dir.exists()) {
            throw new IllegalArgumentException("Directory not found: " + dir.getAbsolutePath() + ".");
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Path " + dir.getAbsolutePath() + " does not point to a directory.");
        }

        String name = document.getName();

        File file;

        // find a file name not used yet by adding or incrementing a numeric suffix
        while ((file = new File(dir, name)).isFile()) {
            // Each pass bumps a numeric suffix: data becomes data.1 and then data.2, while
            // report.pdf becomes report.1.pdf and then report.2.pdf. Only existing regular files
            // count as taken.
            String ext = FilenameUtils.getExtension(name);

            if (ext.isEmpty()) {
                name = name + ".1";
            } else if (ext.matches("[0-9]+")) {
                name = FilenameUtils.getBaseName(name) + "." + (Integer.parseInt(ext) + 1);
            } else {
                String baseExt = FilenameUtils.getExtension(FilenameUtils.getBaseName(name));
                if (baseExt.matches("[0-9]+")) {
                    name = FilenameUtils.getBaseName(FilenameUtils.getBaseName(name)) + "." + (Integer.parseInt(baseExt) + 1) + "." + ext;
                } else {
                    name = FilenameUtils.getBaseName(name) + ".1." + ext;
                }
            }
        }

        document.save(file.getAbsolutePath());

        return new FileBlob(file);
    }
    
    protected BlobToBlobOperation(List<Blob> input, OperationRecorder operationRecorder) {
        super(input, operationRecorder);
    }
}
