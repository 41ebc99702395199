/*
 * Runs configured circuits of message processors against a Message and reports each stage to the
 * message's listeners. processMessage takes circuits one at a time from an InvocationContext and
 * hands each to recordCircuitInvocation, which calls invokeCircuit and then any fault handling.
 * invokeCircuit walks each node's success and failure links, calling invokeFilter on every node;
 * invokeFilter swaps the thread's context class loader around the processor call. Each listener
 * loop works on a snapshot of the message's callback list, and listener errors are logged instead
 * of propagated. Within a circuit results are booleans; across circuits they are int codes: 2
 * passed, 3 returned false, and 1 left in place when invokeCircuit itself aborts.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.config.Circuit;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.trace.Trace;

import java.util.Objects;

public class InvocationEngine {

  /**
   * Returns the result of the last filter run, following each filter's success node on true and
   * its failure node on false until a link is null. Once the circuit is non-null, start and end
   * listeners are always paired, and if an abort escapes, the end listeners receive rc as false.
   * Example: A returns true and leads to B; B returns false and has no failure node; the result is
   * false and the failure reason names B unless one is already set.
   */
  public static boolean invokeCircuit(Circuit circuit, Object context, Message m) throws CircuitAbortException {
    if (circuit == null) {
      throw new IllegalArgumentException("Circuit cannot be null");
    }
    
    recordCircuitStart(circuit, m, context);
    boolean rc = false;
    
    try {
      if (circuit.getErrorStatus() != null) {
        Trace.error("policy \"" + circuit.getName() +
         "\" has not been configured correctly: " + circuit.getErrorStatus());
        Trace.error("circuit \"" + circuit.getName() + "\" must be changed");
        throw new CircuitAbortException("The policy \"" + circuit.getName() + "\" has not been configured corrrectly, reconfigure the policy");
      }
      
      MessageProcessor node = (MessageProcessor)circuit.getStartProcessor();
      if (node == null) {
        throw new CircuitAbortException("no starting point for circuit" + circuit.getName());
      }
      
      // prev keeps the last node run, so the failure reason names the filter that ended the walk
      // or aborted it.
      MessageProcessor prev = node;
      try {
        while (node != null) {
          prev = node;
          rc = invokeFilter(circuit, node, m, null, context);
          if (rc) {
            node.logSuccess(m, circuit.getName());
            node = (MessageProcessor)node.getFilter().getSuccessNode();
          } else {
            node.logFailure(m, circuit.getName());
            node = (MessageProcessor)node.getFilter().getFailureNode();
          }
        } 
      } catch (CircuitAbortException e) {
        // Without a fault handler the abort is rethrown and the outer catch records it.
        if (circuit.getFaultHandler() != null) {
          recordCircuitAbort(circuit, m, e);
        }
        // With a fault handler, the abort is absorbed and the handler's own result becomes the
        // circuit result; without one, invokeFaultHandler rethrows the same exception.
        rc = invokeFaultHandler(circuit, e, m, (MessageProcessor)circuit.getFaultHandler());
      } 
      if (!rc) {
        Object reason = m.get("circuit.failure.reason");
        if (reason == null) {
          // A filter may already have set a reason, such as the abort message copied in by
          // invokeFilter; only a missing or null reason is replaced.
          reason = prev.getFilter().name + " filter failed";
        }
        m.put("circuit.failure.reason", reason);
      } 
    } catch (CircuitAbortException cae) {
      recordCircuitAbort(circuit, m, cae);
      throw cae;
    } finally {
      recordCircuitEnd(circuit, m, rc, context);
    } 
    return rc;
  }
  
  private static void recordCircuitStart(Circuit circuit, Message m, Object context) {
    if (Trace.isDebugEnabled()) {
      Trace.debug("run circuit \"" + circuit.getName() + "\"...");
    }
    // Iterates over a clone so listeners can add or remove message listeners during the callback
    // without disturbing this loop; a throwing listener is logged and the rest still run.
    for (MessageListener listener : (Iterable<MessageListener>) m.exeCallbacks.clone()) {
      try {
        listener.preCircuitInvocation(circuit, m, context);
      } catch (Throwable t) {
        Trace.error("MessageListener.preCircuitInvocation(): " + listener, t);
      } 
    } 
  }
  
  private static void recordCircuitEnd(Circuit circuit, Message m, boolean result, Object context) {
    if (Trace.isDebugEnabled()) {
      Trace.debug("...\"" + circuit.getName() + "\" complete.");
    }
    for (MessageListener listener : (Iterable<MessageListener>) m.exeCallbacks.clone()) {
      try {
        listener.postCircuitInvocation(circuit, m, result, context);
      } catch (Throwable t) {
        Trace.error("MessageListener.postCircuitInvocation(): " + listener, t);
      } 
    }     
  }
  
  private static void recordCircuitAbort(Circuit circuit, Message m, CircuitAbortException cae) {
    for (MessageListener listener : (Iterable<MessageListener>) m.exeCallbacks.clone()) {
      try {
        listener.abortedCircuitInvocation(circuit, m, cae);
      } catch (Throwable t) {
        Trace.error("MessageListener.abortedCircuitInvocation(): " + listener, t);
      } 
    }     
  }
  
  private static void recordFaultHandlerStart(Circuit circuit, Message m, MessageProcessor faultHandler, CircuitAbortException fault) 
    throws CircuitAbortException {

    // node is the filter that raised the abort, tagged by invokeFilter; it is null for aborts
    // built elsewhere, such as the one recordCircuitInvocation creates for a failed circuit.
    if (fault.node != null) {
      fault.node.logFatal(m, circuit.getName());
    }
    
    for (MessageListener listener : (Iterable<MessageListener>) m.exeCallbacks.clone()) {
      try {
        listener.preFaultHandlerInvocation(circuit, faultHandler, m, fault);
      } catch (Throwable t) {
        Trace.error("MessageListener.preFaultHandlerInvocation(): " + listener, t);
      } 
    } 
  }
  
  /**
   * Runs one processor and returns its boolean. A CircuitAbortException is recorded in the message
   * and rethrown, while any other Throwable is logged and reported as false. The end listeners are
   * called in every case, with resultType 1 for true, 0 for false, and 2 when an exception escaped
   * the processor.
   */
  public static final boolean invokeFilter(Circuit circuit, MessageProcessor node, Message message, MessageProcessor caller, Object context) 
    throws CircuitAbortException {
    boolean result = false;
    int resultType = 2;

    recordFilterStart(circuit, message, node, caller, context);
    
    ClassLoader restoreLoader;
    Thread current;
    Filter f;
    
    current = Thread.currentThread();

    // run the filter with its own context class loader, if it has one
    f = node.getFilter();
    // The loader is swapped only when the filter carries one; otherwise restoreLoader stays null,
    // and the finally block tests the same condition so that null is never installed.
    if (f != null && f.contextLoader != null) {
      restoreLoader = current.getContextClassLoader();
      current.setContextClassLoader(f.contextLoader);
    } else {
      restoreLoader = null;
    }    

    try {
      result = node.invoke(circuit, message);            
      
      resultType = (result) 
        ? 1
        : 0;

    } catch (CircuitAbortException e) {
      // Only the first tag is kept, so when processors nest invokeFilter calls, the abort names
      // the innermost filter that raised it rather than each enclosing one.
      if (e.node == null)
        e.node = node;
            
      message.put("circuit.exception", e);
      message.put("circuit.failure.reason", e.getMessage());
      throw e;
    } catch (Throwable t) {
      Trace.error(t);
    } finally {
      // The nested finally runs recordFilterEnd even if restoring the loader throws, which keeps
      // Trace.indentLeave paired with the indentEnter in recordFilterStart.
      try {
        if (f != null && f.contextLoader != null) {
          current.setContextClassLoader(restoreLoader);
        }
      } finally {
        recordFilterEnd(circuit, node, message, resultType, caller, context);
      }
    }
    
    return result;
  }
  
  private static final void recordFilterStart(Circuit circuit, Message message, MessageProcessor node,
    MessageProcessor caller, Object context) {

    if (Trace.isDebugEnabled()) {
      Trace.debug("run filter [" + node + "] {"); //$NON-NLS-1$
    }

    Trace.indentEnter();

    for (MessageListener listener : (Iterable<MessageListener>) message.exeCallbacks.clone()) {
      try {
        listener.preFilterInvocation(circuit, node, message, caller, context);
      } catch (Throwable t) {
        Trace.error("MessageListener.preFilterInvocation(): " + listener, t);
      }
    }

  }

  private static void recordFilterEnd(Circuit circuit, MessageProcessor processor, Message message, int resultType,
    MessageProcessor caller, Object context) {

    Trace.indentLeave();

    if (Trace.isDebugEnabled()) {
      Trace.debug("} = " + resultType + ", filter [" + processor + "]"); //$NON-NLS-1$
    }

    for (MessageListener listener : (Iterable<MessageListener>) message.exeCallbacks.clone()) {
      try {
        listener.postFilterInvocation(circuit, processor, message, resultType, caller, context);
      } catch (Throwable t) {
        Trace.error("MessageListener.postFilterInvocation(): " + listener, t);
      }
    }

  }
  
  /**
   * A null handler makes the original fault propagate unchanged, which is how callers with no
   * handler rethrow. Otherwise the handler runs as an ordinary filter with no caller or context,
   * and any abort it raises propagates to the caller.
   */
  public static boolean invokeFaultHandler(Circuit circuit, CircuitAbortException fault, Message m,
    MessageProcessor faultHandler) throws CircuitAbortException {

    if (faultHandler == null) {
      throw fault;
    }
    
    recordFaultHandlerStart(circuit, m, faultHandler, fault);

    boolean rc = invokeFilter(circuit, faultHandler, m, null, null);

    if (rc) {
      faultHandler.logSuccess(m, circuit.getName());
    } else {
      faultHandler.logFailure(m, circuit.getName());
    }
    
    return rc;
  }

  /**
   * Returns 2 when every circuit supplied by ic passed, including when ic offers none at the
   * start, in which case no plugin listeners are called. Any other code from
   * recordCircuitInvocation stops the sequence and is returned at once. Example: the first circuit
   * passes (2), then ic supplies a second that fails (3), so 3 is returned and the plugin end
   * listeners get 3.
   */
  public static int processMessage(InvocationContext ic, Message m) {
    Circuit c = ic.getNext(m);

    if (c != null) {
      recordPluginStart(c, m, ic.getContext());

      int stat = 1;
      try {
        while (c != null) {
          // The post-circuit callback gets the circuit that ran, not the next one.
          final Circuit ran = c;
          try {
            preRootCircuitCallback(ic, c, m);

            stat = recordCircuitInvocation(c, m, ic.lastChanceHandler, ic.getContext());
            if (2 != stat) {
              return stat;
            }
            c = ic.getNext(m);
          } finally {
            // Runs for each circuit that reached preRootCircuitCallback, even on an early return
            // or an exception.
            postRootCircuitCallback(ic, ran, m);
          }
        }
        
        return stat;
      } finally {
        // Plugin end listeners get the last status assigned; if an exception escapes the first
        // circuit, they see the initial 1.
        recordPluginEnd(m, stat);
      }
    } 
    return 2;
  }
    
    private static void preRootCircuitCallback(InvocationContext ic, Circuit c, Message m) {
      try {
        ic.preCircuitCall(c, m);
      } catch (Throwable t) {
        Trace.error("Problem calling pre-circuit callback", t);
      }
    }
    
    private static void postRootCircuitCallback(InvocationContext ic, Circuit c, Message m) {
      try {
        ic.postCircuitCall(c, m);
      } catch (Throwable t) {
        Trace.error("Problem calling post-circuit callback", t);
      }
    }
    
    /**
     * Maps the circuit outcome to 2 (passed) or 3 (returned false). In the false case it runs the
     * circuit's fault handler, or the last-chance handler when the circuit has none, with an abort
     * built from the failure reason. An abort escaping invokeCircuit leaves stat at 1, while an
     * abort from that fault handler keeps stat at 3; in both cases the last-chance handler then
     * runs. Any Throwable from it, including the abort rethrown when there is no such handler,
     * leaves as a RuntimeException.
     */
    private static int recordCircuitInvocation(Circuit circuit, Message m, MessageProcessor lastChanceHandler, Object context) {
      int stat = 1;
      
      MessageProcessor faultHandler = null;
      
      try {
        final boolean circuitResult = invokeCircuit(circuit, context, m);
        stat = circuitResult ? 2 : 3;
        if(!circuitResult) {
        	final String failure = m.get("circuit.failure.reason").toString();
    		faultHandler = circuit.getFaultHandler() != null ? (MessageProcessor) circuit.getFaultHandler() : getLastChanceHandler(lastChanceHandler);
    		invokeFaultHandler(circuit, new CircuitAbortException(failure), m, faultHandler);
        }
      } catch (CircuitAbortException lastChance) {
        // fall back to the global fault handler, unless it is the one that already ran
        try {
          // result not verified on purpose, we ignore it.
          final MessageProcessor lch = getLastChanceHandler(lastChanceHandler);
          if (null == lch) {
        	  throw lastChance;
          }
          
          // Skips the last-chance handler when it equals the fault handler that already ran in the
          // false branch; after an abort from invokeCircuit, faultHandler is still null, so lch
          // always runs then.
          if (!Objects.equals(faultHandler, lch)) {
            invokeFaultHandler(circuit, lastChance, m, lch);
          }
        } catch (Throwable t) {
          throw new RuntimeException(t);
        }
      } 
      
      return stat;
    }
    
    private static void recordPluginStart(Circuit circuit, Message message, Object context) {
      // The correlation ID is marked active before any plugin listener runs and marked inactive in
      // recordPluginEnd after the last one.
      message.correlationId.active();
      for (MessageListener listener : (Iterable<MessageListener>) message.exeCallbacks.clone()) {
        try {
          listener.preCircuitProcessing(circuit, message, context);
        } catch (Throwable t) {
          Trace.error("MessageListener.preCircuitProcessing(): " + listener, t);
        }
      }      
    }
    
    private static void recordPluginEnd(Message message, int result) {
      for (MessageListener listener : (Iterable<MessageListener>) message.exeCallbacks.clone()) {
        try {
          listener.postCircuitProcessing(message, result);
        } catch (Throwable t) {
          Trace.error("MessageListener.postCircuitProcessing(): " + listener, t);
        }        
      }
      message.correlationId.inactive();      
    }
    
  /**
   * Returns sfp unless GlobalProperties holds, under system.policy.faulthandler, an ESPK other
   * than ES_NULL_PK. A key that resolves to a circuit takes precedence and is wrapped in a new
   * CircuitDelegateProcessor on every call; a key that does not resolve is logged and sfp is used
   * instead.
   */
  private static MessageProcessor getLastChanceHandler(MessageProcessor sfp) {
    MessageProcessor p = sfp;
   
    // we trap the fault-handler key directly on GlobalProperties
    GlobalProperties gp = GlobalProperties.getInstance();
    if (gp != null) {
      final Object o = gp.get("system.policy.faulthandler");

      if (o != null && o instanceof ESPK && !EntityStore.ES_NULL_PK.equals(o)) {
        final Circuit c = ((ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class)).getLocalPackCircuit((ESPK) o);
        if (c != null) {
          final CircuitDelegateProcessor cdp = new CircuitDelegateProcessor();
          cdp.setFilter(new CircuitDelegateFilter());
          cdp.getFilter().setName("Integral Fault Handler Reference");
          cdp.circuit = c;
          cdp.setReferenceContext("system.policy.faulthandler");
          
          p = cdp;
        }
        else
        	Trace.error("Couldn't locate the global fault hander circuit for key: '" + o + "'");
      }
    }
    
    return p;
  }
}
