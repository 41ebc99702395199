package com.fenlefen.oauth.client.providers;

import com.fenlefen.circuit.net.OAuthConnectionHandler;
import com.fenlefen.circuit.net.State;
import com.fenlefen.oauth.client.store.OAuth2ClientAccessToken;

/**
 * An OAuth 2.0 provider as RFC 6750 describes it: the token goes as a Bearer Authorization header
 * and a resource server rejects it with 401 or an "invalid_token" error. Providers that differ
 * extend it (named by the provider entity's "class").
 */
public class BaseOAuth2Provider {
  /**
   * True when the resource server's answer says the token is no longer good.
   */
  public boolean isTokenInvalid(Integer status, String wwwAuthenticate) {
    return (status != null && status == 401) || (wwwAuthenticate != null && wwwAuthenticate.contains("invalid_token"));
  }

  /**
   * The state that sends the request; the base provider keeps the one given, which already
   * carries the token (null: none found).
   */
  public State modifyState(OAuthConnectionHandler.OAuthState state, OAuth2ClientAccessToken token) {
    return state;
  }
}
