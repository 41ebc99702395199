package com.fenlefen.oauth.client;

import com.fenlefen.oauth.client.store.ClientTokenStore;
import com.fenlefen.oauth.client.store.OAuth2ClientAccessToken;

import java.util.Map;

/**
 * An OAuth client application acting for one resource owner: its settings (the fields of its
 * profile and provider: clientid, clientsecret, scope, tokenURL), its token store, and the access
 * token it holds.
 */
public class Application {
  private final Map<String, Object> settings;
  private final ClientTokenStore tokenStore;
  private final String resourceOwner;
  private volatile OAuth2ClientAccessToken token;

  public Application(Map<String, Object> settings, ClientTokenStore tokenStore, String resourceOwner) {
    this.settings = settings;
    this.tokenStore = tokenStore;
    this.resourceOwner = resourceOwner;
  }

  public OAuth2ClientAccessToken getToken() {
    return token;
  }

  public void setAccessToken(OAuth2ClientAccessToken token) {
    this.token = token;
  }

  public ClientTokenStore getTokenStore() {
    return tokenStore;
  }

  /**
   * The resource owner, or null when the application acts for itself.
   */
  public String getResourceOwner() {
    return resourceOwner;
  }

  /**
   * A setting as text, or null.
   */
  public String getSetting(String name) {
    Object v = settings.get(name);
    return v == null ? null : v.toString();
  }
}
