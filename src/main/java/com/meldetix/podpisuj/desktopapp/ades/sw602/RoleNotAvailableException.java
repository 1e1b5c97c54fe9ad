/*
 * Unchecked exception that carries only a message; the type itself tells callers which failure
 * occurred.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602;

public class RoleNotAvailableException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public RoleNotAvailableException(String message) {
    super(message);
  }
}
