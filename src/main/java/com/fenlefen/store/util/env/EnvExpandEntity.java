package com.fenlefen.store.util.env;

import com.fenlefen.es.ESPK;

/**
 * Reference fields whose text is a ${...} selector, expanded when the reference is used.
 */
public class EnvExpandEntity {
  /**
   * The selector text of such a key, or null for an ordinary key.
   */
  public static String getExpansionString(ESPK pk) {
    String s = pk == null ? null : pk.toString();
    return s != null && s.startsWith("${") ? s : null;
  }
}
