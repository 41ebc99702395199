/*
 * Configures extraction of named path parameters. It reads a uriTemplate selector and one
 * OutputPropertyDefinition child per parameter, and maps each parameter name to a PropDef naming
 * the message attribute that receives its value. PathParameterProcessor reads uriTemplate and
 * pathParams directly at runtime, and "http.request.path" is declared as the required input.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.FilterAttribute;
import com.fenlefen.circuit.VariablePropertiesFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;

import java.util.HashMap;
import java.util.Map;

public class PathParameterFilter extends VariablePropertiesFilter
{
	Selector<String> uriTemplate;
	Map<String, PropDef> pathParams = null;

	
	protected void setDefaultPropertyDefs() 
	{
		reqProps.add(new PropDef("http.request.path", String.class));
	}
	
	@Override
	public void configure(ConfigContext ctx,  Entity e) throws EntityStoreException
	{
		super.configure(ctx, e);
		try 
		{
			uriTemplate = FilterAttribute.get("uriTemplate", e, String.class);	

			EntityType et = ctx.getTypeForName("OutputPropertyDefinition");
			pathParams = new HashMap<String, PropDef>();
			for (ESPK pk : ctx.listChildren(e.getPK(), et))
			{
				Entity child = ctx.getEntity(pk);
				String selector = child.getStringValue("selector");
				// A wrapped selector such as "${user.id}" becomes "user.id"; a selector without
				// the "${" prefix is kept as written.
				if (selector.startsWith("${"))
				{
					// strip the ${...} wrapper
					selector = selector.substring(selector.indexOf('{')+1, selector.lastIndexOf('}'));
				}
				// The attribute type is given by a fully qualified class name; any failure here,
				// including a missing selector, is wrapped in EntityStoreException by the catch
				// below.
				Class clazz = Class.forName(child.getStringValue("type"));
				pathParams.put(child.getStringValue("name"), new PropDef(selector, clazz));
				// Each output attribute is also registered as a generated property of the filter.
				genProps.add(new PropDef(selector, clazz));
			}
		}
		catch (Throwable t) 
		{
			throw new EntityStoreException("Failed to initialise Extract Path Parameter filter", t);
		}
	}

	public Class getMessageProcessorClass() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.circuit.net.PathParameterProcessor");
	}
	
	public Class getConfigPanelClass() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.client.manager.filter.net.PathParameterGUIFilter");
	}

	/**
	 * Failure is the outcome when the request path does not match the template.
	 */
	public int getPossibleOutcomes() {
		return CAN_SUCCEED | CAN_FAIL;
	}
}
