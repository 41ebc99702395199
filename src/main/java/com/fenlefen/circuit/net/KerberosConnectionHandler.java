/*
 * Drives the client half of an HTTP Negotiate (Kerberos/GSS-API) exchange for outbound
 * connections. The constructor reads the profile entity once to resolve the shared selectors, the
 * configured GssInitiator and the service principal. It also declares the message properties the
 * owning filter needs and produces. Each request gets its own KerberosState from createState,
 * which builds a per-request initiator and GSSContext, supplies Authorization tokens through
 * getAuthToken and expectContinue, and feeds WWW-Authenticate challenges back into the context in
 * readResponse. The static helpers negotiate and contextEstablished do the token exchange and,
 * once the context is established, publish the peer names and mechanism on the message.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.gss.GssInitiator;
import com.fenlefen.circuit.gss.GssInitiators;
import com.fenlefen.circuit.gss.GssPrincipal;
import com.fenlefen.common.base64.Base64Util;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URI;

import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;

/**
 * Implements the client side of Kerberos Negotiate authentication for outbound connections.
 */
@SuppressWarnings("deprecation")
public class KerberosConnectionHandler implements AuthnConnectionHandler {

	/**
	 * Built from profile strings and evaluated per message with substitute, so each flag can
	 * differ from one request to the next.
	 */
	private Selector<Boolean> pushTokenWithoutPrompt;
	private Selector<Boolean> sendBodyAfterEstablishContext;
	private Selector<Boolean> negotiatePassOnServiceOK;
	/**
	 * Shared, configured initiator; stays null when the profile has no initiator reference, and
	 * getGssInitiatorForRequest then aborts the request.
	 */
	private GssInitiator gssInitiator;
	private GssPrincipal servicePrincipal;

	private static final String NEGOTIATE_HEADER = "Negotiate";

	public KerberosConnectionHandler(ConfigContext ctx, Entity kerberosProfileEntity, Filter connectionFilter) throws EntityStoreException {
		initialize(ctx, kerberosProfileEntity, connectionFilter);
	}

	/**
	 * Runs once from the constructor. An EntityStoreException from the service principal lookup
	 * propagates to the caller, while one from the initiator entity lookup is handled below.
	 */
	private void initialize(ConfigContext ctx, Entity kerberosProfileEntity, Filter connectionFilter) throws EntityStoreException {
		pushTokenWithoutPrompt = new Selector(kerberosProfileEntity.getStringValue("pushTokenWithoutPrompt"), Boolean.class);
		sendBodyAfterEstablishContext = new Selector(kerberosProfileEntity.getStringValue("sendBodyAfterEstablishContext"), Boolean.class);
		negotiatePassOnServiceOK = new Selector(kerberosProfileEntity.getStringValue("negotiatePassOnServiceOK"), Boolean.class);

		ESPK initiatorPk = kerberosProfileEntity.getReferenceValue("gssInitiator");
		if (initiatorPk != EntityStore.ES_NULL_PK) {
			try {
				Entity initiatorEntity = ctx.getEntity(initiatorPk);
				GssInitiator.TGTLocation tgt = GssInitiator.TGTLocation.valueOf(initiatorEntity.getStringValue("tgtLocation"));
				
					// With a delegated ticket, the per-request initiator is built from credentials
					// that an earlier filter left on the message, so the filter declares them as
					// required inputs.
					if(tgt==GssInitiator.TGTLocation.useDelegatedTicket) {
						connectionFilter.getReqProps().add(new PropDef("kerberos.delegated.credentials", Object.class));
						connectionFilter.getReqProps().add(new PropDef("kerberos.delegated.credentials.client.name", Object.class));
					}
				
			} catch(EntityStoreException exp) {
				// A portable key cannot be resolved here, so record a placeholder requirement instead.
				if(initiatorPk instanceof PortableESPK) {
					connectionFilter.getReqProps().add(new PropDef("?", String.class));
				} else {
					Trace.error(exp);
				}
			}
			// Reached even when the entity lookup above failed, so the initiator is still obtained
			// from the registry by its key.
			gssInitiator = GssInitiators.getInstance().getInitiator(ctx.getStore(), initiatorPk, ctx.getCipher());
		}

		ESPK principalPk = kerberosProfileEntity.getReferenceValue("servicePrincipal");
		// Configured from the referenced entity with the store's cipher; getNegotiationContext
		// resolves the principal for each message from it.
		if (principalPk != EntityStore.ES_NULL_PK) {
			servicePrincipal = new GssPrincipal();
			servicePrincipal.configure(ctx.getStore(), ctx.getEntity(principalPk), ctx
					.getCipher());
		}

		// Add properties set by the filter.
		connectionFilter.getGenProps().add(new PropDef("kerberos.service.subject.id", Object.class));
		connectionFilter.getGenProps().add(new PropDef("kerberos.mechanism.oid", Object.class));

		// These three, with the two above, are the keys that contextEstablished puts on the
		// message.
		connectionFilter.getGenProps().add(new PropDef("authentication.subject.id", String.class));
		connectionFilter.getGenProps().add(new PropDef("authentication.subject.format", String.class));
		connectionFilter.getGenProps().add(new PropDef("authentication.method", String.class));
	}

