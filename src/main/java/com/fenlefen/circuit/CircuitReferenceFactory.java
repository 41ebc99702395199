/*
 * Builds a CircuitReference from a reference entity, failing with EntityStoreException.
 */
package com.fenlefen.circuit;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public interface CircuitReferenceFactory {
  public CircuitReference createCircuitReference(Entity refEntity) throws EntityStoreException;
}
