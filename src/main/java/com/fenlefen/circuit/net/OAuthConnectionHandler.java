/*
 * Builds connection states that attach an OAuth 2 bearer token to outbound requests and discard
 * tokens the server rejects. The constructor resolves selectors and entities from a HandlerConfig,
 * and initialize picks the client token store and a provider implementation. createState wraps
 * each request in an OAuthState and lets the provider adjust it. getToken is shared by both paths
 * and reads the token cached on the message under "oauth.client.accesstoken" before querying the
 * store. On a retry, cleanup removes a token the provider judges invalid, and initForAuthn then
 * attaches a fresh one.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.oauth.persistence.OauthLoadableCache;
import com.fenlefen.config.Circuit;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.HeaderUtils;
import com.fenlefen.mime.Headers;
import com.fenlefen.oauth.client.providers.BaseOAuth2Provider;
import com.fenlefen.oauth.client.store.ClientTokenStore;
import com.fenlefen.oauth.client.store.OAuth2ClientAccessToken;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Map;

public class OAuthConnectionHandler implements AuthnConnectionHandler {
	protected ClientTokenStore tokenStore;
	protected Entity providerProfile;
	protected static final String BEARER_HEADER = "Bearer ";
	protected BaseOAuth2Provider provider;
	protected Selector<String> clientID;
	protected Selector<String> resourceOwnerID;
	protected Map<String,Object> applicationMap;
	
	/**
	 * The selectors and entities are assigned before initialize runs, and initialize fails
	 * construction with EntityStoreException if the OAuth stores are not loaded; it reads the
	 * HandlerConfig's private fields directly because it is a nested class.
	 */
	public OAuthConnectionHandler(HandlerConfig config) throws EntityStoreException {

		clientID = new Selector<String>(config.getClientId(), String.class);
		resourceOwnerID = new Selector<String>(config.getOwnerId(), String.class);
		providerProfile = config.profile;
		applicationMap = config.applicationMap;
		initialize(config.getProfile(), config.provider);
	}

	private void initialize(Entity oauthProfileEntity, Entity providerEntity) throws EntityStoreException {
		OauthLoadableCache storesCache = OauthLoadableCache.getInstance();
		// A null cache means the stores are not loaded yet, and construction fails here rather
		// than leaving tokenStore null for getToken and cleanup to dereference.
		if (storesCache == null) {
			throw new EntityStoreException("OAuth stores have not been loaded yet");
		}
		
		// The provider entity's "tokenStore" reference chooses which client access token store
		// this handler reads and deletes from.
		tokenStore = storesCache.getClientAccessTokenStore(providerEntity.getReferenceValue("tokenStore"));
		
		/* Lets check and see if there is a OAuth Provider Implementation.  There should be a class
		 * attribute on the provider Entity
		 */
		try {
			// The provider entity's "class" attribute names the implementation, which needs a
			// public no-argument constructor; any failure (missing attribute, unknown class, no
			// such constructor, constructor throwing) drops into the catch and falls back to
			// BaseOAuth2Provider.
			@SuppressWarnings("unchecked")
			Class<? extends BaseOAuth2Provider> clz = (Class<? extends BaseOAuth2Provider>) Class.forName(providerEntity.getStringValue("class"));
			Constructor<? extends BaseOAuth2Provider> c = clz.getConstructor();
			provider = c.newInstance();
		}
		catch (Exception e1) {
			/* Could not find a configured OAuth Provider class so use the base implementation */
			Trace.debug("Concrete OAuth Provider class not instantiated, default to BaseOAuth2Provider, error: " + e1.getMessage());
			provider = new BaseOAuth2Provider();
		}
		
	}

	/**
	 * Adds mutators for headers, host and URI, and createState hands an instance of this class to
	 * the provider's modifyState.
	 */
	public class OAuthState extends State {
		public void addHeader(String name, String value) {
			headers.addHeader(name, value);
		}

		public void setHost(String host) {
			this.host = host;
		}

		@Override
		public void setUri(URI uri) {
			this.uri = uri;
		}

		public URI getUri() {
			return uri;
		}

		public OAuthState(Circuit c, Message m, URI uri, HeaderSet headers, String host, String port, String verb, String proto, Body body,
				ConnectionProcessor processor) throws CircuitAbortException {
			super(c, m, uri, headers, host, port, verb, proto, body, processor);
		}

		/* on a retry, drop an invalid token and attach a fresh one */
		@Override
		public void tryTransaction() throws Exception {
			super.tryTransaction();

			// This runs only on retries (attempt 2 and later), and only when shouldRetry agrees.
			// cleanup must run first so that a rejected token is removed from both the store and
			// the message; otherwise getToken would return the cached message attribute again.
			if (attempt > 1) {
				if (shouldRetry()) {
					cleanup();
					initForAuthn();
				}
			}
		}

		@Override
		void initForAuthn() throws CircuitAbortException {
			OAuth2ClientAccessToken token = getToken(message);
			// A missing or expired token leaves headers and body untouched, so the request goes
			// out without a new bearer header; an expired token that has a refresh is also skipped
			// here.
			if (token == null || token.isExpired()) {
				Trace.debug("Unable to find an OAuth Client Access token or Token has expired");
				return;
			}
			
			Trace.debug("Found an OAuth Client Access Token");
			message.put("oauth.client.accesstoken", token);
			// GET requests are sent without a body.
			body = verb.equalsIgnoreCase("GET") ? null : body;
			if (headers == null)
				headers = new HeaderSet();
			else {
				// Dropping any existing Authorization header keeps a single bearer header, for
				// example when a rejected token is replaced on retry.
				headers.remove("Authorization");
			}
			String bearerHeader = BEARER_HEADER + token.getAccessToken();
			headers.addHeader("Authorization", bearerHeader);
			// The headers are written back to the message, and cleanup later reads "http.headers"
			// from the message.
			message.put("http.headers", headers);
			
			if (Trace.isDebugEnabled())
				Trace.debug("Sending the request to the OAuth Resource and attaching OAuth Access Token to the Bearer Authorization Header");
		}


		@Override
		public void cleanup() throws Exception {
			// rspStatus stays null when no response was received, and it is passed to the provider
			// as null.
			Integer rspStatus = null;
			if (response != null) {
				rspStatus = response.code;
			}
			Headers headers = (Headers) message.get("http.headers");
			OAuth2ClientAccessToken token = (OAuth2ClientAccessToken) message.get("oauth.client.accesstoken");
 
			// A token is removed only if one was attached and the provider reports it invalid from
			// the status and WWW-Authenticate value. It is removed from the store and from the
			// message, so the next getToken does a fresh store lookup.
			if (token != null && 
				provider.isTokenInvalid(rspStatus, HeaderUtils.get(headers, "WWW-Authenticate"))) {
				Trace.debug("Removing OAuth token as it is no longer valid with the OAuth Server.");
				tokenStore.removeClientAccessToken(token);
				message.remove("oauth.client.accesstoken");
				Trace.debug("Removed OAuth token with id:" + token.getAccessToken() );
			}
		}

	}
	
	/**
	 * getToken may delete an expired, non-refreshable token from the store before modifyState
	 * runs; the provider gets the state and that token (possibly null), and whatever it returns
	 * becomes the state.
	 */
	@Override
	public State createState(Circuit circuit, Message message, URI uri,
			HeaderSet hdrs, String hostname, String port, String verb, String proto, Body body,
			ConnectionProcessor processor) throws CircuitAbortException {
		OAuthState state = new OAuthState(circuit, message, uri, hdrs, hostname, port, verb, proto,
				body, processor);
		/* biz logic specific to the OAuth provider is encapsulated in the Provider implementation */
		return provider.modifyState(state, getToken(message));
	}
	

	
	/**
	 * clientId is copied from the profile's "clientid" attribute in the constructor, so profile
	 * must not be null; applicationMap has no getter and is read through the field.
	 */
	public static class HandlerConfig {
		private String tokenValue;
		private String ownerId;
		private String clientId;
		private Entity provider;
		private Entity profile;
		private Map<String,Object> applicationMap;
		
		public HandlerConfig(String tokenValue, String ownerId, Entity provider, Entity profile, Map<String, Object> map) {
			this.tokenValue = tokenValue;
			this.ownerId = ownerId;
			this.provider = provider;
			this.profile = profile;
			this.clientId = profile.getStringValue("clientid");
			this.applicationMap = map;
		}
	


		public String getTokenValue() {
			return tokenValue;
		}

		public String getOwnerId() {
			return ownerId;
		}

		public String getClientId() {
			return clientId;
		}

		public Entity getProvider() {
			return provider;
		}

		public Entity getProfile() {
			return profile;
		}
	}

	/**
	 * Checks the message cache first, so a token already on the message is returned even if
	 * expired. Otherwise it resolves the client and owner selectors against the message and
	 * queries the store. A stored token that is expired and has no refresh is deleted and null
	 * returned, while an expired token with a refresh is returned. A found token is not put on the
	 * message here; initForAuthn does that.
	 */
	public OAuth2ClientAccessToken getToken(Message message) throws CircuitAbortException {
		
		OAuth2ClientAccessToken token = (OAuth2ClientAccessToken) message.get("oauth.client.accesstoken");
		
		/* is there a client access token already on the message */
		if (token == null) {			
			String clientIdValue = clientID.substitute(message);
			String resOwnerId = resourceOwnerID.substitute(message);
			
			token = tokenStore.findTokenByClientIdAndResourceOwner(clientIdValue, resOwnerId);
			if (token != null && token.isExpired() && !token.hasRefresh()) {
				tokenStore.removeClientAccessToken(token);
				return null;
			}
		}
		return token;
	}



}
