package com.fenlefen.dwe.http;

import java.io.IOException;

/**
 * A connection to a remote host could not be opened; the message says why.
 */
public class ConnectFailedException extends IOException {
  private static final long serialVersionUID = 1L;

  public ConnectFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
