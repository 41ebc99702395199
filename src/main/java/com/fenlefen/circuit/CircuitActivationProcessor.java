/*
 * Runs the bound circuit of its CircuitActivationFilter. Each input selector is evaluated against
 * the message into a new attribute frame, which is pushed onto the message before the circuit
 * runs. Afterwards the generated properties are read from that frame, the frame is popped, and the
 * non-null values are written back to the outer scope.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.util.HashMap;
import java.util.Map;

public class CircuitActivationProcessor extends MessageProcessor {

    CircuitActivationFilter filter;

    @Override
    public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.filterAttached(ctx, entity);
        // Kept so invoke need not cast on every message; the attached filter must be a
        // CircuitActivationFilter.
        this.filter = (CircuitActivationFilter) this.getFilter();

    }

    /**
     * Reads each generated name from the message as it stands, so a missing value becomes a null
     * entry.
     */
    public Map<String, Object> getGeneratedAttributesFromStack(Message m) throws CircuitAbortException {
        Map<String, Object> genAttrs = new HashMap<String, Object>();
        for (PropDef propDef : filter.getGenProps())
            genAttrs.put(propDef.getName(), m.get(propDef.getName()));
        return genAttrs;
    }

    @Override
    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
        // configure only logged a missing binding; the filter then fails.
        if (filter.boundCircuit == null) return false;

        Map<String, Object> stackAttributes = new HashMap<String, Object>();
        for (Map.Entry<String, Selector<?>> entry : filter.attrs.entrySet()) {
            // All selectors are evaluated against the caller's scope before the push, so one input
            // cannot see another's result.
            stackAttributes.put(entry.getKey(), entry.getValue().substitute(m));
        }



        // When recordOutboundTxns is false, auditing is held for the call. It is evaluated once,
        // so the finally block resumes exactly what was held.
        final boolean recordOutboundTxns = filter.getAFContext().recordOutboundTxns.substitute(m);
        if (!recordOutboundTxns) {
            m.correlationId.holdAudit();
        }
        m.push(stackAttributes);


        try {

            // The circuit's result is returned after the finally block runs, and an exception from
            // the circuit still pops the frame.
            return InvocationEngine.invokeCircuit(this.filter.boundCircuit.getCircuit(), this.filter.getAFContext(), m);
        } finally {
            if (!recordOutboundTxns) {
                m.correlationId.resumeAudit();
            }
            // copy the generated attributes out of the pushed frame before dropping it
            Map<String, Object> genAttributes = this.getGeneratedAttributesFromStack(m);
            m.pop();

            for (Map.Entry<String, Object> entry : genAttributes.entrySet()) {
                Object val = entry.getValue();
                // Skipping nulls means an output the circuit left unset does not write to the
                // outer scope.
                if (val != null)
                    m.put(entry.getKey(), val);
            }
        }
    }

}
