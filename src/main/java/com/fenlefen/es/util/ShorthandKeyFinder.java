/*
 * Wraps the text in an ESPK, so it must match the stored key exactly; an unknown key throws
 * EntityStoreException.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * Finds entities by their shorthand key, e.g. /[SystemSettings]name=Default System Settings.
 */
public class ShorthandKeyFinder {
  private final EntityStore store;

  public ShorthandKeyFinder(EntityStore store) {
    this.store = store;
  }

  public Entity getEntity(String shorthandKey) throws EntityStoreException {
    return store.getEntity(new ESPK(shorthandKey));
  }
}
