/*
 * Collects the message attribute names a filter reads by scanning its configuration entity for
 * selector wildcard references, and registers them as required properties in configure.
 * getRequiredPropertiesFromEntity reads the logging fields chosen by logMask and every string or
 * encrypted field. It then calls getRequiredPropertiesFromReferences, which follows reference
 * fields and calls back into getRequiredPropertiesFromEntity for each referenced entity. A stack
 * of primary keys, shared across that recursion, holds the entities on the current path so
 * reference cycles end. ignoreField and ignoreType prune names and entity types at each step, and
 * syncProps merges property sets that a subclass declares.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VariablePropertiesFilter extends Filter {
	/**
	 * Field names skipped both when scanning values and when following references; wildcard keys
	 * with exactly these names are dropped too.
	 */
	private final static HashSet<String> ignoredFieldNames;
	/**
	 * Entity type names whose references are not walked; getRequiredPropertiesFromReferences
	 * returns an empty set for entities of these types.
	 */
	private final static HashSet<String> ignoredTypes;
    
	
    static {
    	ignoredFieldNames = new HashSet<String>();
    	ignoredFieldNames.add("logFatal");
    	ignoredFieldNames.add("logFailure");
    	ignoredFieldNames.add("logSuccess");
    	ignoredFieldNames.add("successNode");
    	ignoredFieldNames.add("failureNode");
    	ignoredFieldNames.add("category");
    	ignoredFieldNames.add("id");
    	ignoredFieldNames.add("VINSTDIR");
    	ignoredFieldNames.add("key");
    	
    	ignoredTypes= new HashSet<String>();
    	ignoredTypes.add("Certificate");
    	ignoredTypes.add("Schema");
    	ignoredTypes.add("Stylesheet");
    	ignoredTypes.add("WebService");
    }
    
    /**
     * Each dot here matches any single character, and isUserAttribute uses find(), so a match may
     * start anywhere in a name: "user.email.0" and "x.user.id.12" both count as user attributes.
     */
    protected static String USER_ATTRIBUTE_FORMAT_REGEX = "user.[a-zA-Z]*.[0-9]+";
	public static Pattern userAttributePattern = Pattern.compile(USER_ATTRIBUTE_FORMAT_REGEX);


    public void configure(ConfigContext context, Entity entity) throws EntityStoreException {
    	super.configure(context, entity);
    	// The walk starts with an empty stack; each collected name becomes a required property of
    	// type Object.
    	Collection<String> props = getRequiredPropertiesFromEntity(context.getStore(),entity, context.getCipher(),new Stack<ESPK>());
    	for (String s : props){
    		reqProps.add(new PropDef(s, Object.class));
    	}
    	
    }
    
  
    /* Analyze a set of filter properties for use of selector attributes.
     * Wildcard references that are not ignored are added as properties;
     * selectors without wildcards are added as they are.
     */
    protected final void selectorProps(Set<PropDef> props, String... selectors) {
        // For a selector with wildcards, each reference that ignoreField does not reject becomes a
        // property.
        for (String selector : selectors) {
            Selector<Object> wild = new Selector<Object>(selector,Object.class);
            if (wild.containsWildcards()) {
            	for (String key : wild.getWildcardRefs()){
                    if (!ignoreField(key)){
                            props.add(new PropDef(key, Object.class));
                        }
            		}
            	} else {
                // A selector with no wildcards is added whole, without the ignoreField check that
                // wildcard references get.
                props.add(new PropDef(selector, Object.class));
            }
        }
    }
    
    /**
     * Returns the union of logging wildcards, wildcard references in string and encrypted field
     * values, and names found through references; a null entity gives an empty set.
     */
    public Collection<String> getRequiredPropertiesFromEntity(EntityStore es, Entity entity, PasswordCipher passwordCipher, Stack<ESPK> stack) {
		final HashSet<String> set = new HashSet<String>();
		
		if (entity!=null) {
			// getLoggingWildcards adds straight into set and returns that same set, so the names
			// are already in place before this addAll.
			set.addAll(getLoggingWildcards(entity,set));
			
			Field[] fields=entity.getAllFields();
			for (int i=0; i<fields.length;i++) {
				FieldType type=fields[i].getType();
				// Only string and encrypted fields are scanned here; reference fields are handled
				// by getRequiredPropertiesFromReferences.
				if (type.getType().equals("string") ||type.getType().equals("encrypted")) {
					String fname= fields[i].getName();
					if (!ignoreField(fname)) {
						String value="";
						// Encrypted values are decrypted with the context cipher into UTF-8 text;
						// on a read, decrypt or encoding error the error is traced and value stays
						// empty, so the field adds no names and the scan goes on.
						if (type.getType().equals("encrypted")) {
							try {
								byte[] data = entity.getBinaryValue(fname);
								if (data != null && data.length > 0) {
									value = new String(passwordCipher.decrypt(data), "utf-8");
								}
							} catch (EntityStoreException exp) {
								Trace.error(exp);
							} catch (GeneralSecurityException exp) {
								Trace.error(exp);
							} catch (UnsupportedEncodingException uex) {
								Trace.error(uex);
							}
						} else {
							value=entity.getStringValue(fname);
						}
						// A null string value skips parsing; any failure while parsing is traced
						// with the entity's short portable key instead of stopping the scan.
						if (value!=null) {
							try {
								Selector<Object> wild = new Selector<Object>(value, Object.class);
								for (String key : wild.getWildcardRefs()){
									if (!ignoreField(key)){
										set.add(key);
									}
								}
							} catch (Throwable t) {
								Trace.error("Problem getting wildcards for filter '" + PortableESPK.toPortableKey(es, entity.getPK()).toShorthandString() + "'", t);
							}
						}
					}
				}
			}
			// References are walked after the entity's own fields, passing the same stack so cycle
			// detection spans the whole recursion.
			set.addAll(getRequiredPropertiesFromReferences(es,entity,passwordCipher,stack));
		}
		return set;
	}  
	
	public Collection<String> getRequiredPropertiesFromReferences(EntityStore es, Entity entity, PasswordCipher passwordCipher, Stack<ESPK> stack){
		final HashSet<String> set = new HashSet<String>();
		
		if (entity !=null && es != null && !ignoreType(entity.getType().getName())) {
			// The current key stays on the stack while its references are walked and is popped
			// afterwards. Example: A refers to B and B back to A; while B is scanned the stack is
			// [A, B], so A is found on it and skipped.
			stack.push(entity.getPK());
			for (Field field: entity.getAllFields()) {
				if (!ignoreField(field.getName())){
					FieldType type=field.getType();
					if (type.isRefType()){
						for (ESPK key: entity.getReferences(field.getName())){
							// Null keys and the store's null key mark empty references and are
							// skipped.
							if (key !=null && !EntityStore.ES_NULL_PK.equals(key)){
								try {
									Entity refEntity = es.getEntity(key);
									// A key already on the stack belongs to an ancestor on the
									// current path; following it again would recurse without end.
									if (stack.contains(refEntity.getPK())){
										continue;
									}
									set.addAll(getRequiredPropertiesFromEntity(es, refEntity,passwordCipher,stack));
								} catch (EntityStoreException exp){
									//This will be an ESPK of an invalid entity.
									//We also know we could have an embedded attribute so we can parse the ID to
									//get the embedded attribute names and add them in.
									Selector<String> sel = new Selector<String>(key.toString(),String.class);
									try {
										// Names taken from the key's text bypass ignoreField, and
										// a key text that does not parse is only traced.
										set.addAll(sel.getWildcardRefs());
									}catch (Exception e){
										Trace.error(e);
									}
								}
							}
						}
					}
				}
			}
			stack.pop();	
		}
		return set;
	}
    
    /**
     * Null and empty entries are dropped and a null array gives an empty set: {"a", "", null, "a"}
     * gives {"a"}.
     */
    public static HashSet<String> createHashSet(String[] props) {
        final HashSet<String> set = new HashSet<String>();
        if (props == null) {
            return set;
        }
        for (int i = 0; i < props.length; ++i) {
            if (props[i] != null && props[i].length() > 0) {
                set.add(props[i]);
            }
        }
        return set;
    }
    
    /**
     * Adds to props, and returns it, the wildcard references of the log message fields enabled by
     * logMask bits: 1 for logFatal, 2 for logFailure, 4 for logSuccess. Example: logMask 5 scans
     * logFatal and logSuccess only. Without a logMask key props comes back unchanged.
     */
    public Collection<String> getLoggingWildcards(Entity entity, Set<String> props){
		if (!entity.containsKey("logMask")) {
			return props;
			
		}
		int logMask = entity.getIntegerValue("logMask");
		
		if ((logMask & 1) == 1) {
			
			Collection<String> reqProps = getWildcardAttributes(entity,"logFatal");
			// circuit.exception is dropped from the fatal message's names only; the failure and
			// success messages keep it.
			if (reqProps.contains("circuit.exception")){
				reqProps.remove("circuit.exception");
			}
			props.addAll(reqProps);
		}
		if ((logMask & 2) == 2) {
				props.addAll(getWildcardAttributes(entity,"logFailure"));
		}
			if ((logMask & 4) == 4) {
				props.addAll(getWildcardAttributes(entity,"logSuccess"));
		}
		return props;
	}
    
    /**
     * A new set is built only when the field has text; an absent, null or empty field yields the
     * shared EMPTY_STRING_SET.
     */
    public Collection<String> getWildcardAttributes(Entity entity, String name){
		
		if (!entity.containsKey(name)){
			return EMPTY_STRING_SET;
		}
		String value = entity.getStringValue(name);
		if (value !=null && value.length()> 0){
			HashSet<String> set = new HashSet<String>();
			Selector<Object> wild = new Selector<Object>(value, Object.class);
			for (String key : wild.getWildcardRefs()){
				if (!ignoreField(key)){
					set.add(key);
				}
			}
			return set;
		}
		return EMPTY_STRING_SET;
	}
    
    /**
     * A name is ignored when it is in ignoredFieldNames, starts with "env.", or matches
     * userAttributePattern.
     */
    public boolean ignoreField(String name){
    	if (ignoredFieldNames.contains(name)){
    		return true;
    	}
    	
    	if (name.startsWith("env.")){
    		return true; 
    	}
    	
    	if (isUserAttribute(name)){
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean isUserAttribute(String name){
    	Matcher m = userAttributePattern.matcher(name);
    	return m.find();
    }
    
    public boolean ignoreType(String name){
    	return ignoredTypes.contains(name);
    }
    
    
    /**
     * A required or consumed property already in genProps is not added; a consumed one is also
     * removed from genProps. generates is added last, so this call's own outputs never cancel its
     * own inputs. Example: genProps {a}, requires {a, b}, consumes {a}, generates {c}: reqProps
     * gains b, and genProps loses a, then gains c.
     */
    public void syncProps(Set<PropDef> requires, Set<PropDef> generates, Set<PropDef> consumes) {
        for (PropDef req : requires) {
            if (!genProps.contains(req)) {
                reqProps.add(req);
            }
        }
        for (PropDef cons : consumes) {
            if (!genProps.contains(cons)) {
                consProps.add(cons);
            } else {
            	genProps.remove(cons);	
            }
        }
        genProps.addAll(generates);
    }

}
