/*
 * Runs a CircuitChainFilter's circuit references in order and stops at the first that returns
 * false. At attach time it resolves the references and builds one CircuitDelegateProcessor per
 * reference, keyed by label. At run time each enabled reference that resolves a circuit gets a
 * clone of its processor aimed at that circuit. Disabled or empty references count as success.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CircuitChainProcessor extends DelegatingProcessor {

    protected CircuitDelegateFilter cdf;
    protected Map<String, CircuitDelegateProcessor> cdps;

    @Override
    public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.filterAttached(ctx, entity);
        this.attach(ctx, (CircuitChainFilter) getFilter());
    }

    /**
     * Labels must be unique: a duplicate label overwrites its map entry, so the size check fails
     * and configuration throws.
     */
    public void attach(ConfigContext ctx, CircuitChainFilter filter) throws EntityStoreException {
        filter.resolveCircuits(ctx);
        cdf = new CircuitDelegateFilter();
        cdf.setName("Policy Shortcut");
        cdps = new HashMap<String, CircuitDelegateProcessor>();

        for (CircuitReference cr : filter.getRefs()) {
            addCircuitProcessor(ctx, cr);
        }

        if (cdps.size() != filter.getRefs().size()) {
            throw new EntityStoreException("Programmer error. Cannot use CircuitReference.label as key.");
        }
    }

    @Override
    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {

        // Reads the filter's refs at call time, in list order.
        Iterator<CircuitReference> refs = ((CircuitChainFilter) this.getFilter()).refs.iterator();

        while (refs.hasNext()) {
            // Once one reference returns false, the later references do not run.
            if (!callCircuit(c, refs.next(), m)) {
                return false;
            }
        }

        return true;
    }

    protected void addCircuitProcessor(ConfigContext ctx, CircuitReference cr) throws EntityStoreException {
        CircuitDelegateProcessor cdp = getCDProc(ctx, getFilter(), cr);
        cdps.put(cr.label, cdp);  // kept so callCircuit can point a copy at the resolved circuit at runtime
    }

    /**
     * The circuit is resolved per message, so one reference can select different circuits for
     * different messages.
     */
    protected boolean callCircuit(Circuit ci, CircuitReference cr, Message m) throws CircuitAbortException {
        if (cr.isEnabled) {
            Circuit c = cr.getCircuit(m);
            if (c != null) {
                CircuitDelegateProcessor cdp = cdps.get(cr.label);
                if (cdp == null) {
                    throw new CircuitAbortException("Programmer error. Cannot use CircuitReference.label as key.");
                }

                // Each call points its own copy of the label's delegate processor at this
                // message's circuit and context, so concurrent messages do not retarget each other.
                cdp = cdp.clone();
                cdp.circuit = c;
                cdp.setReferenceContext(cr.getContext());

                // The delegate's result decides whether the chain continues.
                return callCircuit(ci, cdp, m);
            } else  // circuit is null, so assume true for continuing
            {
                Trace.debug("Circuit reference [" + cr.label + "] empty - ignoring");
            }
        } else  // circuit is not enabled, so assume true for continuing
        {
            Trace.debug("Circuit reference [" + cr.label + "] is not enabled - ignoring");
        }

        return true;
    }

}
