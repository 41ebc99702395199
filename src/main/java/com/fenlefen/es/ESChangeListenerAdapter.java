package com.fenlefen.es;

/**
 * Receives the changes to the children of an entity it is registered on. Each method does nothing
 * here; listeners override the ones they need.
 */
public class ESChangeListenerAdapter {
  public void childAdded(Entity entity) {
  }

  public void childUpdated(Entity entity) {
  }

  public void childDeleted(ESPK parentPK, ESPK childPK) {
  }
}
