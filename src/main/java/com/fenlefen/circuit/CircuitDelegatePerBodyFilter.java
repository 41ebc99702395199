/*
 * Extends the delegate filter so that setting its entity also reads a maxDepth value, and its
 * message processor class is looked up by name at runtime.
 */
package com.fenlefen.circuit;

import com.fenlefen.es.Entity;

public class CircuitDelegatePerBodyFilter extends CircuitDelegateFilter {

	private static final String PROC_CLASS = "com.fenlefen.circuit.CircuitDelegatePerBodyProcessor";
	int maxDepth = 2;
	
	@Override
	public void setEntity(Entity e) {
		super.setEntity(e);
		// Replaces the default depth of 2 with the entity's value, once the parent has taken the
		// entity.
		maxDepth = e.getIntegerValue("maxDepth");
	}
	
	@Override
	public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the named class does not extend
		// MessageProcessor.
		return Class.forName(PROC_CLASS).asSubclass(MessageProcessor.class);
	}
}
