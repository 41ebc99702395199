package com.fenlefen.common.util;

/**
 * A setting that an operation needs resolved to nothing.
 */
public class MissingPropertyException extends Exception {
  private static final long serialVersionUID = 1L;

  public MissingPropertyException(String msg) {
    super(msg);
  }
}
