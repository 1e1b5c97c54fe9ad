/*
 * Parses the JSON body of a sign request and validates it on construction. A created object
 * therefore always has a document, a payload MIME type and a level naming a CAdES, PAdES or XAdES
 * baseline profile (B, T, LT or LTA). getBlob then decodes the content according to the MIME type,
 * and MiniServer reads the signing options through getParameters.
 */
package com.meldetix.podpisuj.desktopapp.api._2;

import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.europa.esig.dss.enumerations.MimeType;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

class SignRequestBody {
    
    private final Document document;
    private final ObjectNode parameters;
    private final String payloadMimeType;
    private final String batchId;
    
    @JsonCreator
    public SignRequestBody(@JsonProperty(value = "document", required = true) Document document,
        @JsonProperty(value = "payloadMimeType", required = true) String payloadMimeType,
        @JsonProperty(value = "parameters", required = true) ObjectNode parameters,
        @JsonProperty("batchId") String batchId) {
        
        ApiUtils.requireNonNull(document, "Document must not be null.");
        ApiUtils.requireNonNull(document.getContent(), "Document content must not be null.");
        ApiUtils.requireNonNull(payloadMimeType, "Payload mime type must not be null.");
        ApiUtils.requireNonNull(parameters, "Parameters must not be null.");
        
        // Parameters arrive as a raw ObjectNode, so level has to be checked by hand here.
        if (!parameters.has("level"))
            throw new IllegalArgumentException("Parameter level must not be null.");
        
        // For example, "XAdES_BASELINE_LT" passes, while "PAdES_BASELINE_C" or a lowercase value
        // fails with IllegalArgumentException.
        if (!parameters.get("level").textValue().matches("(C|P|X)AdES_BASELINE_(B|T|LT|LTA)"))
            throw new IllegalArgumentException("Unexpected level value (" + parameters.get("level").textValue() + ").");
            
        this.document = document;
        this.payloadMimeType = payloadMimeType;
        this.parameters = parameters;
        this.batchId = batchId;
    }
    
    public Blob getBlob() {
        // Only the part before the first ";" names the type. For example, "application/pdf;base64"
        // gives application/pdf.
        MimeType mimeType = MimeType.fromMimeTypeString(payloadMimeType.split(";")[0]);
        byte[] content;
        
        // A ";base64" suffix means the content is Base64 text to decode, and Java's decoder throws
        // IllegalArgumentException on invalid input. Otherwise the string itself is the payload,
        // encoded as UTF-8. A value such as "text/plain;base64;x" does not end with the suffix, so
        // it is not decoded.
        if (payloadMimeType.endsWith(";base64")) {
            content = Base64.getDecoder().decode(document.getContent());
        } else {
            content = document.getContent().getBytes(StandardCharsets.UTF_8);
        }
        
        return new MemoryBlob(content, document.getFilename(), mimeType);
    }
    
    public ObjectNode getParameters() {
        return parameters;
    }
    
    static SignRequestBody fromRequest(HttpServletRequest request) throws IOException {
        // The request stream is closed once the body has been parsed.
        try (var requestInputStream = request.getInputStream()) {
            
            var signRequestBody = new ObjectMapper()
                .readValue(requestInputStream, SignRequestBody.class);
            
            return signRequestBody;
        }
        
    }
}
