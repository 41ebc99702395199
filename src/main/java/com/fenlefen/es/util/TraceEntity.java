/*
 * Builds one trace line: type, key, then each field's values separated by semicolons, with
 * references shown as keys and encrypted values shown as ***.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.Entity;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;

/**
 * Describes an entity for the trace: its type, key and fields.
 */
public class TraceEntity {
  public static String describeEntity(Entity e) {
    StringBuilder b = new StringBuilder(e.getType().getName()).append(" ").append(e.getPK()).append(" {");
    for (Field f : e.getAllFields()) {
      b.append(" ").append(f.getName()).append("=");
      for (Value v : f.getValues()) {
        b.append(v.getRef() != null ? v.getRef() : f.getType().getType() == "encrypted" ? "***" : v.getData()).append(";");
      }
    }
    return b.append(" }").toString();
  }
}
