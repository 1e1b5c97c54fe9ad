/*
 * Checked exception that carries a message, an optional cause and an optional integer status code.
 */
package com.meldetix.podpisuj.desktopapp;

public class ClientContextException extends Exception {

    /**
     * Stays 0 unless the message-and-status constructor is used, so 0 also means no status was
     * given.
     */
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public ClientContextException(String message) {
        super(message);
    }

    public ClientContextException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ClientContextException(String message, Throwable cause) {
        super(message, cause);
    }

}
