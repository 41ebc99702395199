/*
 * Opens an SSH connection with JSch, using the resolved host, port, user and password, then an
 * sftp channel on it, and hands both to an SFTPSession.
 */
package com.fenlefen.fileservice.client;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.IOException;

/**
 * SFTP sessions with password authentication. The server's host key is checked against the
 * entity's knownHosts file when one is set, and accepted otherwise.
 */
public class SFTPSessionFactory extends ServerSessionFactory {
  private String knownHosts;

  @Override
  public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    super.configure(ctx, entity);
    knownHosts = entity.getStringValue("knownHosts");
  }

  @Override
  protected Session open(String host, int port, String user, String password) throws IOException {
    com.jcraft.jsch.Session ssh = null;
    try {
      JSch jsch = new JSch();
      // With no knownHosts value, strict checking is off and any host key is accepted. With a file
      // set, an unknown or changed key makes connect fail.
      boolean check = knownHosts != null && !knownHosts.isEmpty();
      if (check) {
        jsch.setKnownHosts(knownHosts);
      }
      // A port of 0 or less uses 22.
      ssh = jsch.getSession(user, host, port > 0 ? port : 22);
      ssh.setPassword(password);
      ssh.setConfig("StrictHostKeyChecking", check ? "yes" : "no");
      ssh.connect();
      ChannelSftp sftp = (ChannelSftp) ssh.openChannel("sftp");
      sftp.connect();
      return new SFTPSession(ssh, sftp);
    } catch (JSchException e) {
      // A failure after the session was created, for example opening the channel, disconnects it
      // before rethrowing.
      if (ssh != null) {
        ssh.disconnect();
      }
      throw new IOException("SFTP connection failed: " + e.getMessage(), e);
    }
  }
}
