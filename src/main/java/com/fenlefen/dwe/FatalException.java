package com.fenlefen.dwe;

/**
 * A module configuration failure after which the remaining modules are not configured.
 */
public class FatalException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public FatalException(String msg) {
    super(msg);
  }
}
