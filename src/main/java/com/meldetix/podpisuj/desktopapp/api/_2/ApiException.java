/*
 * Turns a failed request into a JSON error record. The HTTP status picks a fixed error code, and
 * the exception, or the cause it wraps, supplies the class name and the message. Jackson writes
 * the record through getError, giving for example
 * {"error":{"code":"UNPROCESSABLE_INPUT","message":"IllegalArgumentException","details":"..."}}.
 */
package com.meldetix.podpisuj.desktopapp.api._2;

import java.util.concurrent.ExecutionException;

public class ApiException {
    
    public static class ApiError {
        public final String code;
        public final String message;
        public final String details;
        
        public ApiError(String code, String message, String details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }
    
    private final ApiError error;

    public ApiError getError() {
        return error;
    }

    public ApiException(int status, Exception ex) {
        // Every status other than 400, 422 and 502, including 500 and 503, maps to INTERNAL_ERROR.
        var code = switch (status) {
            case 400 -> "MALFORMED_INPUT";
            case 422 -> "UNPROCESSABLE_INPUT";
            case 502 -> "UNRECOGNIZED_DSS_ERROR";
            default -> "INTERNAL_ERROR";
        };
        
        Throwable cause = ex;
        // Unwraps one level only, and only when that cause has a message. For example, an
        // ExecutionException around IllegalStateException("x") gives the message
        // "IllegalStateException" and the details "x".
        if ((ex instanceof InterruptedException || ex instanceof ExecutionException)
            && cause.getCause() != null && cause.getCause().getMessage() != null) {
                
                cause = cause.getCause();
        }
        this.error = new ApiError(code, cause.getClass().getSimpleName(), cause.getMessage());
    }
    
}
