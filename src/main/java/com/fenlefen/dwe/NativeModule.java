/*
 * Loads the NetService native library when the class initializes and builds a tree of child
 * modules from the entity store. configure lists the entity's children and sorts them by their
 * loadorder field. Each child is created from its class field, or as a NativeModule when the
 * native isType accepts its type name, and is then loaded with this module as parent. The old
 * children are then unloaded and replaced, the new ones are configured in order, and last the
 * entity's fields are flattened into a string map for the native configure. unload unloads the
 * children before the native destroy.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.trace.Trace;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NativeModule implements LoadableModule {
    static {
        // Runs once, when the class initializes; if the library cannot be loaded, the class cannot
        // be initialized.
        System.loadLibrary("NetService");
    }
    protected long cookie;

    public native void configure(Map<String, String[]> config);
  
    public void load(LoadableModule parent, String name) {
        type = name;
        Trace.debug("loading LoadableModule of type " + name + " from native module of type " + getClass().getName());
	loadN(parent, name);
    }
  
    protected native boolean isType(String name);

    protected native void loadN(LoadableModule parent, String name);

    protected native static long defaultCookie();

    public native void destroy();

    /**
     * A failure in one child is traced so that the rest still unload, and the finally block runs
     * destroy even if the loop itself throws.
     */
    public void unload() {
        try {
            for (LoadableModule child : children.values()) {
                try {
                    child.unload();
                } catch (Throwable t) {
                    Trace.error("failed to unload child " + child + " - " + child.getClass(), t);
                }
            }
        } finally {
            destroy();
        }
    }

    public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
        // Passing null makes entityToMap start from a new, empty map.
        configure(pack, e, null);
    }
    
    /**
     * A subclass may pass in a filled map; entity fields with the same name replace its entries.
     */
    protected void configure(ConfigContext pack, Entity e, Map<String, String[]> config) throws EntityStoreException {
        EntityStore store = pack.getStore();
        Collection<ESPK> keys = store.listChildren(e.getPK(), null);
        // Pairs a child entity with its module. A missing loadorder becomes 1000000, so a child
        // with loadorder 5 comes before one without. Arrays.sort keeps equal orders in the order
        // listChildren gave them.
        class Child implements Comparable<Child> {
            private final int DEFAULT_LOAD_ORDER = 1000000;
            private int loadOrder;
            Entity entity;
            LoadableModule module;

            Child(Entity entity) {
                this.entity = entity;
                this.module = null;
                loadOrder = (entity.containsKey("loadorder")) ? entity.getIntegerValue("loadorder") : DEFAULT_LOAD_ORDER;
            }

            public int compareTo(Child rhs) {
                return loadOrder - rhs.loadOrder;
            }
        };
        Child[] childModules = new Child[keys.size()];
        Map<ESPK, LoadableModule> newChildren = new HashMap<ESPK, LoadableModule>();

        int childIdx = 0;
        for(ESPK key : keys)
            childModules[childIdx++] = new Child(store.getEntity(key));

        Arrays.sort(childModules);
        
        for (Child child : childModules) {
            if (child.module == null) {
                String childTypeName = child.entity.getType().getName();
                Class<? extends LoadableModule> clazz = null;
                // Any exception here, such as a missing class field, an unknown class or a class
                // that is not a LoadableModule, falls back to the native type check; a null result
                // skips the child without a trace.
                try {
                    String classname = child.entity.getStringValue("class");
                    clazz = Class.forName(classname).asSubclass(LoadableModule.class);
                } catch (Exception ex) {
                    clazz = (isType(childTypeName)) ? NativeModule.class : null;
                }
                if (clazz != null) {
                    try {
                        // newInstance needs a public no-argument constructor.
                        child.module = clazz.newInstance();
                        child.module.load(this, childTypeName);
                        newChildren.put(child.entity.getPK(), child.module);
                        Trace.verbose("loaded child LM of type " + childTypeName + "/" + clazz.getName() + ", object is a " + child.module.getClass().getName() + ",  context loader: " + Thread.currentThread().getContextClassLoader());
                        
                    }
                    catch(Exception error) {
                        Trace.error("cannot create child module", error);
                        // A child whose creation or load fails is never put in newChildren and is
                        // skipped in the configure loop below.
                        child.module = null;
                    }
                }
            }
        }
        
        /*
         * unload old children. New are conceptually loaded at this point
         */
        for (LoadableModule child : children.values())
            child.unload();
        children = newChildren;
        
        /* 
         * finally configure the new ones
         */
	Trace.indentEnter();
        try {
            for (Child child : childModules) {
                if (child.module != null) {
                    Trace.debug(TraceEntity.describeEntity(child.entity));
                    child.module.configure(pack, child.entity);
                }
            }
        } catch (FatalException fe) {
            // A FatalException stops the remaining children from being configured and, once
            // logged, goes to the caller. The native configure below does not run.
            Trace.error("Fatal exception throwed: "+fe);
            throw fe;
        } finally {
	    Trace.indentLeave();
	}
        // Runs only if every child configured without throwing.
        configure(entityToMap(pack.getStore(), e, config));
    }
    
    /**
     * Walks every field name of the entity's type and skips fields the entity lacks. Each value is
     * turned into a string by getStringValue, then resolved as a selector against
     * Dictionary.empty. For example, a field port with the single value 8080 gives {port=[8080],
     * id=[the PK string]}. The id key replaces any field that is also named id.
     */
    public static Map<String, String[]> entityToMap(EntityStore es, Entity entity, Map<String, String[]> m) 
            throws  EntityStoreException {
        if (m == null) {
            m = new HashMap<String, String[]>();
        }
        Iterator<String> iter = entity.getType().getAllFieldNames().iterator();
        while(iter.hasNext()) {
            String fName = iter.next();
            Field f = entity.getField(fName);
            if (f != null) {
                Value[] v = f.getValues();
                String[] strings = new String[v.length];
                for(int i = 0 ; i<v.length ; i++) {
                    strings[i]=getStringValue(es, v[i], f.getType());
                    // Resolve any selector expressions in the value
                    Selector<String> value = new Selector<String>(strings[i], String.class);
                    strings[i] = value.substitute(Dictionary.empty);
                }
                m.put(fName, strings);
            }
        }
        if (null != entity.getPK()) {
            String[] idlist = new String[1];
            idlist[0] = entity.getPK().toString();
            m.put("id",idlist);
        }
        return m;
    }

    /* children modules */
    public LoadableModule getChild(ESPK key) {
        return children.get(key);
    }

    /* store children modules */
    private Map<ESPK, LoadableModule> children = new HashMap<ESPK, LoadableModule>();
    private String type;

    /**
     * Returns null for a null or ES_NULL_PK reference. A soft reference is fetched through the
     * store and gives the fetched entity's key, and a failed fetch is rethrown with the key in its
     * message; a hard reference gives the key's string without a lookup; any other type gives the
     * raw data.
     */
    private static String getStringValue(EntityStore es, Value v, FieldType t) throws EntityStoreException {
        String s = null;
	if (t.isRefType()) {
	    ESPK espk = v.getRef();
            if ((espk != null) && !EntityStore.ES_NULL_PK.equals((espk))) {
                if (t.isSoftRefType()) {
                    try {
                        s = es.getEntity(espk).getPK().toString();
                    } catch (EntityStoreException ese) {
                        throw new EntityStoreException("Unable to resolve soft-reference for key " + espk, ese);
                    }
                } else {
                    s = espk.toString();
                }
            }
	} else {
	    s = v.getData();
	}
        return s;
    }
}
