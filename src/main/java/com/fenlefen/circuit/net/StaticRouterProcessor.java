package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class StaticRouterProcessor extends MessageProcessor {

  Selector<String> host;
  Selector<String> port;
  Selector<String> scheme;
  public StaticRouterProcessor(){}

  @Override
  public void filterAttached(ConfigContext cc,Entity e) throws EntityStoreException{
    super.filterAttached(cc,e);

    // Each value is an expression kept as a Selector and resolved against every message in invoke,
    // not once here.
    host = new Selector<>(e.getStringValue("host"),String.class);
    scheme = new Selector<>(e.getStringValue("scheme"),String.class);
    port = new Selector<>(e.getStringValue("port"),String.class);
  }

  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    // Port is passed before scheme, matching the overload's parameter order; swapping them would
    // store the scheme as the port.
    return invoke(c, m, host.substitute(m), port.substitute(m), scheme.substitute(m));
  }

  /**
   * Sets the routing destination on the message.
   *
   * @param c, c
   * @param m, msg
   * @param host, target host for the incoming request
   * @param port, target port
   * @param scheme, protocol scheme
   * @return true for success
   */
  public boolean invoke(Circuit c, Message m, String host, String port, String scheme) throws CircuitAbortException {
    // Always returns true; the resolved values are stored as they are, without checking them.
    m.put("http.destination.host", host);
    m.put("http.destination.port", port);
    m.put("http.destination.protocol", scheme);
    return true;
  }
}
