package com.fenlefen.config;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * What configuration code reads the store and builds policies and filters through.
 */
public interface ConfigContext {
  EntityStore getStore();

  Entity getEntity(ESPK pk) throws EntityStoreException;

  /**
   * The first child of the given entity that the shorthand step names ("[Type]" or
   * "[Type]name=N"), or null if there is none.
   */
  Entity getEntity(ESPK parent, String shorthandStep) throws EntityStoreException;

  EntityType getTypeForName(String name);

  Collection<ESPK> listChildren(ESPK pk, EntityType type);

  Circuit getCircuit(ESPK pk);

  /**
   * Creates and returns the container of the filter the entity describes, not yet configured.
   */
  FilterContainer createFilterContainer(Entity entity) throws EntityStoreException;

  PasswordCipher getCipher();

  byte[] decrypt(byte[] data) throws GeneralSecurityException;
}