	/**
	 * Per-request negotiation state. It holds the last challenge and Set-Cookie value read by
	 * readResponse, and the GSSContext that getAuthToken and processWWWAuthenticate advance.
	 */
	private final class KerberosState extends State {
		
		/**
		 * Last Set-Cookie header, replayed as Cookie by getAuthToken on later attempts; challenge
		 * is the last WWW-Authenticate header, or null.
		 */
		private String cookie;
		private String challenge;
		private GSSContext negotiationContext;

		/**
		 * GssInitiator prepared for this request; each request has its own State.
		 */
		private GssInitiator gssInitiatorForRequest;
		
		public KerberosState(Circuit circuit, Message msg, URI uri, HeaderSet headers, String host, String port, String verb, String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException {
			super(circuit, msg, uri, headers, host, port, verb, proto, body,
					processor);
		}

		/**
		 * Any failure while building the initiator or context, including missing delegated
		 * credentials, is wrapped so the request aborts before anything is sent.
		 */
		@Override
		void initForAuthn() throws CircuitAbortException {
			try {
				gssInitiatorForRequest = getGssInitiatorForRequest(message);
				negotiationContext = getNegotiationContext(gssInitiatorForRequest, message);
			} catch (Exception e) {
				throw new CircuitAbortException(e);
			}
		}

		@Override protected void processContinueResponse() throws GSSException {
			// If a challenge arrived but the context is still not established, treat the response as a 401.
			if (challenge != null) {
				if (!contextEstablished(negotiationContext, message)) {
					response.code = 401;
				}
			}		
		}

		/**
		 * When the profile requires an established context before the body goes out, the body is
		 * refused unless the challenge on the 100 Continue already completed it;
		 * contextEstablished also publishes the context properties as a side effect.
		 */
		@Override void sendBody() throws Exception {
			if (sendBodyAfterEstablishContext.substitute(message) && !contextEstablished(negotiationContext, message)) {
				throw new CircuitAbortException("Server not authenticated. Check server-side is configured to expect client to send body after context established, i.e. send " +
					"the WWW-Authenticate with the 100 Continue");
			}
			super.sendBody();
		}
		
		/**
		 * Process the WWW-Authenticate headers in the response. Create
		 * an Authorization header as necessary.
		 */
		final void processWWWAuthenticate(Response response, GSSContext  /*const*/negotiationContext, Message  /*const*/msg, GssInitiator gssInitiatorForRequest, int responseCode) throws CircuitAbortException, GSSException {
		    
		    // Once the context is established, further challenges are ignored; this check also
		    // writes the context properties on the message.
		    if (contextEstablished(negotiationContext, msg)) {
		        if (Trace.isDebugEnabled())
		            Trace.debug("AUTH_NEGOTIATE Context already established");
		        return;
		    }
		    
            // Feeds the acceptor's token into the context; the header string that negotiate may
            // build is not sent from here.
            if (challenge != null) {
                negotiate(negotiationContext, gssInitiatorForRequest, challenge, msg);
            }
	        // A 200 means the acceptor accepted the client, but the initiator may still lack the
	        // acceptor's final token, for example when the 200 carried no WWW-Authenticate.
	        if (responseCode == 200 && !contextEstablished(negotiationContext, msg)) {
	            // A partially established context is only accepted when negotiatePassOnServiceOK is set.
	            if( !negotiatePassOnServiceOK.substitute(message).booleanValue()) {
	                throw new CircuitAbortException("GSS Context not established on initiator side, even though acceptor returned 200");
	            } else {
	                if (Trace.isDebugEnabled())
	                    Trace.debug("GSS Context not fully established on initiator side. Pass anyway "
	                        + "because of setting negotiatePassOnServiceOK.");
	            }
	            if (Trace.isDebugEnabled()) {
	                Trace.debug("AUTH_NEGOTIATE Client is [" + negotiationContext.getSrcName() + "]");
	                Trace.debug("AUTH_NEGOTIATE Server is [" + negotiationContext.getTargName() + "]");
	            }
	        }
		}		

		
		@Override
		protected void readResponse() throws Exception {
			// Both headers are captured on every response, so a following attempt can answer the
			// challenge and return the cookie.
			response = clientTransaction.readResponse();
			challenge = response.headers.getHeader("WWW-Authenticate");
			cookie = response.headers.getHeader("Set-Cookie");
			// On a redirect the current challenge is consumed and the context replaced, so the
			// next request to the new location starts a fresh exchange with a principal resolved
			// again for the message.
			if (handleRedirects()) {
				handleRedirectResponse();
				// For a redirect, attempt to consume the WWW-Authenticate
				try {
					Trace.debug("For a redirect, attempt to consume the WWW-Authenticate");
					processWWWAuthenticate(response, negotiationContext, message, gssInitiatorForRequest, response.code);
					// Cleared so the redirected request starts without a challenge and
					// getAuthToken builds a fresh initial token.
					challenge = null;
					Trace.debug("For a redirect, create a new negotiation context");
					negotiationContext.dispose();
					negotiationContext = getNegotiationContext(gssInitiatorForRequest, message);
				} catch (GSSException e) {
					throw new CircuitAbortException(e);
				} catch (Exception e) {
					throw new CircuitAbortException(e);
				}
			} else {
				// A 401 challenge is left for getAuthToken on the retry; other codes, such as a
				// 200 carrying the acceptor's final token, are processed now.
				if (challenge != null && response.code != 401) {
					processWWWAuthenticate(response, negotiationContext, message, gssInitiatorForRequest, response.code);					
				}
			}			
		}

		/**
		 * Adds the Authorization header for this attempt. When the method carries a body, it also
		 * asks for 100-continue so a challenge can be answered before the body is sent.
		 */
		@Override boolean expectContinue(boolean isRedirect) throws Exception {
			String authToken = null;

			try {
				authToken = getAuthToken(attempt, clientTransaction);
			} catch (Exception e) {
				Trace.error("Auth token for connection could not be retrieved");
				throw e;
			}

			if (authToken != null) {
				// With pushTokenWithoutPrompt set, a token on a non-redirect attempt after the
				// first aborts the request; the first attempt and redirects may carry one.
				if (!(isRedirect || (attempt == 1)) &&  pushTokenWithoutPrompt.substitute(message)) {
					throw new CircuitAbortException("no credentials available to authenticate to server");
				}
				clientTransaction.addHeader("Authorization", authToken);
			}

			boolean expectContinue;
			if (methodHasContent(verb) && body != null) {
				clientTransaction.addHeader("Expect", "100-continue");
				bodyFlags |= 4;
				expectContinue = true;
			} else {
				expectContinue = false;
			}

			return expectContinue;
		}

		/**
		 * Retries while attempt does not exceed the configured count and one of three cases holds:
		 * a handled redirect, a status matched by the retry settings, or a 401 on the first
		 * attempt when no token was pushed up front. Example: retry count 1,
		 * pushTokenWithoutPrompt false, first response 401; attempt 1 <= 1, so the request is
		 * retried and getAuthToken answers the challenge.
		 */
		@Override boolean shouldRetry() {
			int retryCount = connectionSettings.getRetryCount(message);
			if ((connectionSettings.isHandleRedirects().substitute(message) && isRedirect(response.code))
                ||  (connectionSettings.isPerformRetries().substitute(message) && connectionSettings
                        .getRetryOn().shouldRetry(response.code)) ||
                        (pushTokenWithoutPrompt.substitute(message) == false && 
					attempt == 1 && response.code == 401) ) {
				if (attempt <= retryCount) {
					// retry
					return true;
				}
			}

			return false;
		}

		/**
		 * Releases the context's resources; a failure is only logged, so cleanup still completes.
		 */
		@Override public void cleanup() throws Exception {
			if (negotiationContext != null) {
				try {
					negotiationContext.dispose();
				} catch (GSSException e) {
					Trace.error(e);
				}
			}
		}

		/**
		 * Attempts of 0 or less never get a token. Attempt 1 gets one only when
		 * pushTokenWithoutPrompt is set, and later attempts always try. Example with the flag off:
		 * attempt 1 sends nothing, attempt 2 answers the 401 challenge, and attempt 3 also needs
		 * the cookie. With the flag on, attempt 1 sends an initial token and attempt 2 already
		 * needs the cookie.
		 */
		@Override public String getAuthToken(final int attempt, final ClientTransaction txn) throws Exception {
			if (attempt <= 1 && (attempt != 1 || pushTokenWithoutPrompt.substitute(message) == false)) {
				return null;
			}

			// No token once the context is established; otherwise negotiate answers the stored
			// challenge, or builds an initial token when the challenge is null.
			String authToken = contextEstablished(negotiationContext, message) ? null : negotiate(negotiationContext, gssInitiatorForRequest, challenge, message);

			// On later attempts, pass back the cookie received from the service side.
			if (attempt > 2 || (attempt > 1 && pushTokenWithoutPrompt.substitute(message))) {
				// The cookie comes from the last response read; when it is required and absent,
				// the request aborts.
				if (cookie == null)
					throw new CircuitAbortException("No Cookie returned from Kerberos service-side when required");
				txn.addHeader("Cookie", cookie);
			}

			return authToken;
		}
		
	}
	
