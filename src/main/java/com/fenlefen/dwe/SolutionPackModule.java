package com.fenlefen.dwe;

import com.fenlefen.circuit.BoundCircuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Module holding the store's bound policies: each BoundCircuit child binds a policy ("circuit") to
 * the entity type of the activation filters that run it ("filterType").
 */
public class SolutionPackModule implements LoadableModule {
  private static final Map<String, BoundCircuit> bindings = new ConcurrentHashMap<String, BoundCircuit>();

  @Override
  public void load(LoadableModule parent, String entityType) {
  }

  @Override
  public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    EntityStore store = ctx.getStore();
    for (ESPK pk : store.listChildren(entity.getPK(), store.getTypeForName("BoundCircuit"))) {
      Entity binding = store.getEntity(pk);
      bindings.put(binding.getStringValue("filterType"), new BoundCircuit((SolutionPack) ctx, binding, binding.getReferenceValue("circuit")));
    }
  }

  @Override
  public void unload() {
    bindings.clear();
  }

  /**
   * The policy bound to the filter entity's type, or null if none is.
   */
  public static BoundCircuit findBoundCircuitFromActivationFilter(Entity filter) {
    return bindings.get(filter.getType().getName());
  }
}
