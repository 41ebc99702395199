/*
 * Processor for retired filters that rejects use at both stages: attaching logs an error and
 * throws, and invoking aborts.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.trace.Trace;

public class RetiredFilterProcessor extends MessageProcessor {
  private EntityType filterType = null;

  public RetiredFilterProcessor() {}

  public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
    // The entity type is kept before throwing so the error names the retired filter.
    this.filterType = entity.getType();
    Trace.error("The filter " + this.filterType + " is retired.");
    throw new EntityStoreException("The filter " + this.filterType + " is retired.");
  }

  @Override
  public boolean invoke(Circuit circuit, Message m) throws CircuitAbortException {
    // filterType is null here unless filterAttached was called first.
    throw new CircuitAbortException("The filter " + this.filterType + " is retired");  
  }
}
