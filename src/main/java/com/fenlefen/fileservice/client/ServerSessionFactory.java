package com.fenlefen.fileservice.client;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * The server settings that every session factory reads: host, port (0 or empty for the protocol's
 * default), username and the encrypted password, each of which may hold ${...} selectors.
 */
abstract class ServerSessionFactory implements SesssionFactory {
  private Selector<String> host;
  private Selector<Integer> port;
  private Selector<String> username;
  private Selector<String> password;

  @Override
  public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    host = new Selector<String>(entity.getStringValue("host"), String.class);
    port = new Selector<Integer>(entity.getStringValue("port"), Integer.class);
    username = new Selector<String>(entity.getStringValue("username"), String.class);
    byte[] pass = entity.getEncryptedValue("password");
    try {
      password = new Selector<String>(pass == null ? null : new String(ctx.decrypt(pass), StandardCharsets.UTF_8), String.class);
    } catch (GeneralSecurityException e) {
      throw new EntityStoreException("can't decrypt password", e);
    }
  }

  /**
   * Resolves the settings against the message, puts host, port and user on it as ftp.host,
   * ftp.port and ftp.user, and opens the session.
   */
  @Override
  public Session connect(Message m) throws IOException, MissingPropertyException {
    String h = host.substitute(m);
    int p = port.substitute(m);
    String u = username.substitute(m);
    m.put("ftp.host", h);
    m.put("ftp.port", p);
    m.put("ftp.user", u);
    if (h == null || h.isEmpty()) {
      throw new MissingPropertyException("no host");
    }
    if (u == null || u.isEmpty()) {
      throw new MissingPropertyException("no username");
    }
    String pw = password.substitute(m);
    return open(h, p, u, pw == null ? "" : pw);
  }

  protected abstract Session open(String host, int port, String user, String password) throws IOException;
}
