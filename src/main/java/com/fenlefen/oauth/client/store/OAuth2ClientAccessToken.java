package com.fenlefen.oauth.client.store;

import com.fenlefen.es.ESPK;

/**
 * An OAuth 2.0 access token that a client application holds for a resource owner (null when the
 * client acts on its own behalf).
 */
public class OAuth2ClientAccessToken {
  private final String clientId;
  private final String resourceOwner;
  private final String accessToken;
  private final String tokenType;
  private final String refreshToken;
  private final String scope;
  private final long expiresAt;
  ESPK pk;

  /**
   * @param expiresAt the expiry in milliseconds since the epoch; 0 for a token that does not expire
   */
  public OAuth2ClientAccessToken(String clientId, String resourceOwner, String accessToken, String tokenType,
      String refreshToken, String scope, long expiresAt) {
    this.clientId = clientId;
    this.resourceOwner = resourceOwner;
    this.accessToken = accessToken;
    this.tokenType = tokenType;
    this.refreshToken = refreshToken;
    this.scope = scope;
    this.expiresAt = expiresAt;
  }

  public boolean isExpired() {
    return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public boolean hasRefresh() {
    return refreshToken != null && !refreshToken.isEmpty();
  }

  String getClientId() {
    return clientId;
  }

  String getResourceOwner() {
    return resourceOwner;
  }

  String getTokenType() {
    return tokenType;
  }

  String getRefreshToken() {
    return refreshToken;
  }

  String getScope() {
    return scope;
  }

  long getExpiresAt() {
    return expiresAt;
  }
}
