/*
 * Runs circuits of message processors against a Message and reports each stage to the message's
 * listeners. processMessage asks an InvocationContext for circuits one at a time and runs each
 * through recordCircuitInvocation. That method calls invokeCircuit, then a fault handler or the
 * global last-chance handler. invokeCircuit walks from the start processor along success or
 * failure links, calling invokeFilter on each node. The record* helpers each iterate a clone of
 * the message's listener list and log a listener's Throwable instead of propagating it. Failure
 * details travel between stages in the message keys "circuit.failure.reason" and
 * "circuit.exception".
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.statistics.ResponseStatusRecord;
import com.fenlefen.trace.Trace;

import java.util.Objects;

public class InvocationEngine {

    /**
     * Returns the boolean result of the last node run, or of the circuit's fault handler if a node
     * aborted. A CircuitAbortException escapes only when there is no fault handler or the handler
     * itself aborts. The start callbacks run before the configuration checks, and the end
     * callbacks run in the finally block, so every start is matched by an end even when the
     * circuit aborts.
     */
    public static boolean invokeCircuit(Circuit circuit, Object context, Message m) throws CircuitAbortException {
        if (circuit == null) {
            throw new IllegalArgumentException("Circuit cannot be null");
        }
        recordCircuitStart(circuit, m, context); // hook for debug messages and filter callbacks
        // Stays false if an abort escapes, so the end callbacks report failure.
        boolean rc = false; // initially, circuit fails
        try {
            // If the circuit is not configured correctly, throw an exception
            if (null != circuit.getErrorStatus()) {
                Trace.error("policy \"" + circuit.getName() + "\" has not been configured correctly: " + circuit.getErrorStatus());
                Trace.error("circuit \"" + circuit.getName() + "\" must be changed");
                throw new CircuitAbortException("The policy \"" + circuit.getName() + "\" has not been configured corrrectly, reconfigure the policy");
            }
            MessageProcessor node = circuit.getStartProcessor();
            if (node == null) {
                throw new CircuitAbortException("no starting point for circuit" + circuit.getName());
            }
            // Tracks the last node invoked so a failure reason can name its filter once node has
            // moved on to null.
            MessageProcessor prev = node;
            try {
                while (node != null) {
                    prev = node;

                    // The walk ends when the chosen success or failure link is null, and rc then
                    // holds that last node's result.
                    rc = invokeFilter(circuit, node, m, null, context);

                    if (rc) // check for success
                    {
                        node.logSuccess(m, circuit.getName());
                        node = (MessageProcessor) node.getFilter().getSuccessNode();
                    } else // ...or failure
                    {
                        node.logFailure(m, circuit.getName());
                        node = (MessageProcessor) node.getFilter().getFailureNode();
                    }
                }


            } catch (com.fenlefen.circuit.CircuitAbortException e) {
                // With no circuit fault handler this rethrows, and the outer catch records the
                // abort.
                if (circuit.getFaultHandler() != null) recordCircuitAbort(circuit, m, e);
                // With a null fault handler, invokeFaultHandler rethrows e, and the outer catch
                // records the abort. Otherwise the handler's result becomes the circuit's result.
                rc = invokeFaultHandler(circuit, e, m, (MessageProcessor) circuit.getFaultHandler());
            }

            if (!rc) {
                // ensure circuit's failure reason is populated.
                Object reason = m.get("circuit.failure.reason");
                // An existing reason, for example one set by invokeFilter from an abort message,
                // is kept. Otherwise the last filter is named, for example "Validate filter
                // failed" for a filter named Validate.
                if (reason == null) reason = prev.getFilter().name + " filter failed";
                m.put("circuit.failure.reason", reason);
            }
        } catch (CircuitAbortException cae) {
            // This also catches an abort thrown by the circuit's fault handler. The abort
            // callbacks have already run once for the original abort, so they run a second time
            // here.
            recordCircuitAbort(circuit, m, cae);
            throw cae;
        } finally {
            recordCircuitEnd(circuit, m, rc, context); // hook for debug messages
        }
        return rc;
    }

    //** Filter call-backs **
    private static void recordCircuitStart(Circuit circuit, Message m, Object context) {
        // Iterating a clone lets a listener add or remove listeners during the callback without a
        // ConcurrentModificationException on the live list.
        if (Trace.isDebugEnabled()) Trace.debug("run circuit \"" + circuit.getName() + "\"...");

        @SuppressWarnings("unchecked")
        Iterable<MessageListener> callbacks = (Iterable<MessageListener>) m.exeCallbacks.clone();
        for (MessageListener listener : callbacks) {
            try {
                listener.preCircuitInvocation(circuit, m, context);
            } catch (Throwable t) {
                Trace.error("MessageListener.preCircuitInvocation(): " + listener, t);
            }
        }
    }

    private static void recordCircuitEnd(Circuit circuit, Message m, boolean result, Object context) {
        if (Trace.isDebugEnabled()) Trace.debug("..." + "\"" + circuit.getName() + "\" complete.");

        @SuppressWarnings("unchecked")
        Iterable<MessageListener> callbacks = (Iterable<MessageListener>) m.exeCallbacks.clone();
        for (MessageListener listener : callbacks) {
            try {
                listener.postCircuitInvocation(circuit, m, result, context);
            } catch (Throwable t) {
                Trace.error("MessageListener.postCircuitInvocation(): " + listener, t);
            }
        }
    }

    /**
     * Unlike the start and end hooks, this writes no debug trace and only notifies listeners.
     */
    private static void recordCircuitAbort(Circuit circuit, Message m, CircuitAbortException cae) {
        @SuppressWarnings("unchecked")
        Iterable<MessageListener> callbacks = (Iterable<MessageListener>) m.exeCallbacks.clone();
        for (MessageListener listener : callbacks) {
            try {
                listener.abortedCircuitInvocation(circuit, m, cae);
            } catch (Throwable t) {
                Trace.error("MessageListener.abortedCircuitInvocation(): " + listener, t);
            }
        }
    }

    private static void recordFaultHandlerStart(Circuit circuit, Message m, MessageProcessor faultHandler, CircuitAbortException fault) throws CircuitAbortException {
        // A null node means the abort did not come from a filter run through invokeFilter, which
        // always sets it. An example is the configuration check in invokeCircuit.
        if (fault.node != null) {
            // log a fatal result for the filter that aborted
            fault.node.logFatal(m, circuit.getName());
        }

        @SuppressWarnings("unchecked")
        Iterable<MessageListener> callbacks = (Iterable<MessageListener>) m.exeCallbacks.clone();
        for (MessageListener listener : callbacks) {
            try {
                listener.preFaultHandlerInvocation(circuit, faultHandler, m, fault);
            } catch (Throwable t) {
                Trace.error("MessageListener.preFaultHandlerInvocation(): " + listener, t);
            }
        }
    }

    /**
     * Invokes the filter of a single node, notifying the message listeners around it.
     *
     * @param circuit The circuit in which this filter was invoked.
     * @param node    The node whose filter to invoke.
     * @param message The state of the message processing.
     * @param caller  the processor which is invoking this processor
     * @return The result of the filter invocation.
     * @throws com.fenlefen.circuit.CircuitAbortException if the filter aborts processing
     */
    public static final boolean invokeFilter(Circuit circuit, MessageProcessor node, Message message, MessageProcessor caller, Object context) throws CircuitAbortException {
        // resultType keeps RESULT_EXCEPTION unless node.invoke returns normally, so listeners can
        // tell a throw from a false result.
        boolean result = false;
        int resultType = FilterInvocation.RESULT_EXCEPTION;
        // Reference the current thread and get the current class loader
        ClassLoader restoreLoader = null;
        Thread current = Thread.currentThread();
        Filter f = node.getFilter();

        // If the filter has its own context class loader, switch the
        // class loader for the thread.
        if ((f != null && f.contextLoader != null)) {
            // The thread's previous loader is saved only when a switch happens, and it is restored
            // in the finally block.
            restoreLoader = current.getContextClassLoader();

            // Set the classloader for the thread
            current.setContextClassLoader(f.contextLoader);
        }


        // Invoke the filter process method.
        recordFilterStart(circuit, message, node, caller, context);
        try {
            result = node.invoke(circuit, message);
            resultType = result ? FilterInvocation.RESULT_SUCCESS : FilterInvocation.RESULT_FAILURE;
        } catch (CircuitAbortException e) {
            // The innermost aborting node is kept, so an abort rethrown through nested circuits
            // still names the filter that first threw it.
            if (e.node == null) e.node = node;

            // post the exception in the message
            message.put("circuit.exception", e);

            // This overwrites any earlier failure reason with the abort's message, which
            // invokeCircuit then keeps.
            message.put("circuit.failure.reason", e.getMessage());

            throw e;
        } catch (Throwable t) {
            // Any other Throwable is logged and treated as a plain failure (false). The finally
            // block still restores the loader and runs the end callbacks.
            Trace.error(t);
            return result;
        } finally {
            try {
                // Reset the classloader if it was switched
                if (f != null && f.contextLoader != null)
                    current.setContextClassLoader(restoreLoader);

            } finally // clean up irrespective of exceptions.
            {
                // The nested finally runs the end callbacks even if restoring the loader throws.
                // It also keeps the indentation from indentEnter balanced.
                recordFilterEnd(circuit, node, message, resultType, caller, context);
            }
        }
        return result;
    }

    private static final void recordFilterStart(Circuit circuit, Message message, MessageProcessor node, MessageProcessor caller, Object context) {
        // The indent entered here is left in recordFilterEnd, so nested filter traces are indented
        // by depth.
        if (Trace.isDebugEnabled()) Trace.debug("run filter [" + node + "] {");
        Trace.indentEnter();

        for (MessageListener listener : (Iterable<MessageListener>) message.exeCallbacks.clone()) {
            try {
                listener.preFilterInvocation(circuit, node, message, caller, context);
            } catch (Throwable t) {
                Trace.error("MessageListener.preFilterInvocation(): " + listener, t);
            }
        }
    }

    private static void recordFilterEnd(Circuit circuit, MessageProcessor processor, Message message, int resultType, MessageProcessor caller, Object context) {
        Trace.indentLeave();
        if (Trace.isDebugEnabled()) Trace.debug("} = " + resultType + ", filter [" + processor + "]");

        for (MessageListener listener : (Iterable<MessageListener>) message.exeCallbacks.clone()) {
            try {
                listener.postFilterInvocation(circuit, processor, message, resultType, caller, context);
            } catch (Throwable t) {
                Trace.error("MessageListener.postFilterInvocation(): " + listener, t);
            }
        }
    }

    /**
     * Returns sfp unless the global property "system.policy.faulthandler" holds an ESPK other than
     * ES_NULL_PK that resolves to a circuit in the local pack. In that case it returns a new
     * delegate processor that runs that circuit. A key that resolves to nothing is logged, and sfp
     * is returned.
     */
    private static MessageProcessor getLastChanceHandler(MessageProcessor sfp) {
        MessageProcessor p = sfp;
        GlobalProperties gp = GlobalProperties.getInstance();
        if (gp != null) {
            Object o = gp.get("system.policy.faulthandler");
            if (o != null && o instanceof ESPK && !EntityStore.ES_NULL_PK.equals(o)) {
                Circuit c = Service.getInstance().getLocalPack().getCircuit((ESPK) o);
                if (c != null) {
                    CircuitDelegateProcessor cdp = new CircuitDelegateProcessor();
                    cdp.setFilter(new CircuitDelegateFilter());
                    cdp.getFilter().setName("Integral Fault Handler Reference");
                    cdp.circuit = c;
                    cdp.setReferenceContext("system.policy.faulthandler");

                    p = cdp;
                } else {
                    Trace.error("Couldn't locate the global fault hander circuit for key: '" + o + "'");
                }
            }
        }
        return p;
    }

    /**
     * A null handler rethrows the fault unchanged, which is how callers escalate. The handler runs
     * with a null caller and a null context. An abort thrown by the handler propagates without
     * logging success or failure.
     */
    public static boolean invokeFaultHandler(Circuit circuit, CircuitAbortException fault, Message m, MessageProcessor faultHandler) throws CircuitAbortException {
        if (faultHandler == null) {
            throw fault;
        }
        recordFaultHandlerStart(circuit, m, faultHandler, fault);

        boolean rc = invokeFilter(circuit,faultHandler, m, null, null);

        // log a success or failure of the fault handler
        if( rc )
            faultHandler.logSuccess(m,circuit.getName());
        else
            faultHandler.logFailure(m,circuit.getName());

        return rc;
    }

    /**
     * The root circuit chooser. Keeps processing with this circuit chooser
     * until it answers null or a circuit does not pass.
     */

    public static int processMessage(InvocationContext ic, Message m) {
        // When the context offers no circuit at all, the result is STATUS_PASS and neither the
        // plugin start nor the plugin end callbacks run.
        Circuit c = ic.getNext(m);
        if (c != null) {
            recordPluginStart(c, m, ic.getContext());

            // If an exception escapes recordCircuitInvocation, stat still holds the previous
            // circuit's status, or STATUS_ERROR for the first one, and that value is passed to the
            // plugin end callbacks.
            int stat = ResponseStatusRecord.STATUS_ERROR;
            try {
                while (c != null) {
                    // The post-circuit callback gets the circuit that ran, not the next one.
                    Circuit ran = c;
                    try {
                        preRootCircuitCallback(ic, c, m);

                        stat = recordCircuitInvocation(c, m, ic.lastChanceHandler, ic.getContext());
                        // Any status other than PASS stops the chain; the finally blocks still run
                        // the post-circuit callback and the plugin end callbacks.
                        if (ResponseStatusRecord.STATUS_PASS != stat) {
                            return stat;
                        }

                        // getNext is asked again only after a pass, so for circuits A and B that
                        // both pass, the calls run A, then B, then stop when the third getNext
                        // returns null.
                        c = ic.getNext(m);
                    } finally {
                        postRootCircuitCallback(ic, ran, m);
                    }
                }
                return stat;
            } finally {
                recordPluginEnd(m, stat);
            }
        } else {
            return ResponseStatusRecord.STATUS_PASS;
        }
    }

    /**
     * Errors from the context's callback are logged, so a broken hook cannot stop the circuit from
     * running.
     */
    private static void preRootCircuitCallback(InvocationContext ic, Circuit c, final Message m) {
        try {
            ic.preCircuitCall(c, m);
        } catch (Throwable t) {
            Trace.error("Problem calling pre-circuit callback", t);
        }

    }

    private static void postRootCircuitCallback(InvocationContext ic, Circuit c, final Message m) {
        try {
            ic.postCircuitCall(c, m);
        } catch (Throwable t) {
            Trace.error("Problem calling post-circuit callback", t);
        }

    }

    /**
     * Returns STATUS_PASS or STATUS_FAIL from the circuit's boolean result, or STATUS_ERROR if
     * invokeCircuit aborts. On failure, the circuit's own fault handler runs, or else the
     * last-chance handler. If that handler aborts, the last-chance handler runs unless it equals
     * the handler already tried. With no handler anywhere, the abort is wrapped in a
     * RuntimeException.
     */
    private static int recordCircuitInvocation(Circuit circuit, Message m, MessageProcessor lastChanceHandler, Object ctx) {
        int stat = ResponseStatusRecord.STATUS_ERROR;
        MessageProcessor faultHandler = null;
        try {
            boolean circuitResult = invokeCircuit(circuit, ctx, m);
            stat = circuitResult ? ResponseStatusRecord.STATUS_PASS : ResponseStatusRecord.STATUS_FAIL;
            if (!circuitResult) {
                // invokeCircuit always sets this key before returning false, so toString has a
                // value to call.
                String failure = m.get("circuit.failure.reason").toString();
                faultHandler = (circuit.getFaultHandler() != null) ? (MessageProcessor) circuit.getFaultHandler() : getLastChanceHandler(lastChanceHandler);
                invokeFaultHandler(circuit, new CircuitAbortException(failure), m, faultHandler);
            }
        } catch (CircuitAbortException lastChance) {
            try {
                MessageProcessor lch = getLastChanceHandler(lastChanceHandler);
                if (null == lch) throw lastChance;
                // faultHandler is still null when invokeCircuit itself aborted, so in that case
                // the last-chance handler always runs.
                if (!Objects.equals(faultHandler,lch)) {
                    invokeFaultHandler(circuit, lastChance, m, lch);
                }
            } catch (Throwable t) {
                // Every Throwable here, including the rethrown abort, leaves as an unchecked
                // RuntimeException, so processMessage's caller sees no CircuitAbortException.
                throw new RuntimeException(t);
            }
        }
        return stat;
    }

    private static void recordPluginStart(Circuit circuit, Message message, Object context) {
        // The correlation ID stays active from here until recordPluginEnd marks it inactive,
        // spanning every circuit in the chain.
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

}
