package com.fenlefen.es;

/**
 * Primary key of an entity: its shorthand key, the path of [Type]name=... steps from the store's
 * root. A key whose text is a ${...} selector stands for a key resolved later.
 */
public class ESPK {
  private final String key;

  public ESPK(String key) {
    this.key = key;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ESPK && key.equals(((ESPK) o).key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return key;
  }
}
