package com.fenlefen.common.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encoder {
  /**
   * Lines of 76 characters, as in MIME.
   */
  public static String encode(byte[] data) {
    return Base64.getMimeEncoder().encodeToString(data);
  }

  /**
   * Encodes the string's UTF-8 bytes as MIME lines, like encode(byte[]).
   */
  public static String encode(String data) {
    return encode(data.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Standard alphabet with padding and no line breaks; Base64Util delegates here.
   */
  public static String encodeNoLineBreaks(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
