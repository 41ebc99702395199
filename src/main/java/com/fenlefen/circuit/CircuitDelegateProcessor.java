/*
 * Runs another circuit for a delegating filter. When attached, it resolves the filter's delegated
 * circuit key against an empty dictionary, fetches that circuit from the configuration context and
 * keeps the key as the reference context. invoke then passes the message and that context to
 * InvocationEngine. filterAttached must run before invoke, because until then circuit is null.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.Dictionary;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.DelayedESPK;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

public class CircuitDelegateProcessor extends MessageProcessor implements Cloneable {
  protected Circuit circuit;
  private Object context;
  private DelayedESPK circuitRef;

  /** {@inheritDoc} */
  @Override
  public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
    super.filterAttached(ctx, entity);
    // The attached filter must be a CircuitDelegateFilter, or this cast throws.
    circuitRef = new DelayedESPK(((CircuitDelegateFilter)getFilter()).delegatedCircuitPK);
    ESPK dPK = circuitRef.substitute(Dictionary.empty);
    // With a null key, circuit stays null and invoke returns false without running anything.
    if (!EntityStore.ES_NULL_PK.equals(dPK)) {
      circuit = ctx.getCircuit(dPK);
      setReferenceContext(dPK);
    }
  }

  public void setReferenceContext(Object context) {
    this.context = context;
  }

   /** {@inheritDoc} */
   @Override
  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    if (circuit == null) {
      return false;
    }
    return InvocationEngine.invokeCircuit(circuit, context, m);
  }

  public Circuit getCircuit() {
    return circuit;
  }

  /**
   * A copy with the same filter and configuration, which one call can point at its own circuit.
   */
  @Override
  protected CircuitDelegateProcessor clone() {
    try {
      // Object.clone copies each field, so the copy shares circuit, context and circuitRef with
      // the original until one is reassigned.
      return (CircuitDelegateProcessor) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
