/*
 * Builds and sends a multipart/form-data HTTP request, streaming each part straight into the
 * connection's output as it is added. The constructor fixes the method, a random boundary and the
 * Content-Type header. The write helper opens the output stream on first use, and form fields and
 * file parts each append one delimited section. execute writes the closing delimiter, reads the
 * response and disconnects. Calls must go in this order: constructor, headers, parts, then execute
 * once.
 */
package com.meldetix.podpisuj.desktopapp.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A multipart/form-data request over a plain HttpURLConnection. Header fields must be added
 * before the first form field or file part, because the body is streamed as the parts are added.
 */
public class HttpMultipartRequest {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final Charset charset;
    private final HttpURLConnection connection;
    private OutputStream outputStream;

    public HttpMultipartRequest(String requestURL, String method, String charset) throws IOException {
        this.charset = Charset.forName(charset);
        // A dashless UUID is 32 hex digits, so the boundary is 36 characters long and unlikely to
        // occur inside the content.
        boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        // Output must be enabled before write calls getOutputStream.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addHeaderField(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    private void write(String text) throws IOException {
        // The connection is opened only when the first part is written.
        if (outputStream == null) {
            outputStream = connection.getOutputStream();
        }
        // Every delimiter, header line and text value is encoded with the request charset. File
        // content bypasses this and is copied as raw bytes.
        outputStream.write(text.getBytes(charset));
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset.name() + LINE_FEED
                + LINE_FEED
                + value + LINE_FEED);
    }

    /**
     * Copies the whole content into the request and closes it.
     */
    public void addFilePart(String fieldName, String fileName, InputStream content) throws IOException {
        // The type is guessed only from the file name's extension. For example, a name ending in
        // .xml gives application/xml, and an unknown extension falls back to octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + contentType + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);
        try (InputStream inputStream = content) {
            // The copy goes straight to outputStream, which the header write just above has
            // already opened.
            inputStream.transferTo(outputStream);
        }
        // This CRLF ends the content so that the next boundary line starts on a line of its own.
        write(LINE_FEED);
    }

    /**
     * Ends the body and returns the response body decoded with the request charset. A status
     * other than 200 fails.
     */
    public String execute() throws IOException {
        // The closing delimiter carries two trailing dashes. This write also opens the stream when
        // no part was added, so outputStream is not null at the close below.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        try {
            // Reading the response code sends the request and waits for the server's answer.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return new String(inputStream.readAllBytes(), charset);
            }
        } finally {
            // The connection is released both on success and when a non-200 status throws.
            connection.disconnect();
        }
    }
}
