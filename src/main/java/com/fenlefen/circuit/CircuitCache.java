/*
 * Caches configured circuits by key, building each on first request from the config context set by
 * setPack. Along the way it creates a CircuitContainer for each container entity above the
 * circuit, up to the store root. Subclasses decide which filter and filter-container objects are
 * created. setPack must be called before getCircuit, and flush asks each circuit to flush its own
 * cache before discarding every cached circuit and container.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public abstract class CircuitCache {

    /**
     * Both maps are guarded by this object's monitor in getCircuit and flush.
     */
    private final Map<ESPK, CircuitImpl> allCircuits = new HashMap<ESPK, CircuitImpl>();
    private final Map<ESPK, CircuitContainer> allCircuitContainers = new HashMap<ESPK, CircuitContainer>();
    ConfigContext pack;

    public CircuitCache() {
    }

    /**
     * Creates the filter container for a filter in the given circuit.
     */
    public abstract FilterContainerImpl create(Filter f, ESPK circuitPK) throws InstantiationException, IllegalAccessException, ClassNotFoundException;


    protected FilterContainerImpl forClass(Class<? extends FilterContainerImpl> klass, Filter f, ESPK circuitPK) throws InstantiationException, IllegalAccessException {
        return FilterContainerImpl.createFilterContainer(klass, f, circuitPK);
    }


    public synchronized Circuit getCircuit(ESPK pk) {
        CircuitImpl circuit = allCircuits.get(pk);
        if (circuit == null) {
            circuit = new CircuitImpl();
            // Stored before configure, so a recursive request for the same key on this thread gets
            // this instance instead of building another.
            allCircuits.put(pk, circuit);
            // Pushed for this thread and always popped in finally, even when configuration fails.
            Disposer.pushForThread();
            try {
                circuit.configure(pack, pack.getEntity(pk));
                constructParentCircuitContainers(pack.getStore(), circuit);
            } catch (EntityStoreException e) {
                Trace.fatal("Failed to create circuit \"" + circuit.name + "\"", e);
                // On failure the entry is removed and null returned, so a later request tries
                // again.
                allCircuits.remove(pk);
                return null;
            } finally {
                Disposer.popForThread();
            }

            return circuit;
        } else {
            return circuit;
        }
    }

    protected void constructParentCircuitContainers(EntityStore es, CircuitImpl circuit) throws EntityStoreException {
        Entity entity = circuit.getEntity();
        // Walks parent links from the circuit's entity up to, but not including, the root. Only
        // entities of type CircuitContainer get a container, and one already cached is reused.
        while (!entity.getPK().equals(es.getRootPK())) {
            if (entity.getType() == es.getTypeForName("CircuitContainer")) {
                CircuitContainer container;
                if ((container = allCircuitContainers.get(entity.getPK())) == null) {
                    container = new CircuitContainer();
                    container.configure(entity);
                    allCircuitContainers.put(entity.getPK(), container);
                }
            }
            entity = es.getEntity(entity.getParentPK());
        }
    }

    public void setPack(ConfigContext pack) {
        this.pack = pack;
    }

    public synchronized void flush() {
        for (CircuitImpl circuit : allCircuits.values()) {
            circuit.flushCache();
        }
        allCircuits.clear();
        allCircuitContainers.clear();
    }

    /**
     * Creates the Filter object for the given entity.
     */
    public abstract Filter createFilter(ConfigContext es, Entity entity) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException;

}
