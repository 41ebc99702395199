/*
 * Adds API-key authentication to an outbound connection. The constructor compiles the configured
 * key, secret, placement and name as selectors and loads a signer class by name. If that load
 * fails, it falls back to AuthenticateRESTRequestBase. For each connection, createState returns an
 * ApiKeyState whose initForAuthn does the work: it exposes the query parameters and verb to the
 * signer, resolves the handler to use, places the key in the message, signs, then takes the final
 * URI back from the message. The message is the shared state that the placement and signing steps
 * read and write.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.apikeys.AuthenticateRESTRequest;
import com.fenlefen.circuit.apikeys.AuthenticateRESTRequestBase;
import com.fenlefen.config.Circuit;
import com.fenlefen.el.Selector;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;

public class ApiKeyConnectionHandler implements AuthnConnectionHandler {

   /**
    * Raw configured strings; all but signer become Selectors, and signer is a fully qualified
    * class name loaded by reflection.
    */
   public static class HandlerConfig {
      private final String apikey;
      private final String apisecret;
      private final String apiKeyWhere;
      private final String apiKeyName;
      private final String signer;
      
      public HandlerConfig(String apikey, String apisecret, String apiKeyWhere, String apiKeyName, String signer) {
         this.apikey = apikey;
         this.apisecret = apisecret;
         this.apiKeyWhere = apiKeyWhere;
         this.apiKeyName = apiKeyName;
         this.signer = signer;
      }

      public String getApikey() {
         return apikey;
      }

      public String getApisecret() {
         return apisecret;
      }

      public String getApiKeyWhere() {
         return apiKeyWhere;
      }

      public String getApiKeyName() {
         return apiKeyName;
      }
      
      public String getSigner() {
         return signer;
      }
   }

   private Selector<String> apikey, apisecret, apiKeyWhere, apiKeyName;
   /**
    * Set once in the constructor, by either the loaded class or the fallback, so it is not null
    * once construction finishes.
    */
   private AuthenticateRESTRequest signer;

   @SuppressWarnings("unchecked")
   public ApiKeyConnectionHandler (HandlerConfig config) {
      this.apikey = new Selector<String>(config.getApikey(), String.class);
      this.apisecret = new Selector<String>(config.getApisecret(), String.class);
      this.apiKeyWhere = new Selector<String>(config.getApiKeyWhere(), String.class);
      this.apiKeyName = new Selector<String>(config.getApiKeyName(), String.class);

      try {
         // A null or unknown class name, a class without a public no-arg constructor, or a
         // constructor that throws all land in the catch below.
         Class<? extends AuthenticateRESTRequestBase> clz = (Class<? extends AuthenticateRESTRequestBase>) Class.forName(config.getSigner());
         Constructor<? extends AuthenticateRESTRequestBase> c = clz.getConstructor();
         this.signer = c.newInstance();
      } catch (Exception e1) {
         // The failure is only logged at debug level, so construction still succeeds and requests
         // are signed by the base class.
         Trace.debug("Concrete API Key Signing class not instantiated, default to AuthenticateRESTRequestBase, error: " + e1.getMessage());        
         this.signer = new AuthenticateRESTRequestBase();
      }
   }

   private boolean sign(Message m) throws IOException {
      HeaderSet headers = signer.getHTTPHeaders(m);
      headers.setHeader("Host", (String) m.get("http.destination.host"));

      if (apisecret!=null) {
         return signer.sign(apikey.substitute(m), 
               apisecret.substitute(m), m);
      } else {
         return signer.sign(apikey.substitute(m),
               "",m);
      }
   }
   
   /**
    * Key placement is delegated to the signer using the where and name values evaluated for this
    * message; the destination host is also copied into the plain Host attribute.
    */
   private boolean setApiKeyInMessage (Message m) throws IOException {
     
      m.put("Host", (String) m.get("http.destination.host"));
      
      return signer.setApiKey(m, apiKeyWhere.substitute(m),apiKeyName.substitute(m), apikey.substitute(m));
   }

   private final class ApiKeyState extends State {
         
      public ApiKeyState(Circuit oCircuit, Message oMsg, URI uri, HeaderSet pHeaders, String actualhost, String actualport, String verb,
            String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException {
         super(oCircuit, oMsg, uri, pHeaders, actualhost, actualport, verb, proto, body, processor);
         
      }

      @Override
      void initForAuthn() throws CircuitAbortException {

         try {       
            //Expose the query parameters of the request URI to the signer
            URI conurl = (URI)message.get("http.request.uri");                     
            // With a request URI ending in ?a=1&b=2, the signer finds a and b under
            // http.querystring.
            message.put("http.querystring", FormURLEncodedBody.parseParams(conurl.getQuery(), "UTF-8"));

            message.put("http.request.verb", verb);
            
            // If the processor holds a MessageAuthnConnectionHandler, the real handler is taken
            // from the params.authn message attribute instead.
            Object handler = connectionProcessor.getConnectionHandler();
            if (handler instanceof MessageAuthnConnectionHandler) {
               handler = message.get("params.authn");
               if (handler != null) {
                  Trace.debug("Apply ApiKey with authentication handler from message attribute: params.authn"); 
               }
            }

            ApiKeyConnectionHandler apikeyHandler=null;
            // A null params.authn or a handler of any other type fails this test and aborts the
            // circuit.
            if (handler instanceof ApiKeyConnectionHandler) 
               apikeyHandler=(ApiKeyConnectionHandler)handler;
            else 
               throw new CircuitAbortException("Error in ApiKey authentication configuration");
            
            // Calls go through apikeyHandler, not the enclosing instance, so a handler from
            // params.authn uses its own selectors and signer; placement runs before signing.
            apikeyHandler.setApiKeyInMessage(message);            
            if (!apikeyHandler.sign(message)) {
               throw new CircuitAbortException("Error signing request");
            } 
            // Reread after signing so the connection targets whatever http.request.uri holds once
            // the signer has run.
            setUri((URI)message.get("http.request.uri"));

            return;

         } catch (IOException e) {

            Trace.error(e);
            throw new CircuitAbortException(e);
         }
      }
   }

   /**
    * Each call returns a fresh state; which handler actually authenticates is only resolved later,
    * in initForAuthn.
    */
   public State createState (Circuit oCircuit, Message oMsg, URI uri, HeaderSet pHeaders, String actualhost, String actualport, String verb,
         String proto,  Body body, ConnectionProcessor processor) throws CircuitAbortException {
      return new ApiKeyState(oCircuit, oMsg, uri, pHeaders, actualhost, actualport, verb, proto, body, processor);
   }   

}
