package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Tracks progress of a message through the processors with a Filter Context
 * Also tracks circuit invocations with CircuitCallRecords
 */

public class CircuitTracker {
    // The state of FilterInvocation and CircuitCallRecord are intertwined.
    // See FilterInvocation and CircuitCallRecord for more info
    public FilterInvocation currFI;
    public FilterInvocation lastFI;
    public CircuitCallRecord currCR;
    public CircuitCallRecord first;

    private Deque<Object> clist = new LinkedList<Object>();

    /**
     * Should be called when starting a new circuit (using a new COntext)
     */
    public void push() {
        // The record is pushed before the invocation. pop must take them off in reverse order.
        clist.push(currCR);
        clist.push(currFI);
    }

    /**
     * Call when the circuit execution concludes. Resets COntext
     */
    public void pop() {
        currFI = (FilterInvocation) clist.pop();
        currCR = (CircuitCallRecord) clist.pop();
    }

    /**
     * Creates a new CircuitCallRecord and inserts the information into
     * current Filter invocation
     */
    public void newCircuitCallRecord(Circuit circuit, boolean processorIntegral, Object refContext) {
        currCR = new CircuitCallRecord(circuit, processorIntegral, refContext);
        // A record becomes a sub-path of the current invocation when one exists. A top-level
        // circuit has none.
        if (currFI != null) {
            currFI.addPath(currCR);
        }
    }

    /**
     * first must be non-null. This follows the next links to the tail.
     */
    public CircuitCallRecord getLastCallRecord() {
        CircuitCallRecord cr = first;

        while (cr.next != null) {
            cr = cr.next;
        }

        return cr;
    }

    public void setCurrentFilter(FilterInvocation fi) {
        currFI = fi;
        // lastFI keeps the most recent invocation.
        lastFI = currFI;
        if (currCR != null) {
            currCR.path.add(fi);
        }
    }
}
