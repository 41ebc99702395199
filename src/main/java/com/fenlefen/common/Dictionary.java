package com.fenlefen.common;

/**
 * Named values that selectors are evaluated against.
 */
public interface Dictionary {
  /**
   * The dictionary with no values.
   */
  Dictionary empty = new Dictionary() {
    @Override
    public Object get(String key) {
      return null;
    }
  };

  Object get(String key);
}
