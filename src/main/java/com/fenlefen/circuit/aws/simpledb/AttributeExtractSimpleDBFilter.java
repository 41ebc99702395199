/*
 * Declares the filter paired with AttributeExtractSimpleDBProcessor. It names that processor,
 * loads its configuration panel class by name, and registers the one message property it writes,
 * the full select result.
 */
package com.fenlefen.circuit.aws.simpledb;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;

public class AttributeExtractSimpleDBFilter extends DefaultFilter {
	public Class getMessageProcessorClass() {
		return AttributeExtractSimpleDBProcessor.class ;
	}
	
	@Override
	public Class getConfigPanelClass() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.client.manager.filter.aws.AttributeExtractSimpleDBGUIFilter") ;
	}
	
	/**
	 *  Set the default values for property definitions.
	 */
	protected void setDefaultPropertyDefs() {
		genProps.add(new PropDef("aws.simpledb.result",String.class)); 
	}
}
