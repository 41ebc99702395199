/*
 * Opens FTP sessions: open connects and logs in, and calls the hooks createClient and loggedIn,
 * which the FTPS factory overrides.
 */
package com.fenlefen.fileservice.client;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * Plain FTP sessions.
 */
public class FTPSessionFactory extends ServerSessionFactory {
  protected FTPClient createClient() {
    return new FTPClient();
  }

  /**
   * Runs after a successful login.
   */
  protected void loggedIn(FTPClient client) throws IOException {
  }

  @Override
  protected Session open(String host, int port, String user, String password) throws IOException {
    FTPClient client = createClient();
    try {
      // A port of 0 or less uses the client's default port.
      if (port > 0) {
        client.connect(host, port);
      } else {
        client.connect(host);
      }
      if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
        throw new IOException("connection refused: " + client.getReplyString());
      }
      if (!client.login(user, password)) {
        throw new IOException("login failed: " + client.getReplyString());
      }
      loggedIn(client);
      return new FTPSession(client);
    } catch (IOException e) {
      // Any failure closes the half-opened client through FTPSession, which logs out only if still
      // connected, and the exception is rethrown.
      new FTPSession(client).close();
      throw e;
    }
  }
}
