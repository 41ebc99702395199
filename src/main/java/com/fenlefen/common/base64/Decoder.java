package com.fenlefen.common.base64;

import java.util.Base64;

public class Decoder {
  /**
   * Line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decode(String data) {
    return data == null ? null : Base64.getMimeDecoder().decode(data);
  }
}
