package com.fenlefen.circuit.authn;

/**
 * The caller was not authenticated: HTTP status 401.
 */
public class HTTP401Exception extends Exception {
  private static final long serialVersionUID = 1L;

  public HTTP401Exception(String msg) {
    super(msg);
  }
}
