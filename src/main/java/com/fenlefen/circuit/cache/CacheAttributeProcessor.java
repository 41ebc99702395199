/*
 * Stores a message attribute in an Ehcache cache under a key taken from another attribute. Both
 * attribute names are selector expressions that are evaluated again for each message. The cache is
 * found by name through the CacheContainer singleton. Body values are first wrapped in
 * BodySerializer so they can be stored, and IsCachedAttributeProcessor reverses this on lookup.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

public class CacheAttributeProcessor extends MessageProcessor
{
	CacheAttributeFilter filter;

	public Selector<String> keyAttributeName = null;
	public Selector<String> attributeName = null;
	
	public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException
	{
		super.filterAttached(ctx, entity);
		this.filter = (CacheAttributeFilter)getFilter();

		// Selectors are built from the raw configured strings, so a name may hold expressions that
		// invoke resolves against each message.
		keyAttributeName = new Selector<String>(entity.getStringValue("keyAttributeName"), String.class);
		attributeName = new Selector<String>(entity.getStringValue("attributeName"), String.class);
	}

	public boolean invoke(Circuit circuit, Message m) throws CircuitAbortException
	{
		String keyAttrName = this.keyAttributeName.substitute(m);
		String attrName = this.attributeName.substitute(m);
		
		// A missing key fails the filter by returning false instead of aborting the circuit. The
		// value is not checked here and reaches addToCache even when it is null.
		Object key = m.get(keyAttrName);
		if (key == null)
		{
			Trace.error("A unique property of the message has not been set to the blackboard, looking for " + keyAttrName + ".");
			return false;
		}
		
		Object obj = m.get(attrName);

		Cache cache = CacheContainer.getInstance().getCache(this.filter.cacheName);
		CacheConfiguration cacheConfig = cache.getCacheConfiguration();
		
		if(Trace.isVerboseEnabled()){
			Trace.verbose("Before Adding To Cache: Disk Persistent: " + (cacheConfig.getPersistenceConfiguration() != null) + " Cache Size: " + cache.getKeys().size() + " Max Elements: " + cacheConfig.getMaxEntriesInCache());
		}
		
		if(!addToCache(cache, key, obj))
			return false;
		
		if(Trace.isVerboseEnabled()){
			Trace.verbose("After Adding To Cache: Disk Persistent: " + (cacheConfig.getPersistenceConfiguration() != null) + " Cache Size: " + cache.getKeys().size() + " Max Elements: " + cacheConfig.getMaxEntriesInCache());
		}
			
		return true;
	}

	/**
	 * Returns false only when cache.put throws. Values that cannot be stored abort the circuit
	 * instead. Example: a Body becomes a BodySerializer and is put; a plain non-Serializable
	 * object throws CircuitAbortException naming its simple class name.
	 */
	private boolean addToCache(Cache cache, Object key, Object value) throws CircuitAbortException {
		
		//try to convert Body objects to serializable forms
		if(value instanceof Body){
			try {
				value = new BodySerializer((Body) value);
			} catch (IOException e) {
				throw new CircuitAbortException(e);
			}
		}
		
		// A null value fails instanceof and takes the abort branch, which reports the class as
		// "null".
		if(value instanceof Serializable) {
			Element element = new Element(key, value);
			try {
				cache.put(element);
			} catch(Exception e) {
				Trace.error("The object for key, " + key + ", was not added to the cache.");
				Trace.error(e);
				return false;	
			}
		} else {
			String className = value != null ? value.getClass().getSimpleName() : "null";
			throw new CircuitAbortException("Trying to cache object that does not implement java.io.Serializable: " + className);
		}
		
		return true;
	}
}
