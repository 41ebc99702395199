/*
 * Wraps a palette entry that binds a circuit. The constructor reads the drawer, icon and circuit
 * name from the store right away, while the heavier CircuitImpl is built only when first needed,
 * by configure. Each accessor that needs circuit data calls configure first, so callers need no
 * setup order. Input and output property definitions are looked up by name among the binding
 * entity's children.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.Circuit;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.precipitate.SolutionPack;

import java.util.Set;

public class BoundCircuit {

    private final String drawer;
    public final ESPK circuitPk;
    public final ESPK boundCircuitPk;
    public final String icon;
    public final String name;

    private CircuitImpl circuit;
    public final SolutionPack pack;

    /**
     * object is the binding entity and circuitPK names the circuit it binds. That circuit's entity
     * must exist in pack, since its name is read here.
     */
    public BoundCircuit(SolutionPack pack, Entity object, final ESPK circuitPK) throws EntityStoreException {
        this.pack = pack;
        this.boundCircuitPk = object.getPK();
        this.drawer = object.getStringValue("paletteDrawer");
        this.icon = object.getStringValue("paletteIcon");
        this.circuitPk = circuitPK;
        Entity e = pack.getEntity(this.circuitPk);
        this.name = e.getStringValue("name");
    }

    /**
     * Scans the binding's InputPropertyDefinition children in the order the store lists them and
     * returns the first whose name matches, or null when none match.
     */
    public Entity getInputPropertyDescr(String name) throws EntityStoreException {
        EntityStore store = this.pack.getStore();
        EntityType type = store.getTypeForName("InputPropertyDefinition");

        for (ESPK child : store.listChildren(boundCircuitPk, type)) {
            Entity p = store.getEntity(child);
            if (name.equals(p.getStringValue("name")))
                return p;
        }
        return null;
    }

    /**
     * Same lookup as getInputPropertyDescr, over the OutputPropertyDefinition children.
     */
    public Entity getOutputPropertyDescr(String name) throws EntityStoreException {
        EntityStore store = this.pack.getStore();
        EntityType type = store.getTypeForName("OutputPropertyDefinition");

        for (ESPK child : store.listChildren(boundCircuitPk, type)) {
            Entity p = store.getEntity(child);
            if (name.equals(p.getStringValue("name")))
                return p;
        }
        return null;
    }

    /**
     * Portable XML form of the binding's key, built against this pack's store.
     */
    public String getBoundCircuitKey() {
        return PortableESPKFactory.newInstance().convertESPKToXML(this.pack.getStore(), this.boundCircuitPk);

    }

    /**
     * Builds the circuit on the first call; later calls return at once. A store failure is
     * rethrown unchecked, so accessors need not declare EntityStoreException.
     */
    public void configure() {

        if (this.circuit == null) {
            try {
                Entity e = pack.getEntity(this.circuitPk);
                this.circuit = new CircuitImpl();
                circuit.configure(pack, e);
            } catch (EntityStoreException ese) {
                throw new RuntimeException(ese);
            }
        }
    }

    public Set<PropDef> getRequiredProps() {
        configure();
        return circuit.getRequiredProperties();
    }

    public Set<PropDef> getGeneratedProps() {
        configure();
        return circuit.getGeneratedProperties();
    }

    public Circuit getCircuit() {
        configure();
        return circuit;
    }

    public String getDescription() {
        configure();
        return circuit.getDescription();
    }

    public String getDrawer() {
        return this.drawer;
    }

}
