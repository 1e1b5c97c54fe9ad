/*
 * Carries a signed document back to the client: the signed bytes, which Jackson writes as a Base64
 * string, the signer's subject name and the certificate issuer's name.
 */
package com.meldetix.podpisuj.desktopapp.api._2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SignResponseBody {
    
    private final byte[] content;
    private final String signedBy;
    private final String issuedBy;
    
    /**
     * The creator annotations let the same JSON be read back, and when reading, all three fields
     * are required.
     */
    @JsonCreator
    public SignResponseBody(@JsonProperty(value = "content", required = true) byte[] content,
        @JsonProperty(value = "signedBy", required = true) String signedBy,
        @JsonProperty(value = "issuedBy", required = true) String issuedBy) {
        
        this.content = content;
        this.signedBy = signedBy;
        this.issuedBy = issuedBy;
    }
       
    public byte[] getContent() {
        return content;
    }
    
    public String getSignedBy() {
        return signedBy;
    }
    
    public String getIssuedBy() {
        return issuedBy;
    }
}
