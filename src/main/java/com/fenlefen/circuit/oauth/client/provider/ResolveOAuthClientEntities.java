package com.fenlefen.circuit.oauth.client.provider;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/**
 * Flattens an OAuth client application profile and its provider into one map of settings, field
 * name to value: the provider's fields first, then the profile's over them. Encrypted fields are
 * decrypted to text; reference fields map to their keys.
 */
public class ResolveOAuthClientEntities {
  public static Map<String, Object> mapEntity(Entity profile, Entity provider, ConfigContext ctx) throws EntityStoreException {
    Map<String, Object> map = new HashMap<String, Object>();
    put(map, provider, ctx);
    put(map, profile, ctx);
    return map;
  }

  private static void put(Map<String, Object> map, Entity e, ConfigContext ctx) throws EntityStoreException {
    if (e == null) {
      return;
    }
    for (Field f : e.getAllFields()) {
      String name = f.getName();
      String type = f.getType().getType();
      if ("encrypted".equals(type)) {
        byte[] plain;
        try {
          plain = ctx.decrypt(e.getEncryptedValue(name));
        } catch (GeneralSecurityException ex) {
          throw new EntityStoreException("cannot decrypt field " + name + " of " + e, ex);
        }
        map.put(name, plain == null ? null : new String(plain, StandardCharsets.UTF_8));
      } else if (f.getType().isRefType()) {
        map.put(name, e.getReferenceValue(name));
      } else {
        map.put(name, e.getStringValue(name));
      }
    }
  }
}
