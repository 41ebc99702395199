/*
 * Configures a filter that hands the message to one other circuit, whose PK setEntity reads from
 * the entity's circuitPK reference. Its required, generated and consumed property sets start empty
 * and are replaced whole by delegatedProperties. The getters return these override sets instead of
 * the inherited ones.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.util.HashSet;
import java.util.Set;

public class CircuitDelegateFilter extends VariablePropertiesFilter implements DelegatingFilter {
    private static final String PROC_CLASS = "com.fenlefen.circuit.CircuitDelegateProcessor";
    public static final String CIRCUIT_PK = "circuitPK";

    /**
     * Stays ES_NULL_PK until an entity is set or setDelegatedCircuitPK is called.
     */
    protected ESPK delegatedCircuitPK = EntityStore.ES_NULL_PK;

    private Set<PropDef> requiredOverride = new HashSet<PropDef>();
    private Set<PropDef> generatedOverride = new HashSet<PropDef>();
    private Set<PropDef> consumedOverride = new HashSet<PropDef>();

    public ESPK getDelegatedCircuitPK() {
        return delegatedCircuitPK;
    }

    public void setDelegatedCircuitPK(ESPK circuitPK) {
        this.delegatedCircuitPK = circuitPK;
    }

    @Override
    public void setEntity(Entity e) {
        super.setEntity(e);

        delegatedCircuitPK = e.getReferenceValue(CIRCUIT_PK);
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
        return Class.forName(PROC_CLASS).asSubclass(MessageProcessor.class);
    }

    @Override
    public Set<PropDef> getReqProps() {
        return requiredOverride;
    }

    @Override
    public Set<PropDef> getGenProps() {
        return generatedOverride;
    }

    @Override
    public Set<PropDef> getConsProps() {
        return consumedOverride;
    }
    
    /**
     * Keeps the given set objects themselves, so later changes made to them show through the
     * getters.
     */
    public void delegatedProperties(Set<PropDef> req, Set<PropDef> gen, Set<PropDef> cons) {
        requiredOverride = req;
        generatedOverride = gen;
        consumedOverride = cons;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ESPK getPK() {
        return getEntity().getPK();
    }

    @Override
    public Set<ESPK> getReferencedCircuitPKs(GlobalProperties props) {
        // ES_NULL_PK is not filtered out here, so an unset delegate still yields a one-element
        // set.
        Set<ESPK> pks = new HashSet<ESPK>();
        pks.add(delegatedCircuitPK);

        return pks;
    }

    /**
     * The delegated PK is read only in setEntity, so this method leaves it as it is.
     */
    @Override
    public void updateRefs(ConfigContext ctx) {
    }

}
