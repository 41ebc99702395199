package com.fenlefen.dwe.http;

import java.io.IOException;

/**
 * A peer broke the HTTP protocol or refused a step of it; the error code is the HTTP status to
 * report for it.
 */
public class HTTPProtocolException extends IOException {
  private static final long serialVersionUID = 1L;
  private final int errorCode;

  public HTTPProtocolException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
