/*
 * Filter definition that adds nothing to the superclass configuration. It names
 * ProtocolDelegateProcessor as the runtime class and ProtocolDelegateGUIFilter as the panel class,
 * both loaded by name, and allows success or failure.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class ProtocolDelegateFilter extends DefaultFilter
{
	private static final String GUI_CLASS = "com.fenlefen.client.manager.filter.net.ProtocolDelegateGUIFilter";
	private static final String PROC_CLASS = "com.fenlefen.circuit.net.ProtocolDelegateProcessor";

	@Override
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException
	{
		super.configure(ctx, e);
	}

	public int getPossibleOutcomes()
	{
		return CAN_SUCCEED | CAN_FAIL;
	}
    
	public Class getMessageProcessorClass() throws ClassNotFoundException 
	{
		return Class.forName(PROC_CLASS);
	}
    
	public Class getConfigPanelClass() throws ClassNotFoundException 
	{
		return Class.forName(GUI_CLASS);
	}
}
