package com.fenlefen.es;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named entity type with an optional parent type and the fields it declares, each with an
 * optional default that entities of the type read when they lack the field.
 */
public class EntityType {
  private final String name;
  EntityType parent;
  final Map<String, Field> declared = new LinkedHashMap<String, Field>();

  EntityType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * True when this type is the given type or derives from it.
   */
  public boolean isA(EntityType type) {
    for (EntityType t = this; t != null; t = t.parent) {
      if (t == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * The declared field, looked up through the parent types; null if none declares it.
   */
  Field getDeclaredField(String fieldName) {
    for (EntityType t = this; t != null; t = t.parent) {
      Field f = t.declared.get(fieldName);
      if (f != null) {
        return f;
      }
    }
    return null;
  }

  public Collection<String> getAllFieldNames() {
    Map<String, Field> all = new LinkedHashMap<String, Field>();
    for (EntityType t = this; t != null; t = t.parent) {
      for (String n : t.declared.keySet()) {
        all.putIfAbsent(n, t.declared.get(n));
      }
    }
    return all.keySet();
  }

  @Override
  public String toString() {
    return name;
  }
}
