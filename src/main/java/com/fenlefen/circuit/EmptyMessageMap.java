/*
 * A map with no entries. entrySet returns one shared empty set, so AbstractMap lookups find
 * nothing and get returns null for every key.
 */
package com.fenlefen.circuit;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

class EmptyMessageMap extends AbstractMap<String,Object> implements MessageMap {
    private static final Set<Entry<String,Object>> emptySet = Collections.emptySet() ;
    
	public Object get(String key) {
		return super.get(key) ;
	}

	public Set<Entry<String, Object>> entrySet() {
		return emptySet ;
	}
}
