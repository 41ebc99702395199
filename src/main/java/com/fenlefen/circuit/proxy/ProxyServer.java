package com.fenlefen.circuit.proxy;

import com.fenlefen.circuit.Message;
import com.fenlefen.el.Selector;

/**
 * An HTTP proxy that connections go through: its scheme, host and port, and the user name and
 * password it asks for, if any. Host, port and user name may hold ${...} selectors.
 */
public class ProxyServer {
  private final String scheme;
  private final Selector<String> host;
  private final Selector<String> port;
  private final Selector<String> username;
  private final String password;

  ProxyServer(String scheme, String host, String port, String username, String password) {
    this.scheme = scheme == null ? "http" : scheme;
    this.host = new Selector<String>(host, String.class);
    this.port = new Selector<String>(port, String.class);
    this.username = new Selector<String>(username, String.class);
    this.password = password;
  }

  public String getScheme() {
    return scheme;
  }

  public String getHost(Message m) {
    return host.substitute(m);
  }

  public String getPort(Message m) {
    return port.substitute(m);
  }

  public String getUsername(Message m) {
    return username.substitute(m);
  }

  public String getPassword(Message m) {
    return password;
  }
}
