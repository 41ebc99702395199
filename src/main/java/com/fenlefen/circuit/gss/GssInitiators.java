/*
 * Caches Kerberos clients for the whole process, keyed first by entity store and then by the
 * client entity's key. Every caller asking for the same store and key gets the same GssInitiator,
 * so they share its login. getInitiator is synchronized, so two concurrent first requests cannot
 * build two initiators. While a store's entry lives, later edits to a cached entity are not picked
 * up.
 */
package com.fenlefen.circuit.gss;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The Kerberos clients of the stores, one per client entity, so that every connection using an
 * entity shares its login. A client entity has "tgtLocation" (a GssInitiator.TGTLocation),
 * "principal" and, for usePassword, an encrypted "password".
 */
public class GssInitiators {
  private static final GssInitiators instance = new GssInitiators();
  /**
   * Weak keys let a store's entry, and its initiators, go once nothing else references that store.
   */
  private final Map<EntityStore, Map<ESPK, GssInitiator>> initiators = new WeakHashMap<EntityStore, Map<ESPK, GssInitiator>>();

  public static GssInitiators getInstance() {
    return instance;
  }

  public synchronized GssInitiator getInitiator(EntityStore store, ESPK pk, PasswordCipher cipher) throws EntityStoreException {
    Map<ESPK, GssInitiator> byKey = initiators.get(store);
    if (byKey == null) {
      byKey = new HashMap<ESPK, GssInitiator>();
      initiators.put(store, byKey);
    }
    GssInitiator g = byKey.get(pk);
    if (g == null) {
      Entity e = store.getEntity(pk);
      GssInitiator.TGTLocation tgt;
      try {
        // valueOf is case-sensitive. An unknown name throws IllegalArgumentException and a missing
        // one throws NullPointerException, and both are caught below.
        tgt = GssInitiator.TGTLocation.valueOf(e.getStringValue("tgtLocation"));
      } catch (RuntimeException ex) {
        throw new EntityStoreException("unknown tgtLocation '" + e.getStringValue("tgtLocation") + "' in " + e);
      }
      char[] password = null;
      // With no password field, the password stays null, as a useDelegatedTicket client needs.
      if (e.containsKey("password")) {
        try {
          byte[] plain = cipher.decrypt(e.getEncryptedValue("password"));
          // The password is decoded straight into a char array without passing through a String.
          CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
          password = new char[chars.remaining()];
          chars.get(password);
        } catch (GeneralSecurityException ex) {
          throw new EntityStoreException("can't decrypt password of " + e, ex);
        }
      }
      g = new GssInitiator(tgt, e.getStringValue("principal"), password);
      // An initiator is cached only after it is fully built, so a failed build leaves nothing
      // behind and the next call tries again.
      byKey.put(pk, g);
    }
    return g;
  }
}
