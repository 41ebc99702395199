package com.fenlefen.circuit.gss;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A Kerberos principal named by the entity's "principal" field (for a service, such as
 * HTTP/host@REALM); the name may hold ${...} selectors, resolved per message.
 */
public class GssPrincipal {
  static final Oid KRB5_PRINCIPAL_NAME = oid("1.2.840.113554.1.2.2.1");

  private Selector<String> name;
  private String resolved;

  public void configure(EntityStore store, Entity entity, PasswordCipher cipher) {
    name = new Selector<String>(entity.getStringValue("principal"), String.class);
  }

  /**
   * The principal with its name resolved against the message.
   */
  public GssPrincipal getPrincipal(Message m) {
    GssPrincipal p = new GssPrincipal();
    p.name = name;
    p.resolved = name.substitute(m);
    return p;
  }

  GSSName getGSSName(GSSManager manager) throws GSSException {
    return manager.createName(resolved, KRB5_PRINCIPAL_NAME);
  }

  static Oid oid(String s) {
    try {
      return new Oid(s);
    } catch (GSSException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    return resolved != null ? resolved : String.valueOf(name);
  }
}
