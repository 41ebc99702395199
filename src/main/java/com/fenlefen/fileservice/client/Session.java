package com.fenlefen.fileservice.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One logged-in connection to a file server. Names are relative to the working directory.
 */
public abstract class Session {
  /** The transfer type of FTP and FTPS. */
  public enum FileType { ASCII, BINARY }

  /** The protocol a session speaks. */
  public enum FTPConnectionType { FTP, FTPS, SFTP }

  public abstract boolean supportsPassiveMode();

  public abstract void setPassiveMode();

  public abstract void setActiveMode();

  public abstract void setFileType(FileType type) throws IOException;

  /**
   * False, or an exception, when the directory cannot be entered.
   */
  public abstract boolean changeWorkingDirectory(String dir) throws IOException;

  /**
   * A stream that stores the file as it is written; the store completes when it is closed.
   */
  public abstract OutputStream getOutputStream(String name) throws IOException;

  /**
   * Stores the stream's bytes as the file.
   */
  public abstract void write(InputStream in, String name) throws IOException;

  public abstract void rename(String from, String to) throws IOException;

  public abstract boolean fileExists(String name) throws IOException;

  /**
   * The file's bytes; the transfer completes when the stream is closed.
   */
  public abstract InputStream get(String name) throws IOException;

  /**
   * Logs out and disconnects; failures are traced, not thrown.
   */
  public abstract void close();
}