	/**
	 * Builds the initiator for one message by calling checkAvailable on the shared initiator. In
	 * delegated-ticket mode it then creates a new initiator from the delegated credentials on the
	 * message; the shared field itself is never reassigned here.
	 */
	private GssInitiator getGssInitiatorForRequest(Message  /*const*/msg) throws CircuitAbortException, GSSException, IOException {
		
		if (gssInitiator == null)
			throw new CircuitAbortException("Kerberos Client failed to initialize. Check startup trace for errors.");
		GssInitiator gssInitiatorForRequest = (GssInitiator) gssInitiator.checkAvailable(msg);

		if(gssInitiatorForRequest.getTGTLocation()==GssInitiator.TGTLocation.useDelegatedTicket) {
			GSSCredential delegatedCredentials = (GSSCredential)msg.get("kerberos.delegated.credentials");
			GSSName delegatedCredentialsClientName = (GSSName)msg.get("kerberos.delegated.credentials.client.name");

			if(delegatedCredentials == null || delegatedCredentialsClientName == null) {
				throw new CircuitAbortException("Kerberos initiator requires delegated credentials, but none are available.");
			}

			gssInitiatorForRequest = gssInitiator.createDelegatedInitiator(delegatedCredentialsClientName, delegatedCredentials);
		}
		return gssInitiatorForRequest;
	}

