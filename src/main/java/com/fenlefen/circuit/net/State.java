/*
 * Holds the state of one outbound HTTP or WebSocket call made for a message and drives each
 * attempt of it. The constructor checks scheme and host, fills in verb and default port, and works
 * out whether a proxy tunnel is needed. tryTransaction picks a sticky or cached connection, sends
 * headers and body and reads the response, while readResponse follows a Location on redirect codes
 * by rewriting uri, scheme, host and port for the next attempt. shouldRetry tells the caller
 * whether to run another attempt, and release returns or keeps the connection. response, con and
 * bodyFlags carry over between attempts.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.proxy.ProxyServer;
import com.fenlefen.circuit.sla.SLA;
import com.fenlefen.circuit.sla.SLARequirement;
import com.fenlefen.circuit.sla.SLAStatisticsAnalyser;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.http.Util;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.statistics.MessageMetrics;
import com.fenlefen.statistics.OutboundCallRecord;
import com.fenlefen.trace.Trace;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class State
{


    /**
     * Only these four schemes are accepted, both at construction and for redirect targets.
     */
    static final String[] allowedSchemes = { "http", "https", "ws", "wss" };
    /**
     * Set once from the dont.expect.100.continue system property in the static block; true stops
     * the Expect: 100-continue header being added.
     */
    private final static boolean skipContinue;
    protected URI uri;
    protected HeaderSet headers;
    protected Body body;
    protected ClientTransaction clientTransaction;
    protected String verb;
    /**
     * Passed to sendBody; bit 0x4 is set by expectContinue and handleRedirectResponse and cleared
     * after each send.
     */
    protected int bodyFlags;
    protected Response response;
    /**
     * Incremented at the start of each tryTransaction, so it is 1 during the first attempt;
     * shouldRetry compares it with the retry count.
     */
    protected int attempt;
    protected final ConnectionBehaviourSettings connectionSettings;
    protected final ConnectionProcessor connectionProcessor;
    protected final Message message;
    protected final Circuit ci;
    private boolean isUpgrade;
    protected String host;
    protected String port;
    protected String scheme;
    private CachedConnection con;
    /**
     * Non-null only when a proxy is used for an https or wss target, in which case the connection
     * is tunnelled to this host and port.
     */
    private String tunnelDestinationHost;
    private String tunnelDestinationPort;
    private String tunnelAuthHeaderValue;
    private ConnectionCache cache;
    /**
     * Passed to releaseConnection to decide whether the cache may reuse the connection.
     */
    private boolean cacheable;
    private OutboundCallRecord ocr;
    private final MessageMetrics metrics;

	public State(final Circuit c, final Message m, final URI uri,
			final HeaderSet headers, final String host, final String port,
			final String verb, final String proto, final Body body,
			final ConnectionProcessor connectionProcessor)
			throws CircuitAbortException {
		this.bodyFlags = 0;
		this.attempt = 0;
		// Both checks run before the message is touched, so a bad scheme or null host aborts
		// without setting http.forwarding.started.
		if (!Arrays.asList(State.allowedSchemes).contains(proto)) {
			throw new CircuitAbortException("unhandled scheme '" + proto + "'");
		}
		if (host == null) {
			throw new CircuitAbortException("no host defined to connect");
		}
		m.put("http.forwarding.started", Boolean.TRUE);
		this.body = body;
		this.ci = c;
		this.message = m;
		this.metrics = (MessageMetrics) m.get("statistics");
		// With no verb given, a body implies POST and no body implies GET.
		this.verb = ((verb != null) ? verb : ((body != null) ? "POST"
				: "GET"));
		this.uri = uri;
		this.headers = ((headers != null) ? headers : new HeaderSet());
		this.scheme = proto;
		this.host = host;
		this.connectionProcessor = connectionProcessor;
		this.connectionSettings = connectionProcessor
				.getConnectionSettings();
		// Failing to strip Content-Transfer-Encoding is logged and the call goes on.
		try {
			Util.removeContentTransferEncoding(body);
		} catch (Exception e) {
			Trace.error("warning: can't remove content-transfer-encoding", e);
		}
		this.initForAuthn();
		// The port must be set before setupTunnel copies it as the tunnel destination; for example
		// https with no port gives "443".
		this.port = ((port == null) ? this.getDefaultPort(this.scheme) : port);
		this.setupTunnel();
		// From the initial scheme; each attempt recomputes it, as a redirect may change the scheme.
		this.cacheable = this.isCasheable(this.scheme);
	}

	void initForAuthn() throws CircuitAbortException {
	}

	/**
	 * The redirect target is rewritten as soon as the response is read; the new request is only
	 * sent by a later tryTransaction.
	 */
	void readResponse() throws Exception {
		this.response = this.clientTransaction.readResponse();
		if (this.handleRedirects()) {
			this.handleRedirectResponse();
		}
	}

	/**
	 * True only when redirect handling is switched on, the code is 301 to 307 and a Location
	 * header is present.
	 */
	final boolean handleRedirects() {
		return this.connectionSettings.isHandleRedirects()
				.substitute(this.message)
				&& isRedirect(this.response.code)
				&& this.getLocation() != null;
	}

	protected static boolean isRedirect(final int responseCode) {
		return responseCode >= 301 && responseCode <= 307;
	}

	/**
	 * Reads the rest of the response content in 4096-byte chunks and drops it; tryTransaction
	 * calls this before releasing the connection for a new attempt. The stream is always closed,
	 * and a close error is added as suppressed to any read error.
	 */
	final void discardContent() throws IOException {
		if (this.response != null && this.response.content != null) {
			final byte[] buf = new byte[4096];
			final InputStream discard = this.response.content.getInputStream();
			Throwable t = null;
			try {
				while (discard.read(buf) != -1)
					;
				// Cleared only when the read completes; after an error the content stays set.
				this.response.content = null;
			} catch (Throwable t2) {
				t = t2;
				throw t2;
			} finally {
				if (discard != null) {
					if (t != null) {
						try {
							discard.close();
						} catch (Throwable t3) {
							t.addSuppressed(t3);
						}
					} else {
						discard.close();
					}
				}
			}
		}
	}

	/**
	 * Built per attempt from the current scheme, host, port and uri, so a redirected attempt is
	 * recorded against its new target.
	 */
	final OutboundCallRecord createOutboundCallRecord() {
		return new OutboundCallRecord(this.metrics, Service.getInstance()
				.getID(), this.scheme, this.host, this.port, this.uri,
				(String) this.message.get("soap.request.method"),
				(String) this.message.get("soap.request.method.namespace"),
				(String) this.message.get("service.name"));
	}

	private Boolean getViaProxy() {
		return (this.connectionSettings.getViaProxy() != null) ? this.connectionSettings
				.getViaProxy().substitute(this.message) : false;
	}

	final void handleRedirectResponse() throws CircuitAbortException {
		try {
			this.uri = new URI(this.getLocation());
			String newScheme = this.uri.getScheme();
			if (newScheme != null
					&& !Arrays.asList(State.allowedSchemes).contains(
							newScheme)) {
				throw new CircuitAbortException(
						"unhandled scheme (redirect) '" + newScheme + "'");
			}
			String newHost = this.uri.getHost();
			int portI = this.uri.getPort();
			String newPort = null;
			if (portI == -1) {
				if (newScheme != null) {
					newPort = this.getDefaultPort(newScheme);
				}
			} else {
				newPort = Integer.toString(portI);
			}
			if (newScheme != null) {
				this.scheme = newScheme;
			}
			if (newHost != null) {
				this.host = newHost;
			}
			if (newPort != null) {
				this.port = newPort;
			}
			// Recomputed because the new scheme or host may add or remove the need for a tunnel.
			this.setupTunnel();
			this.bodyFlags |= 0x4;
			String redirectURL = this.scheme + "://" + this.host + ":"
					+ this.port + this.uri.getRawPath();
			if (this.uri.getQuery() != null) {
				redirectURL = redirectURL + "?" + this.uri.getRawQuery();
			}
			if (Trace.isDebugEnabled()) {
				Trace.debug("Set http.redirect.url=" + redirectURL);
			}
			this.message.put("http.redirect.url", redirectURL);
		} catch (URISyntaxException e) {
			// A Location that does not parse throws before uri is assigned, so the target stays
			// unchanged and the failure is only logged.
			Trace.error("Failed to parse redirect URL '" + this.host
					+ "'. Redirect will not be performed");
			if (Trace.isDebugEnabled()) {
				Trace.debug("failed to parse redirect URL", e);
			}
		} catch (IllegalArgumentException e2) {
			Trace.error("Failed to process redirect URL '" + this.host
					+ "'. Redirect will not be performed");
			if (Trace.isDebugEnabled()) {
				Trace.debug("failed to process redirect URL", e2);
			}
		}
	}

	public void cleanup() throws Exception {
	}

	/**
	 * Reads from the last response, which must be non-null.
	 */
	final String getLocation() {
		return this.response.headers.getHeader("Location");
	}

	/**
	 * The outgoing headers and body sit under these keys only for the logPayload call and are
	 * removed straight after.
	 */
	void logOutgoingPayload() {
		this.message.put("outgoing.http.headers", this.headers);
		this.message.put("outgoing.content.body", this.body);
		this.logPayload(4);
		this.message.remove("outgoing.http.headers");
		this.message.remove("outgoing.content.body");
	}

	final void logPayload(final int maskItem) {
		this.message.logPayload(this.ci, maskItem, this.connectionProcessor);
	}

	static boolean methodHasContent(final String method) {
		return method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT");
	}

	/**
	 * After the body, up to four responses are read, skipping interim 100 replies; if all four are
	 * 100, the last stays as the response.
	 */
	void sendBody() throws Exception {
		if (this.body != null) {
			this.clientTransaction.sendBody(this.body, this.bodyFlags);
		}
		// Reset so the next attempt starts with no flags.
		this.bodyFlags = 0;
		for (int i = 0; i < 4; ++i) {
			this.readResponse();
			if (this.response.code != 100) {
				break;
			}
		}
	}

	/**
	 * Adds Expect: 100-continue only for POST or PUT, when the transaction allows it and the
	 * system property has not turned it off.
	 */
	boolean expectContinue(final boolean isRedirect) throws Exception {
		boolean returnContinue = false;
		if (Trace.isDebugEnabled()) {
			Trace.debug("dont.expect.100.continue property set to " + State.skipContinue);
		}
		if (methodHasContent(this.verb) && this.clientTransaction.canExpectContinue() && !State.skipContinue) {
			this.clientTransaction.addHeader("Expect", "100-continue");
			returnContinue = true;
		} else {
			returnContinue = false;
		}
		// Set whether or not a continue is expected.
		this.bodyFlags |= 0x4;
		return returnContinue;
	}

	/**
	 * Throws on the first failing requirement of any registered SLA, so a single breach ends the
	 * attempt.
	 */
	private static void checkSLABreach() throws Exception {
		for (final SLA sla : SLAStatisticsAnalyser.getInstance().allSLAs()) {
			for (final SLARequirement requirement : sla.getRequirements()) {
				if (!requirement.isOk(sla.getSampleSize())) {
					throw new SLABreachException(requirement.getType());
				}
			}
		}
	}

	public void tryTransaction() throws Exception {
		final ServerTransaction serverTransaction = (ServerTransaction) this.message.get("http.client");
		final int retryLatency = this.connectionSettings.getRetryLatency(this.message);
		if (this.connectionSettings.isSlaBreachAsFailure().substitute(this.message)) {
			checkSLABreach();
		}
		// From the second attempt on, the previous response is drained and its connection
		// released; the retry delay is slept only for non-redirect codes and only when retries are
		// enabled.
		if (++this.attempt != 1) {
			if (!isRedirect(this.response.code)) {
				Trace.info("Performing retry....");
				if (this.connectionSettings.isPerformRetries().substitute(this.message)) {
					Thread.sleep(retryLatency);
				}
			}
			this.discardContent();
			this.release(false);
		}
		// Taken from the previous response before it is cleared.
		boolean isRedirect = false;
		if (this.response != null) {
			isRedirect = isRedirect(this.response.code);
		}
		this.response = null;

		if (Trace.isDebugEnabled()) {
			Trace.debug("get connection to host " + this.host + " port "
					+ this.port + " scheme " + this.scheme);
		}
		String conScheme = this.scheme;
		String conHost = this.host;
		String conPort = this.port;
		// Through a proxy, the connection goes to the proxy's scheme, host and port, with Basic
		// credentials built from username:password when a user name is set.
		final boolean connectViaProxy = (this.connectionSettings
				.getViaProxy() != null) ? (this.connectionSettings
				.getViaProxy().substitute(this.message)) : false;
		if (connectViaProxy) {
			final ProxyServer proxy = this.connectionSettings.getProxyServer();
			conScheme = proxy.getScheme();
			conHost = proxy.getHost(this.message);
			conPort = proxy.getPort(this.message);
			if (Trace.isDebugEnabled()) {
				Trace.debug("routing via proxy: " + conHost);
			}
			final String username = proxy.getUsername(this.message);
			if (StringUtils.isNotEmpty(username)) {
				if (Trace.isDebugEnabled()) {
					Trace.debug("Proxy-Authorization header set with user name "
							+ username);
				}
				final String headerValue = "Basic "
						+ Encoder.encode(username + ":" + proxy.getPassword(this.message));
				this.headers.setHeader("Proxy-Authorization", headerValue);
				// Kept so the tunnel below is opened with the same credentials.
				this.tunnelAuthHeaderValue = headerValue;
			}
		}
		// Chosen by the scheme of the connection itself, so with a proxy it follows the proxy's
		// scheme, not the target's.
		if ("https".equalsIgnoreCase(conScheme)) {
			this.cache = this.connectionProcessor.getSslConnectionCache();
		} else {
			this.cache = this.connectionProcessor.getConnectionCache();
		}

		final boolean transparentProxy = this.connectionSettings.isTransparentProxy()
				.substitute(this.message);
		// The client's address is passed on only for a transparent proxy with an inbound
		// transaction.
		final InetSocketAddress clientAddress = (serverTransaction == null || !transparentProxy) ? null
				: serverTransaction.getRemoteAddr();
		final StickyInfo stickyness = this.connectionProcessor.getStickyness();
		// A sticky connection already in use is preferred; otherwise the cache supplies one.
		if (stickyness != null) {
			this.con = stickyness.getStickyConnectionIfInUse(
					this.cache, this.headers, clientAddress, conScheme,
					transparentProxy, this.message);
		}
		if (this.con == null) {
			this.con = this.cache.getConnection(conHost, conPort, clientAddress,
					transparentProxy, null);
		}
		// A connection that carries a tunnel is not put back for plain requests.
		this.cacheable = this.isCasheable(this.scheme);
		if (this.tunnelDestinationHost != null) {
			ConnectionProcessor.getProtoHttp().tunnel(this.con,
					this.connectionProcessor.getSslContext(),
					this.tunnelDestinationHost,
					this.tunnelDestinationPort, this.tunnelAuthHeaderValue);
		}
		this.ocr = this.createOutboundCallRecord();
		this.clientTransaction = new ClientTransaction(this.con, this.message.correlationId);
		this.message.storeOpsField(this.clientTransaction.getOPEvent(),
				"service.name", OPEventType.instance().serviceName);
		this.message.storeOpsField(this.clientTransaction.getOPEvent(),
				"soap.request.method", OPEventType.instance().operation);
		this.message.storeOpsField(this.clientTransaction.getOPEvent(),
				"authentication.subject.id", OPEventType.instance().subject);

		if (serverTransaction != null) {
			this.clientTransaction.via(serverTransaction);
		}
		// Must run before sendHeaders, because it may add the Expect header and its result becomes
		// the last sendHeaders argument.
		final boolean expectContinue = this.expectContinue(isRedirect);
		this.logOutgoingPayload();
		final boolean includeHost = (this.connectionSettings
				.isForwardClientHostHeader() != null) ? (this.connectionSettings
				.isForwardClientHostHeader().substitute(this.message)) : false;
		// Proxy mode applies only without a tunnel; then Host names the target, leaving out the
		// port when it is the scheme's default, so http on port 80 gives just the host.
		final boolean proxy = connectViaProxy
				&& this.tunnelDestinationHost == null;
		final String upgrade = this.headers.getHeader("Upgrade");
		// For a websocket upgrade the transaction is told to expect 101, and release keeps the
		// connection open when 101 arrives.
		this.isUpgrade = "websocket".equalsIgnoreCase(upgrade);
		if (this.isUpgrade) {
			this.clientTransaction.setResponseCode(101);
		}
		if (proxy) {
			final String hostForProxy = this.makeHostHeaderValue(this.scheme, this.host, this.port);
			Trace.debug("set Host header for proxy to: " + hostForProxy);
			this.clientTransaction.setHeader("Host", hostForProxy);
		}
		// Received content headers are forwarded only when there is no body of our own and the
		// setting asks for it.
		final HeaderSet contentHeaders = (this.body == null && this.connectionSettings
				.getSendReceivedContentHeaders().substitute(this.message)) ? ((HeaderSet) this.message
				.get("http.content.headers")) : null;
		this.clientTransaction.sendHeaders(this.verb, this.uri.toString(),
				this.body, this.headers, contentHeaders, includeHost,
				proxy, !expectContinue);
		// With Expect sent, a first reply other than 100 ends the attempt with that response, and
		// no body is sent.
		if (expectContinue) {
			this.readResponse();
			this.processContinueResponse();
			if (this.response.code != 100) {
				return;
			}
			this.clientTransaction.startBody();
		}
		this.sendBody();
		if (stickyness != null) {
			stickyness.setHashInCookie(this.clientTransaction, serverTransaction, this.message);
		}
	}

	private String makeHostHeaderValue(final String scheme,
			final String host, final String port) {
		return this.getDefaultPort(scheme).equals(port) ? host : (host + ":" + port);
	}

	/**
	 * The same limit covers redirects and retries. With a retry count of 2, another attempt
	 * follows attempts 1 and 2 but not attempt 3, so at most three are made. response must be
	 * non-null.
	 */
	boolean shouldRetry() {
		final int retryCount = this.connectionSettings
				.getRetryCount(this.message);
		final boolean handleRedirect = this.connectionSettings
				.isHandleRedirects().substitute(this.message)
				&& isRedirect(this.response.code);
		final boolean retry = this.connectionSettings
				.isPerformRetries().substitute(this.message)
				&& this.connectionSettings.getRetryOn().shouldRetry(
						this.response.code);
		return (handleRedirect || retry) && this.attempt <= retryCount;
	}

	void processContinueResponse() throws Exception {
	}

	/**
	 * ocr is nulled once completed, so the record is finished and the transaction disposed only
	 * once per attempt. con is nulled in every case, so a second call does nothing. A connection
	 * upgraded with 101 stays open outside the cache; any other is handed back, with cacheable
	 * deciding reuse.
	 */
	final void release(final boolean success) {
		if (this.con != null) {
			if (this.ocr != null) {
				this.ocr.complete(
						(this.response != null) ? this.response.transaction
								: null, success);
				this.ocr = null;
				if (this.clientTransaction != null) {
					this.clientTransaction.dispose();
					this.clientTransaction = null;
				}
			}
			Trace.debug("release connection: isUpgrade " + this.isUpgrade
					+ ", response code " + ((this.response != null) ? Integer.valueOf(this.response.code) : 0));
			if (this.isUpgrade && this.response != null && this.response.code == 101) {
				// keep con
			} else {
				this.cache.releaseConnection(this.con, this.cacheable);
			}

			this.con = null;
		}
	}

	String getAuthToken(final int attempt, final ClientTransaction txn)
			throws Exception {
		return null;
	}

	/**
	 * A tunnel is set only for https or wss through a proxy; direct calls and proxied http or ws
	 * clear it. The auth value is reset here and filled again by tryTransaction when proxy
	 * credentials apply.
	 */
	private void setupTunnel() {
		final Boolean isViaProxy = this.getViaProxy();
		if (!isViaProxy) {
			this.tunnelDestinationHost = null;
			this.tunnelDestinationPort = null;
		} else if ("http".equalsIgnoreCase(this.scheme)
				|| "ws".equalsIgnoreCase(this.scheme)) {
			this.tunnelDestinationHost = null;
			this.tunnelDestinationPort = null;
		} else if ("https".equalsIgnoreCase(this.scheme)
				|| "wss".equalsIgnoreCase(this.scheme)) {
			this.tunnelDestinationHost = this.host;
			this.tunnelDestinationPort = this.port;
		}
		this.tunnelAuthHeaderValue = "";
	}

	/**
	 * http and ws connections are always reusable; https and wss only when no proxy is used.
	 */
	private Boolean isCasheable(final String scheme) {
		return (scheme.equalsIgnoreCase("http") || scheme
				.equalsIgnoreCase("ws")) ? true : (!this
				.getViaProxy());
	}

	/**
	 * Scheme matching ignores letter case; any scheme outside the four throws
	 * IllegalArgumentException.
	 */
	private String getDefaultPort(final String scheme) {
		if ("http".equalsIgnoreCase(scheme)
				|| "ws".equalsIgnoreCase(scheme)) {
			return "80";
		}
		if ("https".equalsIgnoreCase(scheme)
				|| "wss".equalsIgnoreCase(scheme)) {
			return "443";
		}
		throw new IllegalArgumentException(
				"unsupported scheme '" + scheme + "'");
	}

	public int getAttempt() {
		return this.attempt;
	}

	public Response getResponse() {
		return this.response;
	}

	public ClientTransaction getClientTransaction() {
		return this.clientTransaction;
	}

	public void setUri(final URI uri) {
		this.uri = uri;
	}

	static {
		// Read once when the class loads, so changing the property later has no effect.
		skipContinue = Boolean.parseBoolean(System.getProperty("dont.expect.100.continue", "false"));
	}

}
