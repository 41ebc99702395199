package com.fenlefen.es;

/**
 * The type of a field: string, integer, long, boolean, binary, encrypted, reference or softref.
 */
public class FieldType {
  private static final String[] TYPES = {"string", "integer", "long", "boolean", "binary", "encrypted", "reference", "softref"};
  private final String type;

  /**
   * The type name is interned, so it compares equal to the literals above with ==.
   */
  public FieldType(String type) throws EntityStoreException {
    for (String t : TYPES) {
      if (t.equals(type)) {
        this.type = t;
        return;
      }
    }
    throw new EntityStoreException("unknown field type " + type);
  }

  public String getType() {
    return type;
  }

  public boolean isRefType() {
    return type == "reference" || type == "softref";
  }

  public boolean isSoftRefType() {
    return type == "softref";
  }

  @Override
  public String toString() {
    return type;
  }
}
