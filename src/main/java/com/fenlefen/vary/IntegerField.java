/*
 * A named int value of a variant record; setting replaces any earlier value.
 */
package com.fenlefen.vary;

public class IntegerField {
  private final String name;

  public IntegerField(String name) {
    this.name = name;
  }

  public void set(VariantObject o, int value) {
    o.values.put(name, value);
  }
}
