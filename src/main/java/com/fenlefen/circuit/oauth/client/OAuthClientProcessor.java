package com.fenlefen.circuit.oauth.client;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.el.Selector;
import com.fenlefen.oauth.client.Application;
import com.fenlefen.oauth.client.providers.BaseOAuth2Provider;
import com.fenlefen.oauth.client.store.ClientTokenStore;

import java.util.Map;

/**
 * Builds the OAuth client application that gets tokens for a message.
 */
public class OAuthClientProcessor {
  /**
   * The application of the settings map (see ResolveOAuthClientEntities), acting for the resource
   * owner that the selector gives for the message.
   *
   * @param circuit the calling policy (may be null)
   * @param provider the application's provider
   */
  public static Application staticGetApplication(Message m, Circuit circuit, BaseOAuth2Provider provider, ClientTokenStore tokenStore,
      Map<String, Object> settings, Selector<String> resourceOwnerId) throws CircuitAbortException {
    if (settings == null || settings.get("clientid") == null || settings.get("tokenURL") == null) {
      throw new CircuitAbortException("OAuth client application needs a clientid and its provider a tokenURL");
    }
    return new Application(settings, tokenStore, resourceOwnerId == null ? null : resourceOwnerId.substitute(m));
  }
}
