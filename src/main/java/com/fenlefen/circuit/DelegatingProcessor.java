/*
 * Builds CircuitDelegateProcessor instances aimed at a circuit and calls circuits through them.
 * The getCDProc overloads turn a reference or key into a processor, or null for a missing key.
 * createCDProc builds a fresh delegate filter from a defaulted entity carrying the label and
 * circuit key. callCircuit runs the delegate through InvocationEngine and sends aborts to the
 * target circuit's fault handler.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;

public abstract class DelegatingProcessor extends MessageProcessor {
  
  protected CircuitDelegateProcessor getCDProc(ConfigContext ctx, Filter owner, CircuitReference cr) throws EntityStoreException {
    // A SoftCircuitReference skips the null-key check, so a processor is built even for
    // ES_NULL_PK.
    if (cr instanceof SoftCircuitReference) {
      return createCDProc(ctx, owner, cr.getCircuitPK(), cr.label);
    }
    return getCDProc(ctx, owner, cr.getCircuitPK(), cr.label);
  }
  
  protected CircuitDelegateProcessor getCDProc(ConfigContext ctx, Filter owner, ESPK circuitPK, String label) throws EntityStoreException {
    // A null processor here makes callCircuit(Circuit, Message, CircuitDelegateProcessor) report
    // success without calling anything.
    if (circuitPK == null || EntityStore.ES_NULL_PK.equals(circuitPK)) {
      return null;
    }
    else {
      return createCDProc(ctx, owner, circuitPK, label);
    }
  }
  
  private CircuitDelegateProcessor createCDProc(ConfigContext ctx, Filter owner, ESPK circuitPK, final String label) throws EntityStoreException {
    Filter f = new CircuitDelegateFilter();
    try {
      // The new filter is stamped with the owner's circuit key rather than the target's.
      CircuitDelegateProcessor cdp = (CircuitDelegateProcessor) FilterContainerImpl.createFilterContainer(f.getMessageProcessorClass(), f, owner.getCircuitPK());
      
      Entity e = EntityStoreDelegate.createDefaultedEntity(ctx.getStore(), "CircuitDelegateFilter");
      e.setStringField("name", label);
      e.setReferenceField("circuitPK", circuitPK);
      // configureFilter runs configure and then filterAttached, which is where the delegate
      // resolves its circuit; any failure is rewrapped below.
      cdp.configureFilter(ctx, e);
      return cdp;
    }
    catch (Exception e) {
      throw new EntityStoreException("Problem creating CircuitDelegate", e);
    }
  }
  
  protected boolean callCircuit(Circuit ci, Message m, CircuitDelegateProcessor cdp) throws CircuitAbortException {
    // A missing delegate counts as a pass, so the message continues on the success path.
    return (cdp != null) ? callCircuit(ci, cdp, m) : true;
  }
  
  protected boolean callCircuit(Circuit ci, CircuitDelegateProcessor cdpr, Message m) throws CircuitAbortException {
    try {
      return InvocationEngine.invokeFilter(ci, cdpr, m, this, null); 
    }
    catch (CircuitAbortException e) {
      // The fault handler comes from the delegate's target circuit, not from ci.
      return InvocationEngine.invokeFaultHandler(ci, e, m, (MessageProcessor) cdpr.circuit.getFaultHandler());
    }
  }
}
