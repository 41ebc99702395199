package com.fenlefen.es;

/**
 * One value of a field: text for the plain types, a key for references.
 */
public class Value {
  private final String data;
  private final ESPK ref;

  public Value(String data, ESPK ref) {
    this.data = data;
    this.ref = ref;
  }

  public String getData() {
    return data;
  }

  public ESPK getRef() {
    return ref;
  }
}
