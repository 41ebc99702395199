/*
 * Sends the HTTP request held in a message to the destination named in that message, and turns the
 * reply into the message's response. filterAttached reads the connection entity once. It builds
 * the SSL context, the plaintext and SSL connection caches, the failure policy, the sticky and
 * behaviour settings and an optional authentication handler, and filterDetached disposes of them.
 * Each invoke builds a State, retries transactions until the State says to stop, and maps each
 * exception kind to a ProcessorResult. Its finally block then records the result, runs the failure
 * actions and builds the reply. A static map keyed by message keeps the latest State per message
 * when previous connections are to be released.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.CircuitDelegateProcessor;
import com.fenlefen.circuit.DelegatingProcessor;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.HTTPBodyParserProcessor;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.circuit.oauth.client.provider.ResolveOAuthClientEntities;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.dwe.TimeoutException;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.ConnectFailedException;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.dwe.http.HTTPProtocolException;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.dwe.http.WSRemotePeer;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.ssl.ClientSSLContext;
import com.fenlefen.security.ssl.SSLContext;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionProcessor extends DelegatingProcessor
{
  /**
   * EnumSet.range follows declaration order, so this covers ERROR_CONNECTION_FAILED through
   * ERROR_UNKNOWN: every result except SUCCESS and ERROR_HTTP. Reordering the enum changes which
   * results cleanupAfterRequest treats as failures.
   */
  private static final EnumSet<ProcessorResult> failureSet = EnumSet.range(ProcessorResult.ERROR_CONNECTION_FAILED, ProcessorResult.ERROR_UNKNOWN);
  private static HTTPProtocol protoHttp = new HTTPProtocol();
  /**
   * Shared by all instances and keyed by message. Entries are replaced by a later invoke for the
   * same message and removed by the completion listener, and both of these happen only when
   * releasePreviousConnection is set.
   */
  private static final Map<Message, State> previousConnections = new ConcurrentHashMap();
  /**
   * Both flags stay false unless the entity carries the matching key.
   */
  private boolean releasePreviousConnection = false;
  private boolean loadResponseBody = false;
  private ConnectionCache connectionCache;
  private ConnectionCache sslConnectionCache;
  private SSLContext sslContext;
  private ConnectionBehaviourSettings connectionSettings;
  private StickyInfo stickyness;
  private CircuitDelegateProcessor connectionFailureCircuit;
  protected AuthnConnectionHandler connectionHandler;
  
  public static enum ProcessorResult
  {
    SUCCESS,  ERROR_HTTP,  ERROR_CONNECTION_FAILED,  ERROR_AUTH_FAILED,  ERROR_CIRCUIT_ABORT,  ERROR_SLA_BREACH,  ERROR_TIMEOUT,  ERROR_UNKNOWN;
  }
  
  /**
   * Reads the slot that invoke fills after a 101 response, so it holds a peer only for messages
   * whose transaction switched protocols.
   */
  public static WSRemotePeer getMessageConnection(Message m)
  {
    return (WSRemotePeer)m.getMessageLocalStorage(messageConnectionId);
  }
  
  
  /**
   * Slot id registered once when the class loads and shared by every instance.
   */
  static int messageConnectionId = Message.registerMessageLocalStorage();
  
  
  public void filterAttached(ConfigContext ctx, Entity connectionEntity)
    throws EntityStoreException
  {
    super.filterAttached(ctx, connectionEntity);
    Filter connectionFilter = getFilter();
    // Runs before configureSSLContext assigns the caches. It throws only when the caches and the
    // SSL context are all still set, for example from an attach with no filterDetached in between.
    checkInit();
    configureSSLContext(connectionEntity, connectionFilter.getName());
    
    if (connectionEntity.containsKey("connectionFailurePolicy")) {
      ESPK failureCircuitPK = connectionEntity.getReferenceValue("connectionFailurePolicy");
      // A null reference leaves connectionFailureCircuit null, so no failure policy can run.
      if (failureCircuitPK != EntityStore.ES_NULL_PK) {
        this.connectionFailureCircuit = getCDProc(ctx, connectionFilter, failureCircuitPK, "Connection Failure Policy");
      }
    }
    
    // Only the value 1 enables stickiness; any other value leaves stickyness null.
    if (connectionEntity.getIntegerValue("stickyness") == 1) {
      this.stickyness = new StickyInfo(connectionEntity);
    }
    this.connectionSettings = new ConnectionBehaviourSettings(ctx, connectionEntity, connectionFilter);
    
    // Runs after connectionSettings exists and may throw for an unknown profile type or authn
    // mechanism, which aborts the whole attach.
    configureAuthenticationProfile(ctx, connectionEntity);
    
    if (connectionEntity.containsKey("closePreviousConnection")) {
      this.releasePreviousConnection = connectionEntity.getBooleanValue("closePreviousConnection");
    }
    
    if (connectionEntity.containsKey("loadResponseBody")) {
      this.loadResponseBody = connectionEntity.getBooleanValue("loadResponseBody");
    }
  }
  

  /**
   * A profileType of "selector" gives a handler that works from the selector string. "reference"
   * loads the referenced profile entity and picks a handler by the entity's type name. Any other
   * type throws. A null profile reference leaves connectionHandler as it was.
   */
  private void configureAuthenticationProfile(ConfigContext ctx, Entity connectionEntity)
    throws EntityStoreException
  {
    if (!connectionEntity.getBooleanValue("profileInUse")) {
      this.connectionHandler = null;
      return;
    }
    
    Filter connectionFilter = getFilter();
    
    ESPK profilePK = EntityStore.ES_NULL_PK;
    if (!"reference".equals(connectionEntity.getStringValue("profileType")))
      if ("selector".equals(connectionEntity.getStringValue("profileType"))) {
        this.connectionHandler = new MessageAuthnConnectionHandler(connectionEntity.getStringValue("profileSelector"));
        return;
      } else
        throw new EntityStoreException("Unknown '" + connectionEntity.getStringValue("profileType") + "' credential profile in '" + connectionFilter.getName() + "' filter");
    profilePK = connectionEntity.getReferenceValue("profile");
    if (profilePK != EntityStore.ES_NULL_PK) {
      Entity profileEntity = ctx.getEntity(profilePK);
      String entityName = profileEntity.getType().getName();
      switch (entityName) {
      case "BasicProfile": 
        this.connectionHandler = new BasicAuthNConnectionHandler(toBasicAuthNConfig(ctx, profileEntity));
        break;
      case "KerberosProfile": 
        this.connectionHandler = new KerberosConnectionHandler(ctx, profileEntity, connectionFilter);
        break;
      case "ApiKeyProfile": 
        this.connectionHandler = new ApiKeyConnectionHandler(toApiKeyAuthNConfig(ctx, profileEntity));
        break;
      case "OAuthAppProfile": 
        this.connectionHandler = new OAuthConnAndTokenHandler(toOAuthAuthNConfig(ctx, profileEntity));
        break;
      default: 
        throw new EntityStoreException("Attempt to configure an unknown authn mechanism for entity " + entityName);
      }
    }
  }
  


  /**
   * The provider is the parent entity of the application profile. The user id comes from the
   * authentication subject expression, and this processor is handed to the handler config.
   */
  private OAuthConnAndTokenHandler.HandlerConfig toOAuthAuthNConfig(ConfigContext ctx, Entity profileEntity)
    throws EntityStoreException
  {
    Entity provider = ctx.getEntity(profileEntity.getParentPK());
    Map<String, Object> applicationMap = ResolveOAuthClientEntities.mapEntity(profileEntity, provider, ctx);
    final String extUserIdPath = "${authentication.subject.id}";
    return new OAuthConnAndTokenHandler.HandlerConfig(null, extUserIdPath, provider, profileEntity, applicationMap, this);
  }
  


  /**
   * Any failure while reading or decrypting the password, or decoding it as UTF-8, is rethrown as
   * EntityStoreException so that attach fails.
   */
  private BasicAuthNConnectionHandler.HandlerConfig toBasicAuthNConfig(ConfigContext ctx, Entity profileEntity)
    throws EntityStoreException
  {
    String authType = profileEntity.getStringValue("httpAuthType");
    String username = profileEntity.getStringValue("httpAuthUser");
    String password = null;
    try
    {
      byte[] passRaw = profileEntity.getBinaryValue("httpAuthPass");
      byte[] passPlain = ctx.decrypt(passRaw);
      password = new String(passPlain, "utf-8");
    } catch (Exception ex) {
      throw new EntityStoreException("can't decrypt password", ex);
    }
    String sendCredsWithoutPrompt = profileEntity.getStringValue("httpSendCredsWithoutPrompt");
    
    return new BasicAuthNConnectionHandler.HandlerConfig(authType, username, password, sendCredsWithoutPrompt);
  }
  

  /**
   * The secret is optional and is null when the key is absent. Where the key is placed, its name
   * and the signer come from the parent provider profile, not from the application profile.
   */
  private ApiKeyConnectionHandler.HandlerConfig toApiKeyAuthNConfig(ConfigContext ctx, Entity profileEntity)
    throws EntityStoreException
  {
    String apikey = profileEntity.getStringValue("apikey");
    String apisecret;
    if (profileEntity.containsKey("apisecret")) {
      byte[] encryptedSecret = profileEntity.getEncryptedValue("apisecret");
      try {
        apisecret = new String(ctx.decrypt(encryptedSecret), "UTF-8");
      } catch (GeneralSecurityException|UnsupportedEncodingException e) { 
        Trace.error(e);
        throw new EntityStoreException("Problem decrypting api secret", e);
      }
    } else {
      apisecret = null; }
    Entity providerProfile = ctx.getEntity(profileEntity.getParentPK());
    String apiKeyWhere = providerProfile.getStringValue("apiKeyWhere");
    String apiKeyName = providerProfile.getStringValue("apiKeyName");
    String signer = providerProfile.getStringValue("apiKeySigner");
    return new ApiKeyConnectionHandler.HandlerConfig(apikey, apisecret, apiKeyWhere, apiKeyName, signer);
  }
  



  /**
   * Every certificate in the store is added to the context, and the CA set is either every store
   * certificate or only the referenced caCerts. Each sslUsers reference must resolve to personal
   * info used as the client identity, or attach fails.
   */
  private void configureSSLContext(Entity connectionEntity, String connectionFilterName)
    throws EntityStoreException
  {
    Trace.debug("Configure SSL Context for filter: " + connectionFilterName);
    
    CertStore certs = CertStore.getInstance();
    Collection<String> selectedSslOptions = connectionEntity.getStringValues("ssloptions");
    this.sslContext = new ClientSSLContext(selectedSslOptions.toArray(new String[selectedSslOptions.size()]));
    this.connectionCache = new ConnectionCache(protoHttp, null, "plaintext for " + connectionFilterName);
    this.sslConnectionCache = new ConnectionCache(protoHttp, this.sslContext, "ssl for " + connectionFilterName);
    
    for (X509Certificate cert : certs.getCerts()) {
      this.sslContext.addCertificate(cert);
    }
    
    Selector<Boolean> useRootCertsSel = new Selector(connectionEntity.getStringValue("useRootCerts"), Boolean.class);
    // The selector is evaluated against an empty dictionary, so no message values are available to
    // it.
    if (useRootCertsSel.substitute(Dictionary.empty).booleanValue()) {
      for (X509Certificate cert : certs.getCerts()) {
        this.sslContext.addCaCertificate(cert);
      }
    } else {
      for (ESPK ca : connectionEntity.getReferences("caCerts")) {
        if (!ca.equals(EntityStore.ES_NULL_PK))
          this.sslContext.addCaCertificate(certs.getCertificate(ca));
      }
    }
    for (ESPK user : connectionEntity.getReferences("sslUsers")) {
      if (user != EntityStore.ES_NULL_PK) {
        PersonalInfo info = certs.getPersonalInfo(user);
        if (info != null) {
          info.useForId(this.sslContext, null);
        } else {
          throw new EntityStoreException("Cannot resolve sslUsers field: " + user);
        }
      }
    }
    
    String cipherList = connectionEntity.getStringValue("ciphers");
    // A missing ciphers value means "DEFAULT"; otherwise the value is evaluated as a selector
    // against an empty dictionary.
    this.sslContext.setCipherList(cipherList == null ? "DEFAULT" : (String)new Selector(connectionEntity.getStringValue("ciphers"), String.class).substitute(Dictionary.empty));
  }
  
  /**
   * Nulling the caches and context after disposing of them lets checkInit pass on the next attach.
   * connectionSettings is null-checked because attach may have failed before it was built.
   */
  public void filterDetached()
  {
    this.connectionHandler = null;
    this.connectionCache.dispose();
    this.sslConnectionCache.dispose();
    this.sslContext.dispose();
    if (this.connectionSettings != null) {
      this.connectionSettings.filterDetached();
    }
    this.connectionCache = null;
    this.sslConnectionCache = null;
    this.sslContext = null;
    this.stickyness = null;
    this.connectionFailureCircuit = null;
  }
  
  private void checkInit() throws EntityStoreException {
    if ((this.connectionCache != null) && (this.sslContext != null) && (this.sslConnectionCache != null)) {
      throw new EntityStoreException("SSL related objects must be null");
    }
  }
  
  /**
   * Takes headers, body and verb from the message; subclasses can call the protected overload with
   * other values.
   */
  public boolean invoke(Circuit c, Message m)
    throws CircuitAbortException
  {
    HeaderSet headers = (HeaderSet)m.get("http.headers");
    Body body = (Body)m.get("content.body");
    String verb = (String)m.get("http.request.verb");
    return invoke(c, m, headers, verb, body);
  }
  
  protected boolean invoke(Circuit c, Message m, HeaderSet headers, String verb, Body body)
    throws CircuitAbortException
  {
    // The port arrives as a string, in the form that DynamicRouterProcessor stores.
    URI uri = (URI)m.get("http.request.uri");
    String host = (String)m.get("http.destination.host");
    String port = (String)m.get("http.destination.port");
    String proto = (String)m.get("http.destination.protocol");
    ProcessorResult processorResult = ProcessorResult.SUCCESS;
    String failureDesc = null;
    // Clears status and info left by an earlier filter, so that a failure without a new response
    // leaves no old values behind.
    m.remove("http.response.status");
    m.remove("http.response.info");
    // When an authentication handler is configured, it builds the State so that it can add its
    // credentials; otherwise a plain State is used.
    final State s = this.connectionHandler != null ? this.connectionHandler.createState(c, m, uri, headers, host, port, verb, proto, body, this) : new State(c, m, uri, headers, host, port, verb, proto, body, this);
    // The State is released when the message completes, whatever the outcome, even if
    // loadResponseBody already released it.
    m.addMessageListener(new MessageListenerAdapter() {
      public void onMessageCompletion(Message m) {
        if (ConnectionProcessor.this.releasePreviousConnection) {
          ConnectionProcessor.previousConnections.remove(m);
        }
        s.release(true);
      }
    });
    try {
      // At least one attempt is made, and the State's shouldRetry decides whether to try again.
      do {
        s.tryTransaction();
      } while (s.shouldRetry());
      

      // After a 101 Switching Protocols response, the open client connection is kept as a
      // WebSocket peer for the request path.
      if (s.getResponse().code == 101) {
        m.setMessageLocalStorage(messageConnectionId, buildWSPeer(s.getClientTransaction(), uri));
      }
      return true;
    } catch (ConnectFailedException cf) {
      Trace.error("transient failure connecting to remote: " + cf.getMessage());
      processorResult = ProcessorResult.ERROR_CONNECTION_FAILED;
      failureDesc = cf.getMessage();
      return false;
    } catch (AuthFailed af) {
      processorResult = ProcessorResult.ERROR_AUTH_FAILED;
      failureDesc = af.getMessage();
      return true;
    } catch (CircuitAbortException cae) {
      processorResult = ProcessorResult.ERROR_CIRCUIT_ABORT;
      failureDesc = cae.getMessage();
      throw cae;
    } catch (SLABreachException slabe) {
      Trace.error("Aborting connection. SLA breach encountered!");
      processorResult = ProcessorResult.ERROR_SLA_BREACH;
      failureDesc = slabe.getMessage();
      return false; } catch (HTTPProtocolException pe) {
      m.put("http.response.status", Integer.valueOf(pe.getErrorCode()));
      m.put("http.response.info", pe.getMessage());
      processorResult = ProcessorResult.ERROR_HTTP;
      failureDesc = pe.getMessage();
      return false;
    } catch (TimeoutException te) {
      failureDesc = "Timeout while waiting for read.";
      processorResult = ProcessorResult.ERROR_TIMEOUT;
      m.put("http.response.status", Integer.valueOf(504));
      m.put("http.response.info", failureDesc);
      throw new CircuitAbortException(te, CircuitAbortException.CLASS_SERVTIMEOUT);
    } catch (Exception ex) {
      processorResult = ProcessorResult.ERROR_UNKNOWN;
      failureDesc = ex.getMessage();
      throw new CircuitAbortException(ex);
    } finally {
      m.put("filter.connect.to.url.result", processorResult);
      if (!ProcessorResult.SUCCESS.equals(processorResult)) {
        m.put("filter.connect.to.url.failure.description", failureDesc);
      }
      cleanupAfterRequest(m, c, s, processorResult);
      
      // Only when the body was replaced by a new one is the State from this message's previous
      // invoke released and this State stored. Each message then holds at most one earlier
      // connection, and errors while releasing are ignored.
      if (this.releasePreviousConnection) {
        Body newBody = (Body)m.get("content.body");
        if ((newBody != null) && (newBody != body)) {
          State prevState = previousConnections.remove(m);
          if (prevState != null) {
            try {
              prevState.release(true);
            }
            catch (Exception e) {}
          }
          previousConnections.put(m, s);
        }
      }
    }
  }
  


  private WSRemotePeer buildWSPeer(ClientTransaction ctxn, URI uri)
  {
    return new WSRemotePeer(ctxn.getConnection(), uri.getPath());
  }
  
  private boolean circuitFailed(ProcessorResult processorResult) {
    return failureSet.contains(processorResult);
  }
  

  private void cleanupAfterRequest(Message m, Circuit c, State s, ProcessorResult processorResult)
    throws CircuitAbortException
  {
    // Saving the transaction and running the failure policy are both guarded, and their aborts are
    // only traced, so cleanup continues. The policy runs only for ERROR_CONNECTION_FAILED.
    if (circuitFailed(processorResult)) {
      if ((this.connectionSettings.isSaveTransactionOnFailure().substitute(m).booleanValue()) && (null != this.connectionSettings.getSaveToFileProcessor())) {
        try {
          InvocationEngine.invokeFilter(c, this.connectionSettings.getSaveToFileProcessor(), m, this, null);
        } catch (CircuitAbortException ex) {
          Trace.error(ex);
        }
      }
      if ((processorResult == ProcessorResult.ERROR_CONNECTION_FAILED) && (this.connectionSettings.isRunPolicyOnConnectionFailure().substitute(m).booleanValue())) {
        try {
          callCircuit(c, m, this.connectionFailureCircuit);
        } catch (CircuitAbortException ex) {
          Trace.error(ex);
        }
      }
    }
    if (Trace.isDebugEnabled()) {
      Trace.debug("connection processor made " + s.getAttempt() + " attempts to transact");
    }
    Response response = s.getResponse();
    // A response, when present, is written into the message even after a failure result, and the
    // server transaction is linked to the client transaction.
    if (response != null) {
      response.buildReply(m, s.verb);
      s.logPayload(8);
      ServerTransaction serverTransaction = (ServerTransaction)m.get("http.client");
      if (serverTransaction != null) {
        serverTransaction.via(s.getClientTransaction());
      }
      // Reads the whole body now so the connection can be released at once. The op event duration
      // is now minus its timestamp, for example 1250 − 1000 = 250 ms.
      if (this.loadResponseBody) {
        HTTPBodyParserProcessor.parseBody((Body)m.get("content.body"));
        VariantObject opEvent = s.clientTransaction.getOPEvent();
        if (opEvent != null) {
          OPEventType instance = OPEventType.instance();
          instance.duration.set(opEvent, System.currentTimeMillis() - instance.timestamp.get(opEvent));
        }
        s.release(true);
      }
    }
    
    try
    {
      // Cleanup is always attempted; its errors are traced rather than thrown.
      s.cleanup();
    } catch (Exception e) {
      Trace.error(e);
    }
  }
  
  /**
   * One HTTPProtocol instance is shared by every processor and by both of its caches.
   */
  public static HTTPProtocol getProtoHttp() {
    return protoHttp;
  }
  
  public ConnectionCache getConnectionCache() {
    return this.connectionCache;
  }
  
  public ConnectionCache getSslConnectionCache() {
    return this.sslConnectionCache;
  }
  
  public SSLContext getSslContext() {
    return this.sslContext;
  }
  
  public ConnectionBehaviourSettings getConnectionSettings() {
    return this.connectionSettings;
  }
  
  public StickyInfo getStickyness() {
    return this.stickyness;
  }
  
  public AuthnConnectionHandler getConnectionHandler() {
    return this.connectionHandler;
  }
}
