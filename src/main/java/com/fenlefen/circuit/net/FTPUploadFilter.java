package com.fenlefen.circuit.net;

import com.fenlefen.circuit.VariablePropertiesFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;

/** 
 *  This class provides an EntityStore wrapper for the corresponding
 *  MessageProcessor, FTPUploadProcessor. It allows all the
 *  configurable attributes for the FTPUploadProcessor to be set.
 *  It also specifies default settings. 
 * 
 */

public class FTPUploadFilter extends VariablePropertiesFilter {
		
	public FTPUploadFilter() {
	}
	
	/**
	 * Sets the content.body property as a required property.
	 */
	protected void setDefaultPropertyDefs() {
		// This filter needs a Body in content.body, which the upload reads from.
		reqProps.add(new PropDef("content.body", Body.class));	
	}
	
	/**
	 * Extracts all the information from the entity and stores the information for use in the circuit.
	 */
	@Override
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException {
		super.configure(ctx, e);
	}
	
	@Override
	public Class getConfigPanelClass() throws ClassNotFoundException {
		// Loaded by name, so a missing panel class only shows up at runtime as
		// ClassNotFoundException.
		return Class.forName("com.fenlefen.client.manager.filter.net.FTPUploadGUIFilter");
	}
	
	@Override
	public Class getMessageProcessorClass() throws ClassNotFoundException {
		// Pairs this filter with its processor. The download processor subclasses that processor.
		return Class.forName("com.fenlefen.circuit.net.FTPUploadProcessor");
	}

}
