package com.fenlefen.vary;

/**
 * A named long value of a variant record.
 */
public class LongField {
  private final String name;

  public LongField(String name) {
    this.name = name;
  }

  public void set(VariantObject o, long value) {
    o.values.put(name, value);
  }

  /**
   * The value, 0 if the record has none.
   */
  public long get(VariantObject o) {
    Object v = o.values.get(name);
    return v == null ? 0 : (Long) v;
  }
}
