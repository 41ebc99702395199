package com.fenlefen.common.base64;

public class Base64Util {
  /**
   * Standard base64 with '=' padding, all on one line.
   */
  public static String encodeBytesNoLineBreaks(byte[] data) {
    return Encoder.encodeNoLineBreaks(data);
  }
}
