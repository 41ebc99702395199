package com.fenlefen.circuit.oauth.persistence;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.oauth.client.store.ClientTokenStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module that opens the OAuth stores of the entity store: once configured, it is the instance
 * that connection handlers take their client access token stores from. A token store is any
 * entity (an OAuth provider's "tokenStore" reference) whose OAuth2ClientAccessToken children are
 * the tokens.
 */
public class OauthLoadableCache implements LoadableModule {
  private static volatile OauthLoadableCache instance;
  private final Map<ESPK, ClientTokenStore> tokenStores = new ConcurrentHashMap<ESPK, ClientTokenStore>();
  private EntityStore store;

  /**
   * The configured module, or null before one is configured.
   */
  public static OauthLoadableCache getInstance() {
    return instance;
  }

  @Override
  public void load(LoadableModule parent, String entityType) {
  }

  @Override
  public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    store = ctx.getStore();
    tokenStores.clear();
    instance = this;
  }

  @Override
  public void unload() {
    tokenStores.clear();
    if (instance == this) {
      instance = null;
    }
  }

  public synchronized ClientTokenStore getClientAccessTokenStore(ESPK pk) {
    ClientTokenStore s = tokenStores.get(pk);
    if (s == null) {
      s = new ClientTokenStore(store, pk);
      tokenStores.put(pk, s);
    }
    return s;
  }
}
