/*
 * Supplies a plain State for each outbound connection, passing every argument through unchanged
 * and adding no authentication step.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.URI;

public class PassthroughConnectionHandler implements AuthnConnectionHandler
{
	@Override
	public State createState(Circuit c, Message m, URI uri, 
			HeaderSet headers, String host, String port, String verb,
			String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException 
	{
		return new State( c,  m,  uri,  headers,  host,  port,  verb, proto, 
				body, processor);
	}

}
