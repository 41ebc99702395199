/*
 * Delegates to another circuit, identified by the circuitPK reference on its entity. Its required,
 * generated and consumed properties come from sets that start empty and are replaced wholesale by
 * delegatedProperties, in place of the inherited ones. Its sole referenced circuit is the
 * delegated one. The processor and GUI classes are loaded by name.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Delegates processing to another circuit.
 */
public class CircuitDelegateFilter extends VariablePropertiesFilter implements DelegatingFilter {
    private static final String GUI_CLASS = "com.fenlefen.client.manager.filter.CircuitDelegateGUIFilter";
    private static final String PROC_CLASS = "com.fenlefen.circuit.CircuitDelegateProcessor";

    // entity attribute names
    public static final String CIRCUIT_PK = "circuitPK";

    /**
     * Starts as the null key until setEntity or setDelegatedCircuitPK sets it.
     */
    protected ESPK delegatedCircuitPK = EntityStore.ES_NULL_PK;
    
    // these sets are reported as this filter's required, generated and consumed
    // properties in place of the inherited ones.
    private Set<PropDef> requiredOverride = new HashSet<PropDef>();
    private Set<PropDef> generatedOverride = new HashSet<PropDef>();
    private Set<PropDef> consumedOverride = new HashSet<PropDef>();

    public ESPK getDelegatedCircuitPK() {
        return delegatedCircuitPK;
    }

    public void setDelegatedCircuitPK(ESPK circuitPK) {
        delegatedCircuitPK = circuitPK;
    }
    
    @Override
    public void setEntity(Entity e) {
        super.setEntity(e);
        // Read after super.setEntity, so getEntity and getPK see the same entity the key came
        // from.
        delegatedCircuitPK = e.getReferenceValue(CIRCUIT_PK);
    }

    public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
        return Class.forName(PROC_CLASS).asSubclass(MessageProcessor.class);
    }

    public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
        return Class.forName(GUI_CLASS).asSubclass(FilterContainerImpl.class);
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
     * Keeps the given sets themselves, so later changes to them show through the three getters.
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
        // Comes from the entity, so setEntity must have run first.
        return getEntity().getPK();
    }

    @Override
    public Set<ESPK> getReferencedCircuitPKs(GlobalProperties props) {
        Set<ESPK> pks = new HashSet<ESPK>();
        // Always a one-element set; it holds the null key when no circuit was set.
        pks.add(delegatedCircuitPK);

        return pks;
    }

    @Override
    public void updateRefs(ConfigContext ctx) {
    }
}
