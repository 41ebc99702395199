/*
 * A named String value of a variant record; setting replaces any earlier value.
 */
package com.fenlefen.vary;

public class StringField {
  private final String name;

  public StringField(String name) {
    this.name = name;
  }

  public void set(VariantObject o, String value) {
    o.values.put(name, value);
  }
}
