package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;

/**
 * The remote end of a connection that switched protocols (101) to WebSocket, with the path it
 * was opened for.
 */
public class WSRemotePeer {
  public final CachedConnection connection;
  public final String path;

  public WSRemotePeer(CachedConnection connection, String path) {
    this.connection = connection;
    this.path = path;
  }
}
