package com.fenlefen.common.util;

/**
 * A message property that a filter reads or writes: its name and the class of its value. Two
 * definitions are equal when their names are.
 */
public class PropDef implements Cloneable {
  private final String name;
  private final Class<?> type;

  public PropDef(String name, Class<?> type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  @Override
  public PropDef clone() {
    return new PropDef(name, type);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PropDef && name.equals(((PropDef) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name + ":" + type.getSimpleName();
  }
}
