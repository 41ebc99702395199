package com.fenlefen.common;

/**
 * Named values that selectors are evaluated against.
 */
public interface Dictionary {
  /**
   * The dictionary with no values.
   */
  Dictionary empty = key -> null;

  Object get(String key);
}
