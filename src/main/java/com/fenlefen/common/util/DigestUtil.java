package com.fenlefen.common.util;

public class DigestUtil {
  /**
   * The digest bytes as lower-case hex, two digits a byte.
   */
  public static String digestToString(byte[] digest) {
    StringBuilder b = new StringBuilder(digest.length * 2);
    for (byte d : digest) {
      b.append(Character.forDigit((d >> 4) & 0xf, 16)).append(Character.forDigit(d & 0xf, 16));
    }
    return b.toString();
  }
}
