/*
 * Records one circuit run for tracing: the circuit, the flags given at creation, and the ordered
 * filter invocations it went through. CircuitTracker appends each FilterInvocation to path and
 * attaches nested records to the invoking FilterInvocation's subPath, so the records form a tree.
 * toString walks that tree recursively into nested map text.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.es.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircuitCallRecord {
    public final Circuit ci;
    public final boolean integral;
    public final Object referenceContext;
    public List<FilterInvocation> path;
    /**
     * Link to a following record; CircuitTracker.getLastCallRecord follows these links from its
     * first record to the end of the chain.
     */
    public CircuitCallRecord next;
    public long totalExecutionTime;

    public CircuitCallRecord(Circuit circuit, boolean processorIntegral, Object context) {
        path = new ArrayList<>();
        ci = circuit;
        integral = processorIntegral;
        referenceContext = context;
    }

    @Override
    public String toString() {
        // The output is HashMap text, so the key order inside each entry is not fixed.
        Map<String, Object> stringMap = new HashMap<>();
        List<Map<String, String>> filters = new ArrayList<>();

        if (path != null) {
            for (FilterInvocation filterInvocation: path) {
                // Invocations without a processor are left out of the filter list entirely.
                if (filterInvocation.processor != null) {
                    Map<String, String> filterData = new HashMap<>();
                    Filter filter = filterInvocation.processor.getFilter();

                    if (filter != null) {
                        filterData.put("filter", filter.getName());

                        // The type label prefers the name of the filter entity's type and falls
                        // back to the Java class name when no entity is set.
                        Entity entity = filter.getEntity();
                        if (entity != null) {
                            filterData.put("type", entity.getType().getName());
                        } else {
                            filterData.put("type", filter.getClass().getName());
                        }
                    }
                    // Every code other than RESULT_FAILURE or RESULT_SUCCESS, including
                    // RESULT_EXCEPTION, prints as EXCEPTION.
                    filterData.put("result", filterInvocation.result == FilterInvocation.RESULT_FAILURE ? "FAIL" : (filterInvocation.result == FilterInvocation.RESULT_SUCCESS ? "PASS" : "EXCEPTION"));
                    if (filterInvocation.subPath != null) {
                        // Every sub-record's text is kept under the one "subPath" key, in order.
                        for (CircuitCallRecord circuit: filterInvocation.subPath) {
                            String before = filterData.get("subPath");
                            filterData.put("subPath", before == null ? circuit.toString() : before + ", " + circuit.toString());
                        }
                    }
                    filters.add(filterData);
                }
            }
        }

        // ci is read without a null check, so it must be non-null when toString runs.
        stringMap.put("circuit", ci.getName());
        stringMap.put("filters", filters);

        return stringMap.toString();
    }
}
