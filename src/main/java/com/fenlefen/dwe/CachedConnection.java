package com.fenlefen.dwe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

/**
 * An open connection to a remote host, with buffered streams over its socket.
 */
public class CachedConnection {
  public Socket socket;
  public InputStream in;
  public OutputStream out;
  /**
   * The host and port the connection was opened to; for a tunnel, those of the tunnel's end.
   */
  public String host;
  public int port;
  /**
   * The HTTP version of the peer's last response, null before the first.
   */
  public String peerVersion;
  /**
   * Set when the last exchange on the connection left it fit for another request.
   */
  public volatile boolean reusable;
  /**
   * The key a ConnectionCache keeps it under while idle; null for one that is never kept.
   */
  final String poolKey;

  public CachedConnection(Socket socket) throws IOException {
    this(socket, null, 0, null);
  }

  CachedConnection(Socket socket, String host, int port, String poolKey) throws IOException {
    this.host = host;
    this.port = port;
    this.poolKey = poolKey;
    layer(socket);
  }

  /**
   * Goes on over another socket layered on this one (TLS started on it).
   */
  public void layer(Socket s) throws IOException {
    socket = s;
    in = new BufferedInputStream(s.getInputStream());
    out = new BufferedOutputStream(s.getOutputStream());
  }

  public boolean isSecure() {
    return socket instanceof SSLSocket;
  }

  /**
   * True if the peer has neither closed the idle connection nor sent anything on it.
   */
  boolean isAlive() {
    try {
      if (socket.isClosed() || in.available() > 0) {
        return false;
      }
      int timeout = socket.getSoTimeout();
      socket.setSoTimeout(1);
      try {
        in.read();
        return false;
      } catch (SocketTimeoutException e) {
        return true;
      } finally {
        socket.setSoTimeout(timeout);
      }
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Closes the connection.
   */
  public void dispose() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
