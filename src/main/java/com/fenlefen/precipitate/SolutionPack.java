/*
 * Serves a loaded entity store as a configuration context. Entity reads, type lookups and child
 * listings pass straight to the store. Circuits come from a CircuitCache that the constructor
 * binds to this pack, and filters are made by reflection from each entity's "class" field. decrypt
 * hands its bytes to the password cipher given at construction.
 */
package com.fenlefen.precipitate;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.FilterContainer;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * The configuration context of a loaded store: policies are built and cached through a
 * CircuitCache, and each filter is created from its entity's "class".
 */
public class SolutionPack implements ConfigContext {
  private final EntityStore store;
  private final PasswordCipher cipher;
  /**
   * The cache loads the class named in the entity and calls its no-argument constructor; create
   * then passes the filter, its message processor class and the circuit key to forClass.
   */
  private final CircuitCache circuits = new CircuitCache() {
    @Override
    public FilterContainerImpl create(Filter f, ESPK circuitPK) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
      return forClass(f.getMessageProcessorClass(), f, circuitPK);
    }

    @Override
    public Filter createFilter(ConfigContext es, Entity entity) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
      return Class.forName(entity.getStringValue("class")).asSubclass(Filter.class).newInstance();
    }
  };

  public SolutionPack(EntityStore store, PasswordCipher cipher) {
    this.store = store;
    this.cipher = cipher;
    circuits.setPack(this);
  }

  @Override
  public EntityStore getStore() {
    return store;
  }

  @Override
  public Entity getEntity(ESPK pk) throws EntityStoreException {
    return store.getEntity(pk);
  }

  @Override
  public Entity getEntity(ESPK parent, String step) throws EntityStoreException {
    // Parses a path step: the type name lies between the first '[' and the first ']', and the text
    // after "name=", up to the end, is the wanted name. For "[Circuit]name=Main" it returns the
    // first child of type Circuit named "Main". Without "name=" it returns the first child of that
    // type, and null when none matches.
    String type = step.substring(step.indexOf('[') + 1, step.indexOf(']'));
    int n = step.indexOf("name=");
    for (ESPK pk : store.listChildren(parent, store.getTypeForName(type))) {
      Entity e = store.getEntity(pk);
      if (n < 0 || step.substring(n + 5).equals(e.getStringValue("name"))) {
        return e;
      }
    }
    return null;
  }

  @Override
  public EntityType getTypeForName(String name) {
    return store.getTypeForName(name);
  }

  @Override
  public Collection<ESPK> listChildren(ESPK pk, EntityType type) {
    return store.listChildren(pk, type);
  }

  @Override
  public Circuit getCircuit(ESPK pk) {
    return circuits.getCircuit(pk);
  }

  /**
   * The filter's circuit is the entity's parent.
   */
  @Override
  public FilterContainer createFilterContainer(Entity entity) throws EntityStoreException {
    try {
      // The entity's parent key is taken as the filter's circuit. A class that cannot be found, is
      // not a Filter (asSubclass throws ClassCastException) or cannot be instantiated becomes an
      // EntityStoreException naming the class.
      return circuits.create(circuits.createFilter(this, entity), entity.getParentPK());
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new EntityStoreException("cannot create filter " + entity + " of class " + entity.getStringValue("class"), e);
    }
  }

  @Override
  public PasswordCipher getCipher() {
    return cipher;
  }

  @Override
  public byte[] decrypt(byte[] data) throws GeneralSecurityException {
    return cipher.decrypt(data);
  }

}
