/*
 * Copies an entity's fields into a name-to-value map and converts values when they are read. A
 * field with several values is kept as a list of their data strings, a single data value is kept
 * as a string, and a single value without data is kept as its reference key. The getters that take
 * a default return it only when the name is absent, never when a value is present but cannot be
 * converted.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingStore implements LoadableModule {

    /* store settings */
    private Map<String, Object> settings = new HashMap<String, Object>();

    public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
        Field[] fields = entity.getAllFields();
        for(int i = 0 ; i<fields.length ; i++) {
            String name = fields[i].getName();
            Value[] values = fields[i].getValues();
            // Each value contributes its data string to the list.
            if (values.length > 1) {
                java.util.ArrayList<String> vals = new java.util.ArrayList<String>();
                for(int j=0 ; j<values.length ; j++)
                    vals.add(values[j].getData());

                Trace.debug("SystemSettingStore.configure: Multi-valued : " + name + "=" + vals);
                settings.put(name, vals);
            }
            else if (values.length == 1) {
                String value = values[0].getData();
                if (value != null) {
                    if(Trace.isDebugEnabled()) {
                        Trace.debug("SystemSettingStore.configure: " + name + "=" + value);
                    }
                    settings.put(name, value);
                } else {
                    // A single value with null data is treated as a reference, and it is stored
                    // unless it is EntityStore.ES_NULL_PK.
                    ESPK pk = values[0].getRef();
                    if (pk != EntityStore.ES_NULL_PK) {
                        if (Trace.isDebugEnabled()) {
                            Trace.debug("SystemSettingStore.configure: " + name + "=" + pk.toString());
                            
                        }
                        settings.put(name, pk);
                    }
                }
            }
        }
    } 

    public void load(LoadableModule parent, String name) {
    }

    public void unload() {
        Trace.debug("unloading setting store");
    }

    /**
     * Casts the stored value to String, so names stored as a list or a key must be read with
     * getSettings or getReferenceValue.
     */
    public String getSetting(String name) {
	return (String) settings.get(name);
    }

    public String getSetting(String name, String _default) {
        if (settings.containsKey(name)) {
            return getSetting(name);
        } else {
            return _default;
        }
    }

    /**
     * A single string comes back as a one-element list, a list comes back as it was stored, and an
     * absent name gives null.
     */
    public List<?> getSettings(String name) {
	Object value = settings.get(name);
	if (value instanceof String) {
	    List<String> values = new ArrayList<String>();
	    values.add((String) value);
	    return values;
	} else {
	    return (List<?>) value;
	}
    }

    /**
     * True only for "1" or, ignoring case, y, yes, t, true or on; for example "Yes" gives true,
     * while "2" or an absent name gives false.
     */
    public boolean getBooleanSetting(String name) {
	String str = (String) settings.get(name);
	if ((str != null) &&
	    !str.equals("0") &&
	    (str.equals("1") ||
	      str.equalsIgnoreCase("y") ||
	      str.equalsIgnoreCase("yes") ||
	      str.equalsIgnoreCase("t") ||
	      str.equalsIgnoreCase("true") ||
	      str.equalsIgnoreCase("on")))
	    return true;
	else
	    return false;
    }

    public boolean getBooleanSetting(String name, boolean _default) {
        if (settings.containsKey(name)) {
            return getBooleanSetting(name);
        } else {
            return _default;
        }
    }

    /**
     * Integer's constructor throws NumberFormatException for an absent or non-numeric value.
     */
    public int getIntegerSetting(String name) {
	String str = (String) settings.get(name);
	return new Integer(str).intValue();
    }

    public int getIntegerSetting(String name, int _default) {
        if (settings.containsKey(name)) {
            return getIntegerSetting(name);
        } else {
            return _default;
        }
    }

    public byte[] getBinarySetting(String name) {
	String data = (String) settings.get(name);
	return Decoder.decode(data);
    }

    /**
     * An absent name gives ES_NULL_PK, and only a name stored from a reference value yields an
     * ESPK.
     */
    public ESPK   getReferenceValue(String name) {
        if (settings.containsKey(name)) {
            return (ESPK) settings.get(name);
        } else {
            return EntityStore.ES_NULL_PK;
        }
    }
}
