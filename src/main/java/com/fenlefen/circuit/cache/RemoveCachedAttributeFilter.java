/*
 * Configuration half of a cache-removal step: it reads which cache to use and which message
 * attribute holds the key, and RemoveCachedAttributeProcessor then reads both package-private
 * fields directly.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class RemoveCachedAttributeFilter
  extends DefaultFilter
{
  String cacheName;
  String keyAttributeName;
  
  public Class<? extends MessageProcessor> getMessageProcessorClass()
  {
    return RemoveCachedAttributeProcessor.class;
  }

  public Class getConfigPanelClass() throws ClassNotFoundException
  {
    return Class.forName("com.fenlefen.client.manager.filter.cache.RemoveCachedAttributeGUIFilter");
  }
  

  @Override
  public void configure(ConfigContext ctx, Entity entity)
    throws EntityStoreException
  {
    super.configure(ctx, entity);
    ESPK cacheToUse = entity.getReferenceValue("cacheToUse");
    // The reference is resolved through the context to the cache entity, and only that entity's
    // name is kept for the lookup at run time.
    cacheName = ctx.getEntity(cacheToUse).getStringValue("name");
    keyAttributeName = entity.getStringValue("keyAttributeName");
    // The key attribute is added to reqProps with type Object, so a value of any type is accepted.
    reqProps.add(new PropDef(entity.getStringValue("keyAttributeName"), Object.class));
  }
}
