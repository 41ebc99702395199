/*
 * Adapts a connected JSch SFTP channel to Session, turning each SftpException into an IOException
 * with the same message and cause. The passive, active and file-type calls do nothing.
 */
package com.fenlefen.fileservice.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SFTP channel and its SSH connection. SFTP has no passive mode and no transfer types.
 */
class SFTPSession extends Session {
  private final com.jcraft.jsch.Session ssh;
  private final ChannelSftp sftp;

  SFTPSession(com.jcraft.jsch.Session ssh, ChannelSftp sftp) {
    this.ssh = ssh;
    this.sftp = sftp;
  }

  @Override
  public boolean supportsPassiveMode() {
    return false;
  }

  @Override
  public void setPassiveMode() {
  }

  @Override
  public void setActiveMode() {
  }

  @Override
  public void setFileType(FileType type) {
  }

  @Override
  public boolean changeWorkingDirectory(String dir) throws IOException {
    try {
      sftp.cd(dir);
      // cd throws on failure, so this returns true or throws but never returns false.
      return true;
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public OutputStream getOutputStream(String name) throws IOException {
    try {
      // JSch's stream writes the remote file as bytes arrive and finishes when closed.
      return sftp.put(name);
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void write(InputStream in, String name) throws IOException {
    try {
      sftp.put(in, name);
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void rename(String from, String to) throws IOException {
    try {
      sftp.rename(from, to);
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public boolean fileExists(String name) throws IOException {
    try {
      sftp.stat(name);
      return true;
    } catch (SftpException e) {
      // Only "no such file" means absent; other errors, such as a denied permission, throw.
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
        return false;
      }
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public InputStream get(String name) throws IOException {
    try {
      return sftp.get(name);
    } catch (SftpException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    // The channel is closed before the SSH connection it runs on.
    sftp.disconnect();
    ssh.disconnect();
  }
}
