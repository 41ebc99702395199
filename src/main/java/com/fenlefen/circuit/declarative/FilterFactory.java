package com.fenlefen.circuit.declarative;

import com.fenlefen.circuit.Filter;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

/**
 * Creates filters from their entities.
 */
public class FilterFactory {
  /**
   * A new, unconfigured filter of the class that the entity's "class" field names.
   */
  public static Filter createFilter(EntityStore store, Entity entity) throws ReflectiveOperationException {
    return Class.forName(entity.getStringValue("class")).asSubclass(Filter.class).getDeclaredConstructor().newInstance();
  }
}
