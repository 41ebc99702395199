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
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Global properties are built from the "Property" children of one parent entity and keyed by name.
 * Store change notifications keep them current, and load publishes the most recently loaded module
 * as the static instance.
 */
public class GlobalProperties extends ESChangeListenerAdapter implements LoadableModule {
  public static final String SYS_POLICY_FAULTHANDLER = "system.policy.faulthandler";
  public static final String SYS_POLICY_REQUEST = "system.policy.request";
  public static final String SYS_POLICY_RESPONSE = "system.policy.response";
  public static final String SYS_POLICY_WARNING = "system.policy.warning";
  public static final String SYS_POLICY_ERROR = "system.policy.error";

  public static final String[] SYS_LABELS = new String[]{SYS_POLICY_REQUEST,
                                                         SYS_POLICY_RESPONSE,
                                                         SYS_POLICY_FAULTHANDLER};
  
  private ResourceBase rb = new ResourceBase(getClass());
  
  private Map<String, Object> map = new HashMap<String, Object>();
  private Map<String, ESPK> pkMap = new HashMap<String, ESPK>();
  
  private static GlobalProperties instance;
  private ESPK gpKey;
  /**
   * Keyed both by ESPK and by property name, so every removal must clear both keys.
   */
  private Map<Object, Entity> entities = new HashMap<Object, Entity>();


  public ESPK getPK() {
    return gpKey;
  }

  public ESPK getPropertyPK(String prop) {
    return pkMap.get(prop);
  }

  @Override
  public void unload() {
    map.clear();
    entities.clear();
    gpKey = null;
  }

  @Override
  public void load(LoadableModule parent, String entityType) {
    instance = this;
  }


  public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
    EntityStore store = pack.getStore();
    EntityType t = store.getTypeForName("Property");

    for (ESPK pk : store.listChildren(object.getPK(), t)) {
      add(store.getEntity(pk));
    }
  }

  private void add(Entity e) {
    ESPK pk = e.getPK();
    entities.put(pk, e);
    String key = e.getStringValue("name");
    Field f = e.getField("value");
    // Only soft-reference and string values are kept. Any other type is logged and left out of map
    // and pkMap, although it stays in entities under its PK.
    if (f.getType().isSoftRefType()) {
      // Value is a soft reference. Add it to the map.
      map.put(key,  e.getReferenceValue("value"));
    } else if ("string".equals(f.getType().getType())) {
      // Value a simple string. Add it to the map.
      map.put(key,  e.getStringValue("value"));
    } else {
      Trace.error("Unsupported Global Property type: " + f.getType() + " key: " + key);
      return;
    }
    pkMap.put(key, pk);
    entities.put(key, e);
  }

  public Object get(String key) {
    return map.get(key);
  }

  public static GlobalProperties getInstance() {
    return instance;
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public Set<String> getAllKeys() {
    return map.keySet();
  }

  public void childAdded(Entity entity) {
    add(entity);
  }

  public void childUpdated(Entity entity) {
    Entity e = entities.get(entity.getPK());
    String oldKey = e.getStringValue("name");
    String key = entity.getStringValue("name");
    // On a rename the old name is dropped from map, pkMap and entities before the entity is added
    // again under the new name.
    if (!key.equals(oldKey)) {
      map.remove(oldKey);
      pkMap.remove(oldKey);
      entities.remove(oldKey);
    }
    // Checking the entity again is a bit heavy-handed,
    // but a lot easier than checking each possible field to see if it needs to be updated
    add(entity);
  }

  public void childDeleted(ESPK parentPK, ESPK childPK) {
    Entity e = entities.get(childPK);
    String prop = e.getStringValue("name");
    map.remove(prop);
    pkMap.remove(prop);

    entities.remove(childPK);
    entities.remove(prop);
  }

  public void registerListener(EntityStore es, Entity e) throws EntityStoreException {
    gpKey = e.getPK();
    es.registerChangeListener(gpKey, this);
  }

  public void deregisterListener(EntityStore store) throws EntityStoreException {
    store.deregisterChangeListener(gpKey, this);
    // Clears only the values; pkMap and entities are kept.
    map.clear();
  }


  /**
   * The public I/F for setting Ref values in the global props map.
   */
  public void putRef(EntityStore es, String key, ESPK val) {
    try {
      if (map.containsKey(key)) {
        // The map already has this key. Just update the entity.
        Entity e = entities.get(key);
        // A null value is stored as the null reference, and the property entity is then deleted.
        val = val == null ? EntityStore.ES_NULL_PK : val;
        e.setReferenceField("value", val);
        es.updateEntity(e);
        // Delete the property if we just set it to the null reference.
        if (EntityStore.ES_NULL_PK.equals(val)) {
          es.deleteEntity(e.getPK());
        }
      } else {
        // The map is missing the key. Create it.
        Entity e = new Entity(es.getTypeForName("ReferenceProperty"));
        e.setStringField("name", key);
        e.setReferenceField("value", val);
        es.addEntity(gpKey, e);
      }
    } catch (EntityStoreException ese) {
      // Store failures are logged, not thrown.
      Trace.error("Problem updating ref in GlobalProperties", ese);
    }
  }

  public boolean containsValue(Object val) {
    return map.containsValue(val);
  }

  /**
   * For localized labels of global properties
   */
  public String getLocalizedKey(String key) {
    return rb.getResourceString(key);
  }
}
