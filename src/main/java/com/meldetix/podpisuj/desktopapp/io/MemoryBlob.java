package com.meldetix.podpisuj.desktopapp.io;

import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Objects;

/**
 * This class allows to create a DSSDocument from an InMemory (<code>byte[]</code>) data
 */
public class MemoryBlob extends AbstractBlob {

    /**
     * Holds the caller's array as passed, without copying it.
     */
    private byte[] bytes;

    /**
     * The default constructor for MemoryBlob.
     *
     * @param bytes            the data to use to construct the document
     * @param name             the name to use for the document
     */
    public MemoryBlob(final byte[] bytes, final String name) {
        this(bytes, name, null);
    }

    /**
     * The default constructor for MemoryBlob.
     *
     * @param bytes            the data to use to construct the document
     * @param name             the name to use for the document
     * @param mimeType         the mimeType to use for the document
     */
    public MemoryBlob(final byte[] bytes, final String name, final MimeType mimeType) {

        Objects.requireNonNull(bytes, "Bytes must not be null.");
        Objects.requireNonNull(bytes, "Name must not be null.");

        this.bytes = bytes;
        this.name = name;
        // Detection needs bytes and name to be set first, because it opens a stream over them and
        // reads the name.
        if (mimeType == null) {
            this.mimeType = BlobType.detect(this);
        } else {
            this.mimeType = mimeType;
        }
    }

    /**
     * This constructor is creating a {@code MemoryBlob} from the content of the {@code InputStream}.
     *
     * @param inputStream the data to use to construct the document
     * @param name        the name to use for the document
     */
    public MemoryBlob(final InputStream inputStream, final String name) {
        this(toByteArray(inputStream), name);
    }

    /**
     * This constructor is creating a {@code MemoryBlob} from the content of the {@code InputStream}.
     *
     * @param inputStream the data to use to construct the document
     * @param name        the name to use for the document
     * @param mimeType         the mimeType to use for the document
     */
    public MemoryBlob(final InputStream inputStream, final String name, final MimeType mimeType) {
        this(toByteArray(inputStream), name, mimeType);
    }

    public MemoryBlob(final DSSDocument dssDocument) {
        // Reads the whole source into memory and keeps its name. If the source has no mime type,
        // detection runs.
        this(dssDocument.openStream(), dssDocument.getName(), dssDocument.getMimeType());
    }

    /**
     * This method allows to convert an {@code InputStream} into a {@code byte[]}
     *
     * @param inputStream to be read and converted into bytes
     * @return byte array representing the content of the given input stream
     */
    private static byte[] toByteArray(final InputStream inputStream) {
        Objects.requireNonNull(inputStream, "The InputStream is null");
        // The given stream is closed after reading, so ownership passes to this method.
        try (InputStream is = inputStream;
             final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Reads in chunks of up to 2048 bytes. A 5000-byte stream takes at least three reads:
            // 2048, 2048 and 904.
            final byte[] data = new byte[2048];
            int nRead;

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                baos.write(data, 0, nRead);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            // Any read failure is wrapped, so callers see only DSSException.
            throw new DSSException("Unable to fully read the InputStream", e);
        }
    }

    @Override
    public InputStream openStream() {
        Objects.requireNonNull(bytes, "Bytes are null");
        // Each call returns a fresh stream over the same array, starting at its first byte.
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Returns the byte representation of this document
     *
     * @return byte[] representation of the document
     */
    public final byte[] getBytes() {
        // Returns the internal array itself, so writes to it change this document.
        return bytes;
    }
    @Override
    public long length() {
        return bytes.length;
    }
}
