package com.fenlefen.vary;

/**
 * The type of a variant record, by name.
 */
public class VariantType {
  private final String name;

  public VariantType(String name) {
    this.name = name;
  }
}
