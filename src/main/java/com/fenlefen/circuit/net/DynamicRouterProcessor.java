/*
 * Derives the destination host, port and protocol from the message's request URI and stores them
 * in the message for a later connection step.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;

import java.net.URI;

public class DynamicRouterProcessor
  extends MessageProcessor
{
  public boolean invoke(Circuit c, Message m)
    throws CircuitAbortException
  {
    URI uri = (URI)m.get("http.request.uri");
    
    int port = uri.getPort();
    String scheme = uri.getScheme();
    if (port == -1) {
      if (scheme == null) {
        throw new CircuitAbortException("no scheme in URL \"" + uri.toString() + "\"");
      }
      if (scheme.equals("http")) {
        port = 80;
      } else if (scheme.equals("https")) {
        port = 443;
      } else {
        throw new CircuitAbortException("unknown scheme");
      }
    }
    m.put("http.destination.host", uri.getHost());
    m.put("http.destination.port", Integer.toString(port));
    m.put("http.destination.protocol", scheme);
    return true;
  }
}
