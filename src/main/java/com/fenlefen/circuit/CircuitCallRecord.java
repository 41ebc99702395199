/*
 * Records one circuit call: the circuit, an integral flag, the reference context, the filter
 * invocations taken and the total execution time. The next field links records into a singly
 * linked chain.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

import java.util.ArrayList;
import java.util.List;

public class CircuitCallRecord {
    public final Circuit ci;
    public final boolean integral;
    public final Object referenceContext;

    public List<FilterInvocation> path = new ArrayList<FilterInvocation>();

    public CircuitCallRecord next;

    public long totalExecutionTime;

    public CircuitCallRecord(Circuit ci, boolean integral, Object referenceContext) {
        this.ci = ci;
        this.integral = integral;
        this.referenceContext = referenceContext;
    }

}
