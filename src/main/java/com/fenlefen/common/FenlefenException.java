package com.fenlefen.common;

/**
 * A checked exception that carries only a message and no cause.
 */
public class FenlefenException extends Exception {
  private static final long serialVersionUID = 1L;

  public FenlefenException(String msg) {
    super(msg);
  }
}
