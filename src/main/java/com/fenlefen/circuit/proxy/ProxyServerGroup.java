package com.fenlefen.circuit.proxy;

import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * The proxies of the running gateway's store: "ProxyServer" entities with a "scheme" (http by
 * default), "host", "port", "username" and an encrypted "password".
 */
public class ProxyServerGroup {
  private static final ProxyServerGroup instance = new ProxyServerGroup();

  public static ProxyServerGroup getInstance() {
    return instance;
  }

  /**
   * The proxy of the entity.
   */
  public ProxyServer getProxyServer(ESPK pk) throws EntityStoreException {
    Service service = Service.getInstance();
    Entity e = service.getStore().getEntity(pk);
    String password = null;
    byte[] secret = e.getEncryptedValue("password");
    if (secret != null) {
      try {
        password = new String(service.getPasswordCipher().decrypt(secret), StandardCharsets.UTF_8);
      } catch (GeneralSecurityException ex) {
        throw new EntityStoreException("cannot decrypt the password of proxy " + pk, ex);
      }
    }
    return new ProxyServer(e.getStringValue("scheme"), e.getStringValue("host"), e.getStringValue("port"), e.getStringValue("username"), password);
  }
}
