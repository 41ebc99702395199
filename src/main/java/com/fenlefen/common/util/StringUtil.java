package com.fenlefen.common.util;

public class StringUtil {
  /**
   * Turns the alphabetic escapes \n, \r, \t and \f into the characters they stand for; any other
   * backslash is kept. Null stays null.
   */
  public static String alphabeticEscape(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int k = c == '\\' && i + 1 < s.length() ? "nrtf".indexOf(s.charAt(i + 1)) : -1;
      if (k >= 0) {
        b.append("\n\r\t\f".charAt(k));
        i++;
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }
}
