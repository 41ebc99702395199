package com.fenlefen.dwe;

import com.fenlefen.dwe.http.ConnectFailedException;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.security.ssl.SSLContext;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Connections of one protocol to remote hosts, over TLS when the cache has an SSL context. A
 * released connection that is fit for another request is kept idle for its host and port and
 * handed out again; any other is closed.
 */
public class ConnectionCache {
  /** The protocol spoken on the connections. */
  private final HTTPProtocol protocol;
  private final SSLContext ssl;
  private final String name;
  private final Map<String, Deque<CachedConnection>> idle = new HashMap<String, Deque<CachedConnection>>();
  private boolean disposed;

  public ConnectionCache(HTTPProtocol protocol, SSLContext ssl, String name) {
    this.protocol = protocol;
    this.ssl = ssl;
    this.name = name;
  }

  /**
   * An idle connection to the host and port, or a new one. In transparent mode a new connection
   * is opened from the client's address, and it is never kept. The server name is the one asked
   * for in TLS, the host if null.
   */
  public CachedConnection getConnection(String host, String port, InetSocketAddress client, boolean transparent, String serverName) throws ConnectFailedException {
    String key = host + ":" + port;
    boolean fromClient = transparent && client != null;
    if (!fromClient) {
      synchronized (this) {
        Deque<CachedConnection> q = idle.get(key);
        for (CachedConnection c; q != null && (c = q.pollLast()) != null;) {
          if (c.isAlive()) {
            c.reusable = false;
            Trace.debug(name + ": reusing connection to " + key);
            return c;
          }
          c.dispose();
        }
      }
    }
    Socket s = new Socket();
    try {
      int p = Integer.parseInt(port.trim());
      if (fromClient) {
        s.bind(new InetSocketAddress(client.getAddress(), 0));
      }
      s.connect(new InetSocketAddress(host, p));
      Socket use = ssl == null ? s : ssl.createSocket(s, serverName != null ? serverName : host, p);
      Trace.debug(name + ": connected to " + key);
      return new CachedConnection(use, host, p, fromClient ? null : key);
    } catch (IOException | RuntimeException e) {
      try {
        s.close();
      } catch (IOException ignored) {
        // already closed
      }
      throw new ConnectFailedException("cannot connect to " + key + ": " + e.getMessage(), e);
    }
  }

  /**
   * Keeps the connection idle if it may be cached and its last exchange left it fit for another
   * request; closes it otherwise.
   */
  public void releaseConnection(CachedConnection c, boolean cacheable) {
    synchronized (this) {
      if (cacheable && c.reusable && c.poolKey != null && !disposed) {
        Deque<CachedConnection> q = idle.get(c.poolKey);
        if (q == null) {
          q = new ArrayDeque<CachedConnection>();
          idle.put(c.poolKey, q);
        }
        q.add(c);
        return;
      }
    }
    c.dispose();
  }

  /**
   * Closes the idle connections; those released later are closed too.
   */
  public synchronized void dispose() {
    disposed = true;
    for (Deque<CachedConnection> q : idle.values()) {
      for (CachedConnection c : q) {
        c.dispose();
      }
    }
    idle.clear();
  }
}
