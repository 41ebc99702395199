/*
 * Wraps an entity field's string value in a typed Selector, using a default when the field is
 * absent; the shorter overload defaults to an empty string.
 */
package com.fenlefen.circuit;

import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class FilterAttribute {
  public static <T> Selector<T> get(String fieldName,Entity entity, Class<? extends T> c) throws EntityStoreException {
    return get(fieldName,"",entity,c);
  }
      
  @SuppressWarnings("unchecked")
  public static <T> Selector<T> get(String fieldName, String defaultValue,Entity entity, Class<? extends T> c) throws EntityStoreException {
    String value;
    // Only an absent key takes the default; a present field is used as stored.
    if( entity.containsKey(fieldName) )
      value = entity.getStringValue(fieldName);
    else
      value = defaultValue;
    return new Selector<T>(value,(Class) c);
  }
}
