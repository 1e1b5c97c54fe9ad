/*
 * Holds the one document carried in a JSON sign request. Its content is required, and a missing
 * filename becomes "detached-file".
 */
package com.meldetix.podpisuj.desktopapp.api._2;

import com.meldetix.podpisuj.desktopapp.api.ApiUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

class Document {
        
    private final String filename;        
    private final String content;
    
    @JsonCreator
    public Document(@JsonProperty("filename") String filename, @JsonProperty(value = "content", required = true) String content) {
        // Jackson's required flag only checks that the key is present, so an explicit JSON null
        // for content still reaches this check.
        ApiUtils.requireNonNull(content, "Content must not be null.");
        this.filename = (filename != null) ? filename : "detached-file";
        this.content = content;
    }
    
    public String getFilename() {
        return filename;
    }
    
    public String getContent() {
        return content;
    }
    
}
