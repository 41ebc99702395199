/*
 * Chooses the outbound authentication handler for each request by evaluating a selector against
 * the message, then hands state creation to that handler, so every connection behaviour comes from
 * the chosen handler.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.el.Selector;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.net.URI;

public class MessageAuthnConnectionHandler implements AuthnConnectionHandler {

	/**
	 * Evaluated anew for every message in createState, so requests on one instance can use
	 * different handlers.
	 */
	private final Selector<AuthnConnectionHandler> attrname;
	
	public MessageAuthnConnectionHandler() {
		this("${params.authn}");
	}
	
	public MessageAuthnConnectionHandler(String msgattr) {
		// A null selector falls back to the message attribute "params.authn".
		this.attrname = new Selector<AuthnConnectionHandler>(msgattr!=null?msgattr:"${params.authn}",AuthnConnectionHandler.class);
	}
	
	/**
	 * Any exception from substitution or from the chosen handler's createState, including a
	 * CircuitAbortException, is caught and rewrapped as a CircuitAbortException that names the
	 * selector.
	 */
	public State createState(Circuit circuit, Message msg, URI uri, HeaderSet headers, String host, String port, String verb, String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException {
	 	try {
	 		AuthnConnectionHandler handler = attrname.substitute(msg);
	 		Trace.debug("Using authentication handler from message attribute: " + attrname);
			// A missing handler does not fail the request. It falls back to passthrough.
			if (handler==null) {
				Trace.error("No authentication handler found on the message whiteboard " + attrname+", falling back to Passthrough.");
				handler = new PassthroughConnectionHandler();
			}
			return handler.createState(circuit, msg, uri, headers, host, port, verb, proto, body, processor);	 	
		} catch (Exception ex) {
			throw new CircuitAbortException("No authentication handler found on the message whiteboard, " + attrname, ex);
		}
	}
}
