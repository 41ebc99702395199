/*
 * Configures a cache lookup filter. It resolves the referenced cache entity to its name, stores
 * the key and output attribute names for IsCachedAttributeProcessor, and declares the output as a
 * generated property.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class IsCachedAttributeFilter extends DefaultFilter
{
	public String cacheName;
	public String keyAttributeName;
	public String attributeName;
	
	public Class<? extends MessageProcessor> getMessageProcessorClass()
	{
		return IsCachedAttributeProcessor.class;
	}

	public Class getConfigPanelClass() throws ClassNotFoundException
	{
		return Class.forName("com.fenlefen.client.manager.filter.cache.IsCachedAttributeGUIFilter");
	}

	public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException
	{
		super.configure(ctx, entity);

		ESPK cacheToUse = entity.getReferenceValue("cacheToUse");

		Entity cacheConfig = ctx.getEntity(cacheToUse);
		this.cacheName = cacheConfig.getStringValue("name");

		// The key name is used as a plain attribute name, not a selector, and is not declared as
		// required.
		this.keyAttributeName = entity.getStringValue("keyAttributeName");

		this.attributeName = entity.getStringValue("attributeName");
		this.genProps.add(new PropDef(this.attributeName, Object.class));
	}
}
