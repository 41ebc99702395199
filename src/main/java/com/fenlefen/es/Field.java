/*
 * A named, typed field holding zero or more values; Entity's single-value getters read only the
 * first.
 */
package com.fenlefen.es;

public class Field {
  private final String name;
  private final FieldType type;
  private final Value[] values;

  public Field(String name, FieldType type, Value... values) {
    this.name = name;
    this.type = type;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public FieldType getType() {
    return type;
  }

  public Value[] getValues() {
    return values;
  }
}