	/**
	 * The target service principal is resolved against the message before a context is opened for
	 * it.
	 */
	private GSSContext getNegotiationContext(GssInitiator gssInitiatorForRequest, Message msg) throws CircuitAbortException, GSSException, IOException, LoginException {
		GssPrincipal currServicePrincipal = servicePrincipal.getPrincipal(msg);
		return gssInitiatorForRequest.getInitiatorContext(currServicePrincipal, msg);		
	}

	
    /**
     * Turns an acceptor challenge into the next Authorization value. Example: a challenge of just
     * "Negotiate" leaves an empty input token, so the initiator produces its initial token and the
     * result is "Negotiate " plus its base64. It returns null when the context is already
     * established or the initiator has no more output.
     */
    private static String negotiate(final GSSContext negotiationContext, final GssInitiator gssInitiatorForRequest, final String challenge, final Message msg) throws GSSException {
		
		// The acceptor sent the validation token as part of the
	    // WWW-Authenticate header encoded inside of the challenge string.
        byte[] negotiationToken = new byte[0];
	     
	    Trace.debug("AUTH_NEGOTIATE GssInitiator=" + gssInitiatorForRequest);

	    // parse the challenge string and extract the acceptor's token
	    if (challenge != null && challenge.indexOf(NEGOTIATE_HEADER) != -1)
	    {
	        // Every occurrence of the scheme word is removed, then the rest is trimmed to leave
	        // only the base64 token.
	        String base64Token = challenge.replace(NEGOTIATE_HEADER,"");
	        base64Token = base64Token.trim();
	        if (!base64Token.equals(""))
	        {
	            if (Trace.isDebugEnabled())
	            	Trace.debug("AUTH_NEGOTIATE received token from acceptor [" + base64Token + "]");
	            negotiationToken = Decoder.decode(base64Token);
	        }
	    }

	    // invoke negotiate and create a reply token if appropriate
		if (!negotiationContext.isEstablished()) {
			// Get any data we may need to return back to the service
			// (e.g. a challenge or response).
			if (Trace.isDebugEnabled())
				Trace.debug("AUTH_NEGOTIATE invoke initSecContext passing token length " + negotiationToken.length);

			// The returned token may be null or empty when the context completes with nothing more
			// to send.
			negotiationToken = gssInitiatorForRequest.negotiate(negotiationContext, negotiationToken, msg);

			if (negotiationToken != null && negotiationToken.length > 0) {
				if (Trace.isDebugEnabled())
					Trace.debug("AUTH_NEGOTIATE initSecContext returned token length " + negotiationToken.length);
				String authnHeader = NEGOTIATE_HEADER + " " + Base64Util.encodeBytesNoLineBreaks(negotiationToken);
				if (Trace.isDebugEnabled())
					Trace.debug("AUTH_NEGOTIATE sending token to acceptor [" + authnHeader + "]");
				return authnHeader;
			}
			Trace.debug("AUTH_NEGOTIATE no more tokens to return to acceptor");
		}
		return null;
	}

