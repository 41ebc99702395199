/*
 * Declares the filter paired with SendToS3BucketProcessor. It names that processor class, loads
 * its configuration panel class by name, and registers the two message properties the processor
 * writes: the put result and the object URL.
 */
package com.fenlefen.circuit.aws.s3;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class SendToS3BucketFilter extends DefaultFilter {
	public Class getMessageProcessorClass() {
		return SendToS3BucketProcessor.class ;
	}
	
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException {
		super.configure(ctx, e);
	}

	@Override
	public Class getConfigPanelClass() throws ClassNotFoundException {
		// The panel class is loaded by name at run time, so a missing class surfaces here as
		// ClassNotFoundException.
		return Class.forName("com.fenlefen.client.manager.filter.aws.s3.SendToS3BucketGUIFilter") ;
	}
	
	/**
	 *  Set the default values for property definitions.
	 */
	protected void setDefaultPropertyDefs() {
		genProps.add(new PropDef("aws.s3.result",String.class)); 
		genProps.add(new PropDef("aws.s3.url",String.class)); 
	}
}
