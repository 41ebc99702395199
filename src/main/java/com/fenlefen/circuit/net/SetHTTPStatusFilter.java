/*
 * Declares a filter's setup side: it registers the message properties it needs and produces,
 * leaves configuration to the base class, and names its processor and editor classes as strings
 * that are resolved only when asked for.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.HeaderSet;

/**
 * Requires http.headers and generates http.response.status and http.response.info.
 */
public class SetHTTPStatusFilter
  extends DefaultFilter
{

	protected void setDefaultPropertyDefs() {
		reqProps.add(new PropDef("http.headers", HeaderSet.class));
		// Integer.TYPE is the primitive int class, so the status is declared as an int rather than
		// a boxed Integer.
		genProps.add(new PropDef("http.response.status", Integer.TYPE));
		genProps.add(new PropDef("http.response.info", String.class));
	}

	public void configure(ConfigContext ctx, Entity entity)
			throws EntityStoreException {
		// Adds nothing to the inherited configuration.
		super.configure(ctx, entity);
	}

	public Class getMessageProcessorClass() throws ClassNotFoundException {
		// The class is looked up on each call, so a missing class shows up here as
		// ClassNotFoundException.
		return Class
				.forName("com.fenlefen.circuit.net.SetHTTPStatusProcessor");
	}

	public Class getConfigPanelClass() throws ClassNotFoundException {
		return Class
				.forName("com.fenlefen.client.manager.filter.util.SetHTTPStatusGUIFilter");
	}

	/**
	 * There is a single outcome because SetHTTPStatusProcessor.invoke always returns true.
	 */
	public int getPossibleOutcomes() {
		return CAN_SUCCEED;
	}
}
