/*
 * Declares the connection filter: the message properties it requires and generates, the processor
 * and configuration panel classes it loads by name, and a failure policy reference read from its
 * entity. ConnectionBehaviourSettings later moves the three destination properties from required
 * to generated when a proxy server is used, so the defaults set here are what it starts from.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.VariablePropertiesFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.URI;

public class ConnectionFilter extends VariablePropertiesFilter {
    public static final String CREDENTIAL_PROFILE_IN_USE_FIELD = "profileInUse";
    public static final String CREDENTIAL_PROFILE_TYPE_FIELD = "profileType";
    public static final String CREDENTIAL_PROFILE_TYPE_SELECTOR = "selector";
    public static final String CREDENTIAL_PROFILE_TYPE_REFERENCE = "reference";
    public static final String CREDENTIAL_PROFILE_FIELD = "profile";
    public static final String CREDENTIAL_PROFILE_SELECTOR_FIELD = "profileSelector";
    
    private ESPK failurePolicyPK;
    
	private final static String GUI_CLASS = "com.fenlefen.client.manager.filter.net.ConnectionGUIFilter";
	private final static String PROC_CLASS = "com.fenlefen.circuit.net.ConnectionProcessor";

	/**
	 * Request-side properties must be present before sending, and the rest come from the response.
	 * Destination host, port and protocol are required by default because no proxy supplies them.
	 */
	protected void setDefaultPropertyDefs() {
		this.reqProps.add(new PropDef("content.body", Body.class));
		this.reqProps.add(new PropDef("http.request.uri", URI.class));
		this.reqProps.add(new PropDef("http.request.verb", String.class));
		this.reqProps.add(new PropDef("http.headers", HeaderSet.class));
		this.reqProps.add(new PropDef("http.destination.host", String.class));
		this.reqProps.add(new PropDef("http.destination.port", String.class));
		this.reqProps.add(new PropDef("http.destination.protocol", String.class));
		
		this.genProps.add(new PropDef("content.body", Body.class));
		this.genProps.add(new PropDef("http.headers", HeaderSet.class));
		this.genProps.add(new PropDef("http.response.status", int.class));
		this.genProps.add(new PropDef("http.response.info", String.class));
		this.genProps.add(new PropDef("http.response.version", String.class));
	}

	@Override
	public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
		super.configure(ctx, entity);
		// Read after the superclass configuration and exposed unchanged through
		// getFailurePolicyPK.
		failurePolicyPK = entity.getReferenceValue("connectionFailurePolicy");
	}

	/**
	 * The class is loaded at call time, so a missing class shows up here as
	 * ClassNotFoundException. A class that is not a MessageProcessor makes asSubclass throw
	 * ClassCastException.
	 */
	public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
		return Class.forName(PROC_CLASS).asSubclass(MessageProcessor.class);
	}

	public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
		return Class.forName(GUI_CLASS).asSubclass(FilterContainerImpl.class);
	}

	/**
	 * Both flags are set because a connection attempt can either succeed or fail.
	 */
	public int getPossibleOutcomes() {
		return CAN_SUCCEED | CAN_FAIL;
	}

	public ESPK getFailurePolicyPK() {
		return failurePolicyPK;
	}
	
	public void setName(String newName) {
		name = newName;
	}
}
