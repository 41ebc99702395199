package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.URI;

/*
 *  Authentication connection handlers can be used in ConnectionProcessor to
 *  perform various authentication types.
 */

public interface AuthnConnectionHandler {
   
   /**
    * Builds the per-request connection state that applies this handler's authentication for the
    * given processor.
    */
   State createState (Circuit oCircuit, Message oMsg, URI uri, HeaderSet pHeaders, String actualhost, String actualport, String verb,
         String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException;
}
