/*
 * Declares the filter paired with SendToSQSQueueProcessor. It names that processor, loads its
 * configuration panel class by name, and registers two result properties: one for the queue send
 * and one for the S3 upload used for large payloads.
 */
package com.fenlefen.circuit.aws.sqs;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class SendToSQSQueueFilter extends DefaultFilter {
	public Class getMessageProcessorClass() {
		return SendToSQSQueueProcessor.class ;
	}
	
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException {
		super.configure(ctx, e);
	}

	@Override
	public Class getConfigPanelClass() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.client.manager.filter.aws.sqs.SendToSQSQueueGUIFilter") ;
	}
	
	/**
	 *  Set the default values for property definitions.
	 */
	protected void setDefaultPropertyDefs() {
		genProps.add(new PropDef("aws.s3.result",String.class)); 
		genProps.add(new PropDef("aws.sqs.result",String.class)); 
	}
}
