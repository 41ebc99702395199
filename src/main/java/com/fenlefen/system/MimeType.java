/*
 * Keeps static tables mapping file extensions to content types and MIME types back to one
 * extension, filled by configure from entity-store entries. Each configured entry also adds its
 * MIME type to a shared tree and may register a body factory class for it. ZipPart uses both
 * directions: typeForExtension when parsing entries and extensionForMime when naming parts.
 */
package com.fenlefen.system;

import com.fenlefen.common.util.StringTree;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.BodyFactory;
import com.fenlefen.mime.ContentType;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MimeType extends NativeModule  {
    private static final Map<String,ContentType> BY_EXTENSION = new HashMap<String,ContentType>();
    private static final Map<String,String> MIME2EXT = new HashMap<String,String>();
    private static final StringTree<String> MIME_TYPES = new StringTree<String>();

    public static ContentType typeForExtension(String ext) {
        ContentType t = BY_EXTENSION.get(ext);
        if(t != null) return t;
        
        // Unknown extensions fall back to a new application/octet-stream type rather than null, so
        // callers need no null check.
        return new ContentType(ContentType.Authority.MIME, "application/octet-stream");
    } 

    public static String extensionForMime(String type) {
        // Returns null for an unmapped type; otherwise the value is the first extension listed for
        // it in configure.
        return MIME2EXT.get(type);
    }

    public static void registerExtension(ContentType type, String ext) {
        BY_EXTENSION.put(ext, type);
    }

    public static StringTree<String> getMimeTypes() {
        return MIME_TYPES;
    }

    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {    
        try {
            String factoryClass = obj.getStringValue("bodyFactory");        
            MIME_TYPES.add(obj.getStringValue("mimeType"), obj.getStringValue("mimeType"));
            if(factoryClass != null && factoryClass.length() > 0) {
                try {
                    // asSubclass throws ClassCastException for a class that isn't a BodyFactory;
                    // that and instantiation failures reach the outer catch and become an
                    // EntityStoreException, while a missing class is only traced.
                    Class<? extends BodyFactory> c = Class.forName(factoryClass).asSubclass(BodyFactory.class);
                    Body.registerFactory(obj.getStringValue("mimeType"), c.newInstance());
                } catch(ClassNotFoundException cnf) {
                    Trace.error("Warning: class " + factoryClass + " does not exist: no body handler for MIME type " + obj.getStringValue("mimeType"));
                }
            }
            
            try {
                Collection<String> extensions = obj.getStringValues("extension");
                if(extensions != null) {
                    ContentType ct = new ContentType(ContentType.Authority.MIME, obj.getStringValue("mimeType"));
                    // Every extension of this entry maps to the same ContentType instance; an
                    // extension also listed by a later entry is overwritten by that entry.
                    for(String ext : extensions) 
                        registerExtension(ct, ext);
                    
                    // The loop breaks after one pass, so only the first extension is kept: with
                    // extensions .htm and .html the type maps back to .htm.
                    for(String ext : extensions) {
                        // the first extension is the mime-to-extension mapping.
                        MIME2EXT.put(obj.getStringValue("mimeType"), ext);
                        break;
                    }
                }
            } catch(IllegalArgumentException iae) {
                // no extension
            }
        } catch (Exception e) {
        	throw new EntityStoreException("unhandled exception",e);
		} 
        // Reached only if nothing above threw, after the tables are filled.
        super.configure(pack, obj);

    }
}
