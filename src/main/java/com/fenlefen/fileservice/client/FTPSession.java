/*
 * Adapts a logged-in commons-net FTPClient to Session. Commands that report success as a boolean
 * go through check, which turns false into an IOException carrying the server's reply. Streaming
 * transfers finish their FTP command only when the returned stream is closed.
 */
package com.fenlefen.fileservice.client;

import com.fenlefen.trace.Trace;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A logged-in FTP or FTPS connection.
 */
class FTPSession extends Session {
  private final FTPClient client;

  FTPSession(FTPClient client) {
    this.client = client;
  }

  @Override
  public boolean supportsPassiveMode() {
    return true;
  }

  @Override
  public void setPassiveMode() {
    client.enterLocalPassiveMode();
  }

  @Override
  public void setActiveMode() {
    client.enterLocalActiveMode();
  }

  @Override
  public void setFileType(FileType type) throws IOException {
    // BINARY maps to the binary type; any other value maps to ASCII.
    check(client.setFileType(type == FileType.BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
  }

  @Override
  public boolean changeWorkingDirectory(String dir) throws IOException {
    return client.changeWorkingDirectory(dir);
  }

  @Override
  public OutputStream getOutputStream(String name) throws IOException {
    OutputStream os = client.storeFileStream(name);
    // A null stream means the server refused the transfer.
    check(os != null);
    return new FilterOutputStream(os) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
      }

      @Override
      public void close() throws IOException {
        // The data stream is closed first so that completePendingCommand can read the transfer's
        // final reply. Until then, the session cannot run another command.
        super.close();
        check(client.completePendingCommand());
      }
    };
  }

  @Override
  public void write(InputStream in, String name) throws IOException {
    check(client.storeFile(name, in));
  }

  @Override
  public void rename(String from, String to) throws IOException {
    check(client.rename(from, to));
  }

  @Override
  public boolean fileExists(String name) throws IOException {
    // An empty listing, including the one for a missing name, counts as absent.
    return client.listFiles(name).length > 0;
  }

  @Override
  public InputStream get(String name) throws IOException {
    InputStream in = client.retrieveFileStream(name);
    check(in != null);
    return new FilterInputStream(in) {
      @Override
      public void close() throws IOException {
        super.close();
        check(client.completePendingCommand());
      }
    };
  }

  @Override
  public void close() {
    // Each step only traces its failure, so disconnect still runs after a failed logout.
    try {
      if (client.isConnected()) {
        client.logout();
      }
    } catch (IOException e) {
      Trace.debug("FTP logout failed: " + e);
    }
    try {
      client.disconnect();
    } catch (IOException e) {
      Trace.debug("FTP disconnect failed: " + e);
    }
  }

  /**
   * A failed command becomes an IOException with the server's reply.
   */
  private void check(boolean ok) throws IOException {
    if (!ok) {
      throw new IOException("FTP server replied: " + client.getReplyString());
    }
  }
}
