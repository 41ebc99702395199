/*
 * Fetches an OAuth access token for each call of getToken, using the policy, message, connection
 * processor and application it was built with. The method resolves the token URL, builds a form
 * body and a Basic Authorization header, and sends a POST through a State tied to the processor.
 * It then reads the JSON reply from a separate request message and stores the resulting token on
 * the application. A non-200 status or a missing access_token returns false. Other failures become
 * a CircuitAbortException, and the connection is disposed in every case once a transaction exists.
 */
package com.fenlefen.circuit.oauth.client;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.net.ConnectionProcessor;
import com.fenlefen.circuit.net.State;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.el.Selector;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.oauth.client.Application;
import com.fenlefen.oauth.client.store.OAuth2ClientAccessToken;
import com.fenlefen.trace.Trace;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Gets an access token for an application from its provider's token endpoint ("tokenURL", may hold
 * ${...} selectors) with the client credentials grant (RFC 6749 4.4): the client id and secret as
 * HTTP Basic credentials, the application's "scope" if any. The request goes out through the
 * connection processor's connections.
 */
public class OAuthGetTokenHandler {
  private static final ObjectMapper json = new ObjectMapper();
  private final Circuit circuit;
  private final Message message;
  private final ConnectionProcessor processor;
  private final Application application;

  public OAuthGetTokenHandler(Circuit circuit, Message message, ConnectionProcessor processor, Application application) {
    this.circuit = circuit;
    this.message = message;
    this.processor = processor;
    this.application = application;
  }

  /**
   * Requests a token; true when the endpoint issued one, which the application then holds.
   */
  public boolean getToken() throws CircuitAbortException {
    // The URL is resolved against this handler's message on each call.
    String url = new Selector<String>(application.getSetting("tokenURL"), String.class).substitute(message);
    String clientId = application.getSetting("clientid");
    String scope = application.getSetting("scope");
    // The scope is left out when it is null or empty. Scope "read write" gives
    // "grant_type=client_credentials&scope=read+write".
    String form = "grant_type=client_credentials" + (scope == null || scope.isEmpty() ? "" : "&scope=" + encode(scope));
    State s = null;
    try {
      URI uri = new URI(url);
      HeaderSet headers = new HeaderSet();
      // Id and secret are form-encoded before Basic encoding, and a missing secret becomes ""
      // through encode.
      headers.setHeader("Authorization", ClientTransaction.basicAuthString(encode(clientId), encode(application.getSetting("clientsecret"))));
      headers.setHeader("Accept", "application/json");
      HeaderSet bodyHeaders = new HeaderSet();
      bodyHeaders.setHeader("Content-Type", FormURLEncodedBody.APPLICATION_FORM_URL_ENCODED);
      Body body = Body.create(bodyHeaders, FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED,
          new ByteArrayContentSource(form.getBytes(StandardCharsets.UTF_8)));
      // A separate message receives the reply, so the caller's message attributes are not touched.
      Message request = new Message(null, null);
      s = new State(circuit, request, new URI(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())), headers,
          uri.getHost(), uri.getPort() == -1 ? null : Integer.toString(uri.getPort()), "POST", uri.getScheme(), body, processor);
      s.tryTransaction();
      Response response = s.getResponse();
      // buildReply puts the response into the request message, which is where content.body is read
      // below.
      response.buildReply(request, "POST");
      // Only 200 counts as success. Any other status leaves the application without a new token.
      if (response.code != 200) {
        Trace.error("token endpoint " + url + " answered " + response.code);
        return false;
      }
      JsonNode reply;
      try (InputStream in = ((Body) request.get("content.body")).getInputStream(0)) {
        reply = json.readTree(in);
      }
      // asText(null) returns null both for a missing field and for a JSON null.
      String accessToken = reply.path("access_token").asText(null);
      if (accessToken == null) {
        Trace.error("token endpoint " + url + " issued no access_token");
        return false;
      }
      // With expires_in 3600, the expiry is now plus 3,600,000 ms. With no positive value, 0 is
      // passed.
      long expiresIn = reply.path("expires_in").asLong(0);
      application.setAccessToken(new OAuth2ClientAccessToken(clientId, application.getResourceOwner(), accessToken,
          reply.path("token_type").asText(null), reply.path("refresh_token").asText(null), reply.path("scope").asText(scope),
          expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0));
      Trace.debug("OAuth access token issued for client " + clientId);
      return true;
    } catch (CircuitAbortException e) {
      throw e;
    } catch (Exception e) {
      throw new CircuitAbortException("token request to " + url + " failed", e);
    } finally {
      // s is null when the URI could not be parsed, and a State with no client transaction has no
      // connection to dispose.
      if (s != null && s.getClientTransaction() != null) {
        s.getClientTransaction().getConnection().dispose();
      }
    }
  }

  private static String encode(String s) {
    try {
      // A null value is sent as an empty string.
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
