/*
 * Builds, for each message, a record of which policies and filters ran, in what nesting and order,
 * and how long each filter took, so that a failure can be logged with its full path. The record is
 * a CircuitTracker kept in a message-local storage slot. The constructor reserves that slot and
 * registers for message creation, so every new message gets this listener attached. The invocation
 * hooks then push and pop tracker state and add FilterInvocation entries. When a fault handler
 * runs, tracePath turns the tracked chain of call records into indented text for the trace.
 * dispose undoes the constructor's registrations.
 */
package com.fenlefen.circuit;

import com.fenlefen.circuit.authn.HTTP401Exception;
import com.fenlefen.config.Circuit;
import com.fenlefen.statistics.MessageMetrics;
import com.fenlefen.trace.Trace;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FilterPathTracker extends MessageListenerAdapter implements
    MessageCreationListener {

  /**
   * Holds -1 until the constructor stores the registered slot index, which every message uses to
   * find its tracker.
   */
  private int slot = -1;

  public FilterPathTracker() {
    slot = Message.registerMessageLocalStorage();
    Message.addCreationListener(this);
  }

  public void dispose() {
    Message.deregisterMessageLocalStorage(slot);
    Message.removeCreationListener(this);
  }

  public CircuitTracker getCircuitTracker(Message m) {
    return (CircuitTracker) m.getMessageLocalStorage(slot);
  }

  /**
   * Returns false only when the context is an AFContext whose recordCircuitPath setting,
   * substituted against the message, is false; any other context, including null, is recorded.
   */
  private boolean recordCircuitPath(Object context, Message m) {
    if ((context instanceof CircuitActivationFilter.AFContext)
        && !((CircuitActivationFilter.AFContext) context).
            recordCircuitPath.substitute(m)) {
      return false;
    }
    return true;
  }

  @Override
  public void preCircuitInvocation(Circuit c, Message m, Object context) {
    if (!recordCircuitPath(context, m)) {
      return;
    }
    CircuitTracker ct = getCircuitTracker(m);
    ct.push();
    // The first policy seen on a message starts the top-level chain; when currCR is null later,
    // the new record is appended after the record getLastCallRecord returns.
    if (ct.first == null) {
      ct.first = new CircuitCallRecord(c, false, context);
      ct.currCR = ct.first;
    } else {
      if (ct.currCR == null) {
        CircuitCallRecord ccr = ct.getLastCallRecord();
        ccr.next = new CircuitCallRecord(c, false, context);
        ct.currCR = ccr.next;
      } else {
        ct.newCircuitCallRecord(c, false, context);
      }
    }
  }

  @Override
  public void postCircuitInvocation(Circuit c, Message m, boolean result,
      Object context) {
    if (!recordCircuitPath(context, m)) {
      return;
    }
    CircuitTracker ct = getCircuitTracker(m);
    ct.pop();
  }

  @Override
  public void preFilterInvocation(Circuit c, MessageProcessor mp, Message m,
      MessageProcessor caller, Object context) {
    if (!recordCircuitPath(context, m)) {
      return;
    }
    CircuitTracker ct = getCircuitTracker(m);
    // A non-null caller means this filter runs nested inside another filter: the current filter's
    // last sub-record is reused, or a new integral record with no context is created.
    if (caller != null) {
      ct.push();
      FilterInvocation fi = ct.currFI;
      if (fi.subPath.isEmpty()) {
        ct.newCircuitCallRecord(c, true, null);
      } else {
        ct.currCR = fi.subPath.get(fi.subPath.size() - 1);
      }
    }
    FilterInvocation fi = new FilterInvocation(mp);
    // Wall-clock start in milliseconds; getExecTime after complete gives the duration added to the
    // call record's total.
    fi.startTimestamp = System.currentTimeMillis();
    ct.setCurrentFilter(fi);
  }

  @Override
  public void postFilterInvocation(Circuit c, MessageProcessor mp, Message m,
      int resultType, MessageProcessor caller, Object context) {
    if (!recordCircuitPath(context, m)) {
      return;
    }
    CircuitTracker ct = getCircuitTracker(m);
    // A null processor completes with an empty filter message.
    ct.currFI.complete(resultType, mp != null ? mp.getFilterMessage(m,
            resultType) : "");
    ct.currCR.totalExecutionTime += ct.currFI.getExecTime();
    if (Trace.isDebugEnabled()) {
      Trace.debug("Filter [" + mp + "] completes in "
          + ct.currFI.getExecTime()
          + " milliseconds.");
    }
    // Pops only for a non-null caller, matching the push in preFilterInvocation.
    if (caller != null) {
      ct.pop();
    }
  }

  @Override
  public void preCircuitProcessing(Circuit c, Message m, Object context) {
    CircuitTracker ct = getCircuitTracker(m);
    // Creates the tracker only once, so repeated processing of the same message keeps one tracker.
    if (ct == null) {
      m.setMessageLocalStorage(slot, new CircuitTracker());
    }
  }

  @Override
  public void postCircuitProcessing(Message message, int result) {
    CircuitTracker ct = getCircuitTracker(message);
    Boolean statusSetByUser = (Boolean) message.get("user.set.response.status");
    // A null or false user flag lets the metrics set the status, with category "unknown" when no
    // filter has run.
    if (statusSetByUser == null || !statusSetByUser) {
      MessageMetrics.setResponseStatus(message, result, ct.lastFI != null
          ? ct.lastFI.processor.getCategory() : "unknown");
    }
  }

  @Override
  public void preFaultHandlerInvocation(Circuit c, MessageProcessor faultHandler, Message m, CircuitAbortException fault) {
    int traceLevel;
    Throwable cause = fault.getCause();
    // A 401 cause logs at debug level and anything else at error; the path text is not built when
    // the current trace level is below the chosen one.
    if (cause != null && cause instanceof HTTP401Exception) {
      traceLevel = Trace.DEBUG;
    } else {
      traceLevel = Trace.ERROR;
    }
    if (Trace.getLevel() < traceLevel) {
      return;
    }
    CircuitTracker ct = getCircuitTracker(m);
    // A null current record is pointed at the last record in the chain.
    if (ct.currCR == null) {
      ct.currCR = ct.getLastCallRecord();
    }
    StringBuilder buf = new StringBuilder("");
    StringBuilder indent = new StringBuilder("");
    buf.append("Filter that caused failure: ").
        append(getDescription(ct.lastFI.processor)).append("\n");
    CircuitCallRecord ccr = ct.first;
    while (ccr != null) {
      tracePath(ccr, buf, indent);
      ccr = ccr.next;
    }
    buf.append(fault.getMessage()).append("\n");
    if (cause != null) {
      buf.append(ExceptionUtils.getStackTrace(cause));
    }
    Trace.output(traceLevel, buf.toString(), null);
  }

  private static String getDescription(MessageProcessor p) {
    return null != p.getFilter() ? p.getFilter().getName() : p.toString();
  }

  /**
   * Non-integral records get a Policy header and closing brace; each filter line adds four spaces
   * of indent per level. For policy A whose filter F calls policy B with filter G, this gives
   * "Policy 'A' {", then F at 4 spaces, B's header at 8, G at 12, B's brace at 8, A's brace at 0.
   * The status strings begin with a space, giving "Status:  PASSED".
   */
  public static void tracePath(CircuitCallRecord cip, StringBuilder buf,
      StringBuilder indent) {
    if (!cip.integral) {
      buf.append(indent);
      buf.append("Policy '");
      buf.append(cip.ci.getName());
      buf.append("' {\n");
    }
    indent.append("    ");
    try {
      for (FilterInvocation invocation : cip.path) {
        buf.append(indent);
        buf.append("Filter '");
        buf.append(getDescription(invocation.processor));
        buf.append("' Status: ");
        switch (invocation.result) {
          case FilterInvocation.RESULT_FAILURE:
            buf.append(" FAILED");
            break;
          case FilterInvocation.RESULT_SUCCESS:
            buf.append(" PASSED");
            break;
          case FilterInvocation.RESULT_EXCEPTION:
            buf.append(" ABORTED");
            break;
          default:
            buf.append(" UNKNOWN");
        }
        buf.append("\n");
        for (CircuitCallRecord c : invocation.subPath) {
          // Sub-records with no filters are skipped entirely.
          if (c.path.size() > 0) {
            if (!c.integral) {
              indent.append("    ");
            }
            try {
              tracePath(c, buf, indent);
            } finally {
              if (!c.integral) {
                indent.setLength(indent.length() - 4);
              }
            }
          }
        }
      }
    } finally {
      // Removes the indent added before the loop, in finally, so the shared indent stays balanced
      // even if an append throws.
      indent.setLength(indent.length() - 4);
      if (!cip.integral) {
        buf.append(indent).append("}\n");
      }
    }
  }

  /**
   * Get notified when the Message instance has been created.
   */
  @Override
  public void messageCreated(Message m, Object source) {
    // Attaching this listener to every new message is what makes the hooks above fire for it.
    m.addMessageListener(this);
  }
}
