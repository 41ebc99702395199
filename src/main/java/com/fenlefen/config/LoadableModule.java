package com.fenlefen.config;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A module that its parent module loads, configures from its entity, and unloads.
 */
public interface LoadableModule {
  void load(LoadableModule parent, String entityType);

  void configure(ConfigContext ctx, Entity entity) throws EntityStoreException;

  void unload();
}
