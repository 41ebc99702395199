package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

/**
 * A key in the form that stays valid outside this store: its shorthand key.
 */
public class PortableESPK extends ESPK {
  public PortableESPK(String shorthandKey) {
    super(shorthandKey);
  }

  public static PortableESPK toPortableKey(EntityStore es, ESPK pk) {
    return pk instanceof PortableESPK ? (PortableESPK) pk : new PortableESPK(String.valueOf(pk));
  }

  public String toShorthandString() {
    return toString();
  }

  public String terse() {
    return toString();
  }
}
