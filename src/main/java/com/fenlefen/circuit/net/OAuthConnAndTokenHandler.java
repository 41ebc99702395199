package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.oauth.client.OAuthClientProcessor;
import com.fenlefen.circuit.oauth.client.OAuthGetTokenHandler;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.oauth.client.Application;
import com.fenlefen.oauth.client.store.OAuth2ClientAccessToken;

import java.util.Map;

/**
 * A connection handler that handles an OAuth 2.0 connection and 
 * allows for a resource owner's access token to be retrieved.
 */
public class OAuthConnAndTokenHandler extends OAuthConnectionHandler
{

    private ConnectionProcessor connectionProcessor;

    public OAuthConnAndTokenHandler(HandlerConfig config) throws EntityStoreException
    {
        super(config);
        // The connection processor from the config is handed to OAuthGetTokenHandler to send the
        // token request.
        this.connectionProcessor = config.connectionProcessor;
    }

    /**
     * Description: Retrieve an access token ('grant'). If none is available, request a new one 
     * from the OAuth provider, store it and place it on the message.
     * 
     * Params 
     *  @param message      The AG message.
     *  @return OAuth2ClientAccessToken the access token.
     */
    public OAuth2ClientAccessToken getToken(Message message) throws CircuitAbortException
    {
        // A new token is only requested when the parent finds none.
        OAuth2ClientAccessToken token = super.getToken(message);

        if (token == null)
        {
            try
            {
                Application application = OAuthClientProcessor.staticGetApplication(message, null, provider, tokenStore, applicationMap, resourceOwnerID);
                OAuthGetTokenHandler handler = new OAuthGetTokenHandler(null, message, connectionProcessor, application);
                boolean getAToken = handler.getToken();
                // If the request fails, token stays null and nothing is stored or put on the
                // message.
                if (getAToken)
                {
                    token = application.getToken();
                    // The stored token is set on the application and the message, while the method
                    // returns the token read before storing.
                    OAuth2ClientAccessToken newToken = application.getTokenStore().storeClientAccessToken(token);
                    application.setAccessToken(newToken);
                    message.put("oauth.client.accesstoken", newToken);
                }
            }
            catch (CircuitAbortException e)
            {
                // On a CircuitAbortException the stack trace is printed and the abort is passed
                // on, so the request does not go out without a credential.
                e.printStackTrace();
                throw e;
            }
        }
        return token;
    }


    /**
     * A configuration class that allows the properties of an OAuth connection
     * and token handler to be stored and retrieved.
     *
     */
    public static class HandlerConfig extends OAuthConnectionHandler.HandlerConfig
    {
        ConnectionProcessor connectionProcessor;

        /**
         * Create a new configuration object.
         * @param tokenValue    The selector for the 'grant value'
         * @param ownerId       The selector for the resource owner's ID
         * @param provider      The OAuth provider
         * @param profile       The connection authentication profile
         * @param map           A map
         * @param connectionProcessor   The connection processor.
         */
        public HandlerConfig(String tokenValue, String ownerId, Entity provider, Entity profile, Map<String,Object> map, ConnectionProcessor connectionProcessor) 
        {
            super(tokenValue, ownerId, provider, profile, map);
            this.connectionProcessor = connectionProcessor;
        }

     }

}