	/** Once established, place key facts about the context on the message (i.e. the
		 client's subject ID, the OID of the Kerberos security mechanism).
	     @returns TRUE if the GSSContext is established.
	 */
	private static boolean contextEstablished(GSSContext  /*const*/context, Message  /*const*/msg) throws GSSException {
		// A null context counts as not established, so callers need no null check before the first
		// context exists.
		if (context != null && context.isEstablished()) {
			if (Trace.isDebugEnabled()) {
				Trace.debug("AUTH_NEGOTIATE Context is established");
				Trace.debug("AUTH_NEGOTIATE Client is ["+context.getSrcName()+"]");
				Trace.debug("AUTH_NEGOTIATE Server is ["+context.getTargName()+"]");
				Trace.debug("AUTH_NEGOTIATE MutualAuthState is ["+context.getMutualAuthState()+"]");
			}

			// Written each time the check succeeds, so repeated calls overwrite the same keys.
			msg.put("kerberos.service.subject.id", context.getTargName());
			msg.put("kerberos.mechanism.oid", context.getMech().toString());

			msg.put("authentication.subject.id", context.getSrcName().toString());
			msg.put("authentication.subject.format", "Kerberos");
			msg.put("authentication.method", "Kerberos");

			return true;
		}
		if (Trace.isDebugEnabled())
			Trace.debug("AUTH_NEGOTIATE continue to establish context");
		return false;
	}

	/**
	 * Called once per request; all mutable negotiation state lives in the returned state, while
	 * the handler's own fields are only read after construction.
	 */
	public State createState(Circuit circuit, Message msg, URI uri, HeaderSet headers, String host, String port, String verb, String proto, Body body, ConnectionProcessor processor) throws CircuitAbortException {
		return new KerberosState(circuit, msg, uri, headers, host, port, verb, proto, body, processor);
	}	

}
