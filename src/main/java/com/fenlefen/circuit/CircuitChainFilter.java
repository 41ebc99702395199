/*
 * Builds a chain filter's ordered list of circuit references and hands out the circuits they point
 * to. configure clears and refills refs from the child CircuitReference entities, making each one
 * through a CircuitReferenceFactory. resolveCircuits must run after each configure, because the
 * rebuilt references hold no circuit until it attaches one from the context. updateRefs reruns
 * configure with the default factory on the filter's own entity. getReferencedCircuitPKs reports
 * the circuits the chain can reach, resolving soft references against the given GlobalProperties.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Filter that calls a list of circuit references, read from child entities in "priority" order.
 */
public class CircuitChainFilter extends VariablePropertiesFilter implements DelegatingFilter {

    private static class DefaultCircuitReferenceFactory implements CircuitReferenceFactory {

        @Override
        public CircuitReference createCircuitReference(Entity ref) throws EntityStoreException {
            // A SoftCircuitReference keeps circuitPK as a string. Other types read it as a
            // reference value.
            CircuitReference cr = ref.getType().getName().equals("SoftCircuitReference") ? new SoftCircuitReference(ref.getStringValue("circuitPK")) : new CircuitReference(ref.getReferenceValue("circuitPK"));
            // CircuitChainProcessor uses the label as the key of its delegate map, so labels must
            // be unique within one chain.
            cr.label = ref.getStringValue("name");
            // A reference whose flag is false is skipped at run time and counts as success.
            cr.isEnabled = ref.getBooleanValue("evaluate");
            return cr;
        }
    }

    /**
     * The single-argument configure always uses this factory, and so does updateRefs.
     */
    public static CircuitReferenceFactory DEFAULT_CR_FACTORY = new DefaultCircuitReferenceFactory();
    protected List<CircuitReference> refs = new ArrayList<CircuitReference>();


    public List<CircuitReference> getRefs() {
        return refs;
    }

    public void setRefs(List<CircuitReference> refs) {
        // configure later clears and refills whatever list is set here, so the caller's list is
        // changed in place.
        this.refs = refs;
    }

    @Override
    public Set<ESPK> getReferencedCircuitPKs(GlobalProperties props) {
        Set<ESPK> pks = new HashSet<ESPK>();
        for (CircuitReference cr : refs) {
            // Soft references work out their PK from props on each call, while other references
            // return a fixed PK.
            ESPK pk = cr instanceof SoftCircuitReference ?
                       ((SoftCircuitReference) cr).getCircuitPK(props) : cr.getCircuitPK();
            // Null PKs are left out, and the set merges references that share a circuit, so three
            // references to one circuit give one PK.
            if (!EntityStore.ES_NULL_PK.equals(pk))
                pks.add(pk);
        }
        return pks;
    }

    public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.client.manager.filter.CircuitChainGUIFilter").asSubclass(FilterContainerImpl.class);
    }

    public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.circuit.CircuitChainProcessor").asSubclass(MessageProcessor.class);
    }

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        configure(ctx, entity, CircuitChainFilter.DEFAULT_CR_FACTORY);
    }

    /**
     * The inherited property sets and refs are cleared first, so reconfiguring, as updateRefs
     * does, never accumulates stale entries.
     */
    public void configure(ConfigContext ctx, Entity entity, CircuitReferenceFactory crf) throws EntityStoreException {
        reqProps.clear();
        genProps.clear();
        consProps.clear();

        super.configure(ctx, entity);
        refs.clear();

        // The processor runs references in this list's order, so the "priority" sort sets the
        // chain's execution order.
        for (Entity ref : EntityStoreDelegate.getSortedChildEntities(ctx.getStore(), entity.getPK(), ctx.getTypeForName("CircuitReference"), new String[]{ "priority" })) {
            CircuitReference cr = crf.createCircuitReference(ref);
            refs.add(cr);
            Trace.debug("CCF [" + entity.getPK() + "] Adding cr: " + cr);
        }
    }

    public void resolveCircuits(ConfigContext ctx) {
        for (CircuitReference cr : refs) {
            // References with the null PK get no circuit.
            if (!EntityStore.ES_NULL_PK.equals(cr.getCircuitPK())) {
                cr.setCircuit(ctx.getCircuit(cr.getCircuitPK()));
            }
        }
    }

    @Override
    public void updateRefs(ConfigContext ctx) {
        // A store failure here becomes an Error rather than a checked exception.
        try {
            configure(ctx, getEntity());
        } catch (EntityStoreException ese) {
            throw new Error("Couldn't update references in circuit chain", ese);
        }
    }

    @Override
    public ESPK getPK() {
        return getEntity().getPK();
    }

}
