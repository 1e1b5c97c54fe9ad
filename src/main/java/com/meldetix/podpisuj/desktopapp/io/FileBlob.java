package com.meldetix.podpisuj.desktopapp.io;

import eu.europa.esig.dss.model.DSSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

/**
 * This class represents a DSS Document based on a File object
 */
public final class FileBlob extends AbstractBlob {

    private final File file;

    /**
     * The default constructor for FileBlob.
     *
     * @param path {@link String}
     *             full path to the file to load
     */
    public FileBlob(String path) {
        this(new File(path));
    }

    /**
     * The default constructor for FileBlob.
     *
     * @param file {@link File} to use
     */
    public FileBlob(File file) {
        // Null paths, missing paths and directories are rejected with an exception before any
        // field is set.
        assertConfigurationValid(file);
        this.file = file;
        this.name = file.getName();
        // Detection must come last, because it opens a stream on this.file and reads the name.
        this.mimeType = BlobType.detect(this);
    }

    /**
     * Checks configuration validity for the file.
     *
     * @param file {@link File}
     */
    private void assertConfigurationValid(File file) {
        Objects.requireNonNull(file, "File must not be null.");
        if (!file.exists()) {
            throw new DSSException("File not found: " + file.getAbsolutePath());
        }
        if (!file.isFile()) {
            throw new DSSException("Path " + file.getAbsolutePath() + " does not point to a file.");
        }
    }

    @Override
    public InputStream openStream() {
        try {
            // Each call opens a new stream, which the caller must close.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new DSSException("Unable to create a FileInputStream", e);
        }
    }

    public boolean exists() {
        return file.exists();
    }

    public File getFile() {
        return file;
    }

    @Override
    public long length() {
        // Read from disk on every call; File.length returns 0 if the file is gone.
        return this.file.length();
    }

    public String getAbsolutePath() {
        return this.file.getAbsolutePath();
    }

    public String getLocation() {
        // For example, "/tmp/in/doc.pdf" gives "/tmp/in".
        return FilenameUtils.getFullPathNoEndSeparator(getAbsolutePath());
    }

    public boolean renameTo(final String newName) {
        // newName is taken as a path relative to the working directory, not to the file's
        // directory. this.file keeps the old path after a rename.
        return this.file.renameTo(new File(newName));
    }
}
