/*
 * Reuses SetHTTPStatusFilter's configuration but names RedirectProcessor as the runtime class and
 * RedirectGUIFilter as the panel class, both loaded by name.
 */
package com.fenlefen.circuit.net;

public class RedirectFilter extends SetHTTPStatusFilter
{

	@Override
	public Class getMessageProcessorClass() throws ClassNotFoundException 
	{
		return Class.forName("com.fenlefen.circuit.net.RedirectProcessor");
	}
	
	@Override
    public Class getConfigPanelClass() throws ClassNotFoundException
    {
       return Class.forName("com.fenlefen.client.manager.filter.net.RedirectGUIFilter");
    }
	
}
