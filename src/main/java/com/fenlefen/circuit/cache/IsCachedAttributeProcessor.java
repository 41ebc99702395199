/*
 * Looks up a key attribute's value in a named cache and, on a hit, writes the cached value to the
 * configured output attribute. Stored BodySerializer entries are turned back into Body objects on
 * the way. A missing key attribute or a cache miss returns false so the circuit takes its failure
 * path, while an unknown cache name aborts.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class IsCachedAttributeProcessor extends MessageProcessor
{
	IsCachedAttributeFilter filter;

	public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException
	{
		super.filterAttached(ctx, entity);
		this.filter = (IsCachedAttributeFilter)getFilter();
	}

	public boolean invoke(Circuit circuit, Message m) throws CircuitAbortException
	{
		Object key = m.get(this.filter.keyAttributeName);
		if (key == null) {
			Trace.error("The a unique property of the message has not been set to the blackboard, looking for " + this.filter.keyAttributeName + ".");
			return false;
		}

		String cacheName = this.filter.cacheName;
		// The cache name was fixed at configure time, so null here means the manager has no cache
		// by that name.
		Cache cache = CacheContainer.getInstance().getCache(cacheName);
		if (cache == null)
		{
			Trace.error("Unable to find the cache '" + cacheName + "'");			
			throw new CircuitAbortException("Invalid cache name configured: " + cacheName);
		}

		Element element = cache.get(key);

		if (element != null) 
		{
			Trace.debug("Key is in the cache already. Element serializable: " + Boolean.toString(element.isSerializable()));
			Object value = element.getObjectValue();
			// Each hit builds a new Body from the stored bytes, so each message gets its own Body
			// instance.
			if (value instanceof BodySerializer) {
				try {
					value = ((BodySerializer)value).getAsBody();
				} catch (IOException ioe) {
					Trace.error(ioe);
					// A stored body that fails to parse is handled like a miss: the error is
					// logged, false is returned and nothing is written.
					return false;
				}
			}
			m.put(this.filter.attributeName, value);
			return true;
		}
		else
		{
			Trace.debug("The key was not found in the cache");
			return false;
		}
	}

}
