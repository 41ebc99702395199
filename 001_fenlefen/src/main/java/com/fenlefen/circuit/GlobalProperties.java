/*
 * Keeps global properties as a map from name to value, built from the Property children of one
 * store entity. configure loads them, and registerListener records that entity's PK and subscribes
 * to its changes. The childAdded, childUpdated and childDeleted callbacks keep the value map, the
 * name-to-PK map and the entity cache in step. putRef writes a reference property back to the
 * store, and load makes this instance reachable through getInstance.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.ResourceBase;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESChangeListenerAdapter;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.IStoreReferencePK;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GlobalProperties extends ESChangeListenerAdapter implements LoadableModule
{
  public static final String SYS_POLICY_FAULTHANDLER = "system.policy.faulthandler";
  public static final String SYS_POLICY_REQUEST = "system.policy.request";
  public static final String SYS_POLICY_RESPONSE = "system.policy.response";
  public static final String SYS_POLICY_WARNING = "system.policy.warning";
  public static final String SYS_POLICY_ERROR = "system.policy.error";
  public static final String[] SYS_LABELS = { "system.policy.request", "system.policy.response", "system.policy.faulthandler" };
  private ResourceBase rb = new ResourceBase(getClass());

  private Map<String, Object> map = new HashMap<String, Object>();
  private Map<String, ESPK> pkMap = new HashMap<String, ESPK>();
  private static GlobalProperties instance;
  private ESPK gpKey;
  /**
   * One cache keyed both by PK and by property name, so each stored property normally appears
   * twice; childDeleted removes both keys.
   */
  private Map<Object, Entity> entities = new HashMap<Object, Entity>();
  public ESPK getPK()
  {
    return this.gpKey;
  }

  public ESPK getPropertyPK(String prop) {
    return this.pkMap.get(prop);
  }

  public void unload() {
    this.map.clear();
    this.entities.clear();
    this.gpKey = null;
  }

  public void load(LoadableModule parent, String entityType)
  {
    // The field is static and overwritten on each load, so getInstance returns the instance loaded
    // last, or null before any load.
    instance = this;
  }

  public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
    EntityStore store = pack.getStore();
    EntityType t = store.getTypeForName("Property");
    for (ESPK pk : store.listChildren(object.getPK(), t))
      add(store.getEntity(pk));
  }

  private void add(Entity e)
  {
    ESPK pk = e.getPK();
    this.entities.put(pk, e);
    String key = e.getStringValue("name");
    Field f = e.getField("value");
    // Values of reference type are stored as an ESPK; other values are kept only when the field
    // type is string.
    if (f.getType().isRefType())
      this.map.put(key, e.getReferenceValue("value"));
    else
    {
      if (!"string".equals(f.getType().getType()))
      {
        // An unsupported type is logged and left out of map and pkMap, although the entity is
        // already cached under its PK.
        Trace.error("Unsupported Global Property type: " + f.getType() + " key: " + key);
        return;
      }
      this.map.put(key, e.getStringValue("value"));
    }
    this.pkMap.put(key, pk);
    this.entities.put(key, e);
  }

  public Object get(String key) {
    return this.map.get(key);
  }

  public static GlobalProperties getInstance()
  {
    return instance;
  }

  public boolean containsKey(String key)
  {
    return this.map.containsKey(key);
  }

  public Set<String> getAllKeys() {
    return this.map.keySet();
  }

  public void childAdded(Entity entity)
  {
    add(entity);
  }

  /**
   * The entity must already be tracked by PK. After a rename, the old name is removed from map,
   * pkMap and entities before the property is re-added under the new name.
   */
  public void childUpdated(Entity entity)
  {
    // e is the cached entity, so it still holds the name from before the update.
    Entity e = this.entities.get(entity.getPK());
    String oldKey = e.getStringValue("name");
    String key = entity.getStringValue("name");
    if (!key.equals(oldKey))
    {
      this.map.remove(oldKey);
      this.pkMap.remove(oldKey);
      this.entities.remove(oldKey);
    }
    add(entity);
  }

  public void childDeleted(ESPK parentPK, ESPK childPK) {
    // The name comes from the cached entity, because the callback passes in only PKs.
    Entity e = this.entities.get(childPK);
    String prop = e.getStringValue("name");
    this.map.remove(prop);
    this.pkMap.remove(prop);
    this.entities.remove(childPK);
    this.entities.remove(prop);
  }

  public void registerListener(EntityStore es, Entity e) throws EntityStoreException {
    this.gpKey = e.getPK();
    es.registerChangeListener(this.gpKey, this);
  }

  public void deregisterListener(EntityStore store) throws EntityStoreException {
    store.deregisterChangeListener(this.gpKey, this);
    this.map.clear();
  }

  public void putRef(EntityStore es, String key, IStoreReferencePK val) {
    try {
      // An existing key updates that property's entity in place, which requires the cache to hold
      // the entity under its name.
      if (this.map.containsKey(key)) {
        Entity e = this.entities.get(key);
        // A null value is stored as ES_NULL_PK, and the entity is then deleted from the store, so
        // putting null removes the property.
        val = val == null ? (IStoreReferencePK)EntityStore.ES_NULL_PK: val;
        e.setReferenceField("value", val);
        es.updateEntity(e);
        if (EntityStore.ES_NULL_PK.equals(val))
          es.deleteEntity(e.getPK());
      }
      else {
        // A new key becomes a ReferenceProperty child of the entity given to registerListener, so
        // registerListener must have run first.
        Entity e = new Entity(es.getTypeForName("ReferenceProperty"));
        e.setStringField("name", key);
        e.setReferenceField("value", val);
        es.addEntity(this.gpKey, e);
      }
    }
    catch (EntityStoreException ese)
    {
      // Store errors are only logged, so the caller gets no signal that the write failed.
      Trace.error("Problem updating ref in GlobalProperties", ese);
    }
  }

  public boolean containsValue(Object val) {
    return this.map.containsValue(val);
  }

  public String getLocalizedKey(String key) {
    return this.rb.getResourceString(key);
  }
}
