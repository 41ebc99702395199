package com.fenlefen.dwe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An open connection to a remote host, with buffered streams over its socket.
 */
public class CachedConnection {
  public final Socket socket;
  public final InputStream in;
  public final OutputStream out;

  public CachedConnection(Socket socket) throws IOException {
    this.socket = socket;
    this.in = new BufferedInputStream(socket.getInputStream());
    this.out = new BufferedOutputStream(socket.getOutputStream());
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
