/*
 * Adds HTTP basic or digest authentication to an outbound connection. Four selectors give the auth
 * type, user, password and whether to send credentials before the server asks; each is evaluated
 * against the message every time it is used. createState returns a BasicState. Before each
 * attempt, that state adds an Authorization header from getAuthToken. After each response, it
 * records any WWW-Authenticate challenge and fails on a 401 it cannot answer. Digest needs two
 * attempts: the first 401 supplies the challenge, shouldRetry allows the retry, and the next token
 * is built from that challenge.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.el.Selector;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class BasicAuthNConnectionHandler implements AuthnConnectionHandler {

   /**
    * Matched exactly in the switches below, so the evaluated type must be lowercase; "Basic" falls
    * to the default branch.
    */
   public static final String AUTHTYPE_DIGEST = "digest";
   public static final String AUTHTYPE_BASIC = "basic";
   /**
    * When true, a 401 on attempt 1 causes a retry even if general retries are off.
    */
   private final Selector<Boolean> sendCredsWithoutPrompt;

   private final Selector<String> wildCardedUsername, wildCardedPassword, authType;

   public static class HandlerConfig {
      private final String httpAuthType;
      private final String httpAuthUser;
      private final String httpAuthPass;
      private final String httpSendCredsWithoutPrompt;

      public HandlerConfig(String httpAuthType, String httpAuthUser, String httpAuthPass,
            String httpSendCredsWithoutPrompt) {
         this.httpAuthType = httpAuthType;
         this.httpAuthUser = httpAuthUser;
         this.httpAuthPass = httpAuthPass;
         this.httpSendCredsWithoutPrompt = httpSendCredsWithoutPrompt;
      }

      public String getHttpAuthType() {
         return httpAuthType;
      }

      public String getHttpAuthUser() {
         return httpAuthUser;
      }

      public String getHttpAuthPass() {
         return httpAuthPass;
      }

      public String getHttpSendCredsWithoutPrompt() {
         return httpSendCredsWithoutPrompt;
      }

   }

   public BasicAuthNConnectionHandler (HandlerConfig config) {
      this.authType = new Selector<String>(config.getHttpAuthType(), String.class);
      this.wildCardedUsername = new Selector<String>(config.getHttpAuthUser(), String.class);
      this.wildCardedPassword = new Selector<String>(config.getHttpAuthPass(), String.class);
      this.sendCredsWithoutPrompt = new Selector<Boolean>(config.getHttpSendCredsWithoutPrompt(), Boolean.class);
   }

   private final class BasicState extends State {

    /**
     * WWW-Authenticate value of the latest response, overwritten after every read, so null when
     * that response had none.
     */
    private String challenge;

    public BasicState(Circuit oCircuit, Message oMsg, URI uri, HeaderSet pHeaders, String actualhost, String actualport, String verb,
          String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException {
       super(oCircuit, oMsg, uri, pHeaders, actualhost, actualport, verb, proto, body, processor);
    }

    @Override
    public void readResponse() throws Exception {
       super.readResponse();
       // Read before the redirect check so the challenge tracks every response, redirects
       // included.
       challenge = response.headers.getHeader("WWW-Authenticate");
       if (handleRedirects()) {
          handleRedirectResponse();
       } else {
          // Non-401 codes pass for both types. Basic treats any 401 as final, because getAuthToken
          // would resend the same credentials. Digest tolerates a 401 only on attempt 1 with a
          // challenge: attempt 1 with a challenge goes on to a retry, while attempt 2 with a 401
          // throws.
          switch(getAuthenticationType()) {                
             case AUTHTYPE_BASIC:
                if (response.code == 401) {
                   throw new AuthFailed("basic authentication to server failed");
                }
                break;
             case AUTHTYPE_DIGEST:
                if (response.code == 401) {          
                   if (attempt != 1 || challenge == null) {
                      throw new AuthFailed("digest authentication to server failed");
                   }
                }
             break;
             // Reached after the response is read, for any type other than the two constants.
             default:
                throw new AuthFailed("unknown authentication mechanism set");
          }
       }
    }

    /**
     * Both readResponse and getAuthToken go through this, so a null or empty type fails either
     * path with AuthFailed.
     */
    private final String getAuthenticationType() throws Exception{
       String authenticationType = authType.substitute(message);
       if (StringUtils.isEmpty(authenticationType)) {
          throw new AuthFailed("no authentication mechanism set");
       }
       
       return authenticationType;
    }
    
    @Override
    public String getAuthToken(int attempt, ClientTransaction txn) throws Exception {
       String authenticationType = getAuthenticationType();
       switch(authenticationType) {
         case AUTHTYPE_BASIC:
          return ClientTransaction.basicAuthString(wildCardedUsername.substitute(message), wildCardedPassword.substitute(message));
         case AUTHTYPE_DIGEST:
          return challenge != null ? 
                txn.digestAuthString(wildCardedUsername.substitute(message), wildCardedPassword.substitute(message), verb, uri.toString(), challenge) : 
                null;
         default:
            return null;
       }
    }

    @Override
    boolean shouldRetry() {
       final int retryCount = connectionSettings.getRetryCount(message);
       // Three causes qualify: a redirect with redirect handling on, a retry-on status with
       // retries on, or a first-attempt 401 with unprompted credentials.
       if (
             (connectionSettings.isHandleRedirects().substitute(message) && isRedirect(response.code)) ||
             (connectionSettings.isPerformRetries().substitute(message) && connectionSettings.getRetryOn().shouldRetry(response.code)) ||
             (sendCredsWithoutPrompt.substitute(message) && attempt==1 && response.code==401)
         ) {
          // With a retry count of 1, attempt 1 may retry but attempt 2 may not. The first 401 is
          // always answered, whatever the count, as digest needs that round trip.
          if (attempt <= retryCount || (attempt == 1 && response.code == 401)) {
             return true;
          }
       }
       return false;
    }

    @Override
    boolean expectContinue(boolean isRedirect) throws Exception {
       boolean expectContinue = false;
       String authToken = getAuthToken(attempt, clientTransaction);
       if (authToken != null ) {
          clientTransaction.addHeader("Authorization", authToken);
       }
       if (methodHasContent(verb) && clientTransaction.canExpectContinue() && body != null) {
          clientTransaction.addHeader("Expect", "100-continue");
          // flag the body as waiting for a 100-continue
          bodyFlags |= 4;
          expectContinue = true;
       }
       return expectContinue;
    }
  }

  /**
   * A new BasicState per connection keeps challenge from leaking between connections.
   */
  public State createState (Circuit oCircuit, Message oMsg, URI uri, HeaderSet pHeaders, String actualhost, String actualport, String verb,
          String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException {
     return new BasicState(oCircuit, oMsg, uri, pHeaders, actualhost, actualport, verb, proto, body, processor);
  }
}
