/*
 * Holds string keys for connection settings fields in a configuration entity. The sendProxyMode
 * value is the same literal that ConnectionBehaviourSettings reads when it decides whether to send
 * through a proxy server.
 */
package com.fenlefen.circuit.net;

public interface ConnectionConstants {
    public static final String SEND_PROXY_MODE_FIELD = "sendProxyMode";
    public static final String STICKYNESS_FIELD = "stickyness";
    public static final String STICKY_COOKIE_NAME_FIELD = "stickyCookieName";
    public static final String STICKY_COOKIE_EXPIRY_FIELD = "stickyCookieExpiry";
    public static final String STICKY_COOKIE_PATH_FIELD = "stickyCookiePath";
    public static final String STICKY_COOKIE_DOMAIN_FIELD = "stickyCookieDomain";
    public static final String RELEASE_PREVIOUS_CONNECTION_FIELD = "closePreviousConnection";
    public static final String LOAD_RESPONSE_BODY_FIELD = "loadResponseBody";
}
