/*
 * Run-time half of the cache-removal step: it reads the key from the message attribute named in
 * the filter's configuration and removes that entry from the named cache held by CacheContainer.
 * filterAttached must run before invoke, because invoke reads the cast filter it stores.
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

import net.sf.ehcache.Cache;

public class RemoveCachedAttributeProcessor
  extends MessageProcessor
{
  RemoveCachedAttributeFilter filter;
  
  @Override
  public void filterAttached(ConfigContext ctx, Entity entity)
    throws EntityStoreException
  {
    super.filterAttached(ctx, entity);
    filter = ((RemoveCachedAttributeFilter)getFilter());
  }
  

  public boolean invoke(Circuit circuit, Message message)
    throws CircuitAbortException
  {
    Object key = message.get(filter.keyAttributeName);
    // A missing key attribute is logged and the step returns false without touching the cache.
    if (key == null)
    {
      Trace.error("The a unique property of the message has not been set to the blackboard, looking for " + 
        filter.keyAttributeName + ".");
      return false;
    }
    // Removal failures do not change the result, so invoke returns true whenever a key was found.
    removeFromCache(key);
    return true;
  }
  
  private void removeFromCache(Object key)
  {
    try
    {
      Cache cache = CacheContainer.getInstance().getCache(filter.cacheName);
      cache.remove(key);
      
      if (Trace.isDebugEnabled()) {
        Trace.debug("Removed item with key [" + key + "] from cache [" + filter.cacheName + "]");
      }
    }
    catch (Throwable t) {
      Trace.error("Error removing from cache");
      Trace.error(t);
    }
  }
}
