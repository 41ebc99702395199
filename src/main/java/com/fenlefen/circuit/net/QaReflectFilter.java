/*
 * Names its processor and configuration panel classes as strings, which are loaded only when asked
 * for, so a wrong name fails at that call rather than at configuration.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

/**
 * Needs the body and headers and declares the response status and text. It has a single outcome.
 */
public class QaReflectFilter extends DefaultFilter
{
	protected void setDefaultPropertyDefs() 
	{
		reqProps.add(new PropDef("content.body", Body.class));
		reqProps.add(new PropDef("http.headers", HeaderSet.class));
		// Integer.TYPE is the class of primitive int, not Integer.class.
		genProps.add(new PropDef("http.response.status", Integer.TYPE));
		genProps.add(new PropDef("http.response.info", String.class));
	}

	public Class getMessageProcessorClass() throws ClassNotFoundException 
	{
		return Class.forName("com.fenlefen.circuit.net.QaReflectProcessor");
	}

	public int getPossibleOutcomes() 
	{
		// No failure outcome is declared.
		return CAN_SUCCEED;
	}

	public Class getConfigPanelClass() throws ClassNotFoundException 
	{
		return Class.forName("com.fenlefen.client.manager.filter.util.QAReflectGUIFilter");
	}

}
