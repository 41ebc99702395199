/*
 * Keeps OAuth client access tokens as child entities of one parent key in the entity store.
 * Lookups scan those children for a matching client ID and resource owner. Storing first removes
 * any match and then adds a fresh entity. Removal deletes by the key that a lookup or a store put
 * on the token. Every method locks the store object, so the find, remove and add in
 * storeClientAccessToken run as one step against other callers holding that lock.
 */
package com.fenlefen.oauth.client.store;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.Objects;
import java.util.UUID;

/**
 * Client access tokens kept as the OAuth2ClientAccessToken children of one store entity. A token
 * entity has clientID, resourceOwner (absent for a token of the client itself), accessToken,
 * tokenType, refreshToken, scope and expiresAt (milliseconds since the epoch; absent or 0: no
 * expiry).
 */
public class ClientTokenStore {
  static final String TOKEN_TYPE = "OAuth2ClientAccessToken";
  private final EntityStore store;
  private final ESPK pk;

  public ClientTokenStore(EntityStore store, ESPK pk) {
    this.store = store;
    this.pk = pk;
  }

  /**
   * Scans the children in the order listChildren gives and returns the first match: the client ID
   * must be equal and the resource owner equal after blank(), so an empty and an absent owner
   * match each other. The returned token carries its entity key for later removal. Returns null
   * when nothing matches, and a read failure becomes an unchecked exception.
   */
  public OAuth2ClientAccessToken findTokenByClientIdAndResourceOwner(String clientId, String resourceOwner) {
    synchronized (store) {
      for (ESPK t : store.listChildren(pk, store.getTypeForName(TOKEN_TYPE))) {
        try {
          Entity e = store.getEntity(t);
          if (Objects.equals(clientId, e.getStringValue("clientID")) && Objects.equals(blank(resourceOwner), blank(e.getStringValue("resourceOwner")))) {
            OAuth2ClientAccessToken token = new OAuth2ClientAccessToken(e.getStringValue("clientID"), e.getStringValue("resourceOwner"),
                e.getStringValue("accessToken"), e.getStringValue("tokenType"), e.getStringValue("refreshToken"),
                e.getStringValue("scope"), e.getLongValue("expiresAt"));
            token.pk = t;
            return token;
          }
        } catch (EntityStoreException ex) {
          throw new RuntimeException("cannot read OAuth client access token " + t, ex);
        }
      }
      return null;
    }
  }

  /**
   * Stores the token in place of the one held for the same client and resource owner, and returns
   * the stored token.
   */
  public OAuth2ClientAccessToken storeClientAccessToken(OAuth2ClientAccessToken token) throws CircuitAbortException {
    synchronized (store) {
      // The monitor is reentrant, so the nested find and remove take the lock already held without
      // blocking.
      OAuth2ClientAccessToken old = findTokenByClientIdAndResourceOwner(token.getClientId(), token.getResourceOwner());
      if (old != null) {
        removeClientAccessToken(old);
      }
      try {
        Entity e = new Entity(store.getTypeForName(TOKEN_TYPE));
        // Each entity gets a random name. Null values are left off the entity, and an expiry of 0
        // is stored as absent.
        e.setStringField("name", UUID.randomUUID().toString());
        set(e, "clientID", token.getClientId());
        set(e, "resourceOwner", token.getResourceOwner());
        set(e, "accessToken", token.getAccessToken());
        set(e, "tokenType", token.getTokenType());
        set(e, "refreshToken", token.getRefreshToken());
        set(e, "scope", token.getScope());
        set(e, "expiresAt", token.getExpiresAt() == 0 ? null : Long.toString(token.getExpiresAt()));
        store.addEntity(pk, e);
        OAuth2ClientAccessToken stored = new OAuth2ClientAccessToken(token.getClientId(), token.getResourceOwner(), token.getAccessToken(),
            token.getTokenType(), token.getRefreshToken(), token.getScope(), token.getExpiresAt());
        // The returned copy carries the new entity key, so passing it to removeClientAccessToken
        // deletes this entity; the caller's token gets no key.
        stored.pk = e.getPK();
        return stored;
      } catch (EntityStoreException ex) {
        throw new CircuitAbortException("cannot store OAuth client access token", ex);
      }
    }
  }

  public void removeClientAccessToken(OAuth2ClientAccessToken token) {
    // A token without a key, such as one a caller built rather than one this store returned, is
    // ignored.
    if (token.pk == null) {
      return;
    }
    synchronized (store) {
      try {
        store.deleteEntity(token.pk);
      } catch (EntityStoreException ex) {
        throw new RuntimeException("cannot remove OAuth client access token " + token.pk, ex);
      }
    }
  }

  private static void set(Entity e, String name, String value) throws EntityStoreException {
    if (value != null) {
      e.setStringField(name, value);
    }
  }

  private static String blank(String s) {
    return s == null || s.isEmpty() ? null : s;
  }
}
