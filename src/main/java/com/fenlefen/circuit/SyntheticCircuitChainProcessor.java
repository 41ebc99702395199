/*
 * Runs the circuit references of its CircuitChainFilter one after another through
 * InvocationEngine. It uses an invocation context that hands out the next enabled reference that
 * resolves to a circuit. Disabled references and references that resolve to null are skipped with
 * debug traces. A resolution failure becomes an unchecked exception. The four log methods that
 * take no circuit name are empty.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LoggingException;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SyntheticCircuitChainProcessor extends CircuitChainProcessor
{
  /**
   * Used only to make debug trace text readable. Labels that are not listed are printed as they
   * stand.
   */
  private static final Map<String,String> traceLabels = new HashMap<>();
  
  static
  {
    traceLabels.put("CUSTOM_POLICY_REQ", "Custom Request Policy");
    traceLabels.put("CUSTOM_POLICY_RSP", "Custom Response Policy");
    traceLabels.put("GLOBAL_POLICY_REQ", "Global Request Policy");
    traceLabels.put("GLOBAL_POLICY_RSP", "Global Response Policy");
    traceLabels.put("PATH_SPECIFIC_POLICY", "Path Specific Policy");
  }
  
  /**
   * For example, "GLOBAL_POLICY_RSP" gives "Global Response Policy", while an unlisted label such
   * as "X" stays "X".
   */
  private final String readableLabel(String label)
  {
    return traceLabels.containsKey(label) ? traceLabels.get(label) : label;
  }
  
  class CRIterator extends InvocationContext
  {
    /**
     * Initialised when each CRIterator is constructed, so every context walks the filter's refs
     * from the start and keeps its own position.
     */
    Iterator<CircuitReference> it = ((CircuitChainFilter) SyntheticCircuitChainProcessor.this.getFilter()).refs.iterator();
    
    public CRIterator(Object context, MessageProcessor lastChanceHandler)
    {
      super(context, lastChanceHandler);
    }
    
    @Override public Circuit getNext(Message m)
    {
      // Reset first, so that when no enabled, resolvable reference remains the method returns
      // null.
      this.circuit = null;
      
      while (it.hasNext() && this.circuit == null)
      {
        CircuitReference cr = it.next();
        if (!cr.isEnabled)
        {
          Trace.debug("Circuit reference [" + SyntheticCircuitChainProcessor.this.readableLabel(cr.label) + "] is not enabled - ignoring");
          continue;
        }
        
        try {
          // getNext declares no checked exception, so a CircuitAbortException here, such as a soft
          // reference with an unknown key, is traced and rethrown as a RuntimeException.
          this.circuit = cr.getCircuit(m);
        } catch (CircuitAbortException cae) {
          Trace.fatal("Misconfiguration: - unable to resolve a circuit at runtime", cae);
          throw new RuntimeException("Couldn't locate the circuit", cae);
        }
        
        if (this.circuit != null)
        {
          Trace.debug("Circuit reference [" + SyntheticCircuitChainProcessor.this.readableLabel(cr.label) + "] valid and enabled - calling");
          break;
        }
        
        // A null circuit, such as a soft reference whose property is unset, moves the loop on to
        // the next reference.
        Trace.debug("Circuit reference [" + SyntheticCircuitChainProcessor.this.readableLabel(cr.label) + "] empty - ignoring");
      }
      
      return this.circuit;
    }
  }
  
  public int invoke(Message m, MessageProcessor lastChanceHandler, Object context)
  {
    // A new CRIterator per call gives this message its own pass over the reference list.
    return InvocationEngine.processMessage(new CRIterator(context, lastChanceHandler), m);
  }

  // Does nothing
  public void logFatal(Message m) throws CircuitAbortException { }
  
  // Does nothing
  public void logFailure(Message m) throws CircuitAbortException { }
  
  // Does nothing
  public void logSuccess(final Message m) throws CircuitAbortException { }
  
  // Does nothing
  public void logMessagePayload(final Message m, final LogFormatter formatter) throws IOException, LoggingException { }
}
