/*
 * Configures a filter that stores a message attribute in a named cache. It resolves the referenced
 * cache entity to its name and records the key and value attribute names, which
 * CacheAttributeProcessor reads at run time through these package-visible fields. Both attribute
 * names are declared as required message properties.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class CacheAttributeFilter extends DefaultFilter
{
	String cacheName;
	String keyAttributeName;
	String attributeName;
	
	public Class<? extends MessageProcessor> getMessageProcessorClass()
	{
		return CacheAttributeProcessor.class;
	}

	public Class getConfigPanelClass() throws ClassNotFoundException
	{
		return Class.forName("com.fenlefen.client.manager.filter.cache.CacheAttributeGUIFilter");
	}

	public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException
	{
		super.configure(ctx, entity);

		// The filter points at a cache entity by key, but only the cache's name is kept; the
		// processor later looks up the live cache by that name in CacheContainer.
		ESPK cacheToUse = entity.getReferenceValue("cacheToUse");

		Entity cacheConfig = ctx.getEntity(cacheToUse);
		this.cacheName = cacheConfig.getStringValue("name");

		this.keyAttributeName = entity.getStringValue("keyAttributeName");
		
		this.attributeName = entity.getStringValue("attributeName");

		//check for the existence of this property before cacheing
		this.reqProps.add(new PropDef(entity.getStringValue("keyAttributeName"), Object.class));
		//ensure the attribute is set before cacheing
		this.reqProps.add(new PropDef(entity.getStringValue("attributeName"), Object.class));
		
	    selectorProps(this.reqProps, new String[] { this.keyAttributeName, this.attributeName });
	}
}
