package com.fenlefen.http;

import com.fenlefen.mime.Body;

/**
 * HTTP helpers for message bodies.
 */
public class Util {
  /**
   * HTTP has no Content-Transfer-Encoding: the header is dropped, so that the body is written
   * decoded. A null body is left alone.
   */
  public static void removeContentTransferEncoding(Body body) {
    if (body != null) {
      body.getHeaders().remove("Content-Transfer-Encoding");
    }
  }
}
