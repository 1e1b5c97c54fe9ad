/*
 * Turns a caught exception into the JSON error body the servlets write, which Jackson serializes
 * through getError as an object with the exception's simple class name and message.
 */
package com.meldetix.podpisuj.desktopapp.api._1;

import java.util.concurrent.ExecutionException;

public class ApiException {
    private final ApiError error;
    
    public ApiError getError() {
        return error;
    }
    
    public ApiException(Exception ex) {
        Throwable cause;
        // unwrap FutureTask exceptions
        if ((ex instanceof InterruptedException || ex instanceof ExecutionException) && ex.getCause() != null && ex.getCause().getMessage() != null) {
            cause = ex.getCause();
        } else {
            cause = ex;
        }
        
        error = new ApiError(cause.getClass().getSimpleName(), cause.getMessage());
    }

    
    public static class ApiError {
        public final String cause;
        public final String message;
        
        public ApiError(String cause, String message) {
            this.cause = cause;
            this.message = message;
        }
    }
}
