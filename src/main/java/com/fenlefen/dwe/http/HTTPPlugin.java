/*
 * Listens on a server socket and serves each accepted connection on its own daemon thread. Each
 * connection is read as a series of HTTP/1.1 requests, and each request becomes a Message run
 * through the policies of the longest configured path that prefixes it. The constructor builds the
 * path processors, binds the socket and starts the accept thread; accept starts serve per socket,
 * serve calls handle per request, and handle ends with sendResponse unless a filter already sent
 * it. getLoopbackConnection and serve share loopbackContexts: a context is put under the client's
 * local port before connecting, and serve removes it when it accepts that port.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.CircuitChainFilter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.SyntheticCircuitChainProcessor;
import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.dwe.Service;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.HeaderUtils;
import com.fenlefen.mime.QueryStringHeaderSet;
import com.fenlefen.statistics.MessageMetrics;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP listener of the store: a port (and address) and the paths under it, each running its
 * CircuitReference policies in priority order. A request runs the policies of the longest path
 * that starts its path; the response is sent afterwards unless a filter has sent it.
 */
public class HTTPPlugin extends Protocol {
  /**
   * Framing and per-connection headers that copy leaves out, compared in lowercase; sendResponse
   * sets Content-Length itself from the buffered body.
   */
  private static final Set<String> NOT_FORWARDED = new HashSet<String>(Arrays.asList("content-length", "transfer-encoding", "connection", "keep-alive", "expect", "te", "trailer", "upgrade", "proxy-connection"));
  private final ServerSocket server;
  /**
   * Filled only by the constructor, then read by the connection threads.
   */
  private final Map<String, SyntheticCircuitChainProcessor> paths = new LinkedHashMap<String, SyntheticCircuitChainProcessor>();
  /**
   * Keyed by the client port of a loopback connection; serve removes the entry, so a context is
   * handed to one connection only.
   */
  private final Map<Integer, Map<String, Object>> loopbackContexts = new ConcurrentHashMap<Integer, Map<String, Object>>();
  private final LogMessagePayloadProcessor payloadProcessor = PayloadProcessorFactory.createPayloadProcessor();

  public HTTPPlugin(ConfigContext ctx, Entity http) throws EntityStoreException, IOException {
    // Each Path child becomes a chain processor keyed by its path text; a repeated path text
    // replaces the earlier processor.
    for (ESPK pk : ctx.listChildren(http.getPK(), ctx.getTypeForName("Path"))) {
      Entity path = ctx.getEntity(pk);
      try {
        SyntheticCircuitChainProcessor p = (SyntheticCircuitChainProcessor) FilterContainerImpl.createFilterContainer(SyntheticCircuitChainProcessor.class, new CircuitChainFilter(), pk);
        p.configureFilter(ctx, path);
        paths.put(path.getStringValue("path"), p);
      } catch (ReflectiveOperationException e) {
        throw new EntityStoreException("cannot create the policies of path " + pk, e);
      }
    }
    // Port and address may hold ${...} expressions, substituted against Dictionary.empty, so env.*
    // names resolve from system properties; a null address lets the socket accept on any local
    // address, and port 0 takes a free port that getPort reports.
    int port = new Selector<Integer>(http.getStringValue("port"), Integer.class).substitute(Dictionary.empty);
    String address = new Selector<String>(http.getStringValue("address"), String.class).substitute(Dictionary.empty);
    server = new ServerSocket(port, 50, address == null ? null : InetAddress.getByName(address));
    // A daemon thread, so the listener does not keep the JVM running; it is named after the port
    // actually bound.
    Thread t = new Thread(new Runnable() {
      public void run() {
        accept();
      }
    }, "HTTP listener " + server.getLocalPort());
    t.setDaemon(true);
    t.start();
    Trace.info("listening for HTTP on " + server.getLocalSocketAddress());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /**
   * Closing the socket makes the pending accept throw and ends the accept loop; connections
   * already open keep being served.
   */
  public void close() throws IOException {
    server.close();
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        final Socket s = server.accept();
        Thread t = new Thread(new Runnable() {
          public void run() {
            serve(s);
          }
        }, "HTTP " + s.getRemoteSocketAddress());
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // An accept failure caused by close is expected and not logged.
        if (!server.isClosed()) {
          Trace.error("accept failed", e);
        }
      }
    }
  }

  /**
   * Serves the requests of one connection until it closes.
   */
  private void serve(Socket s) {
    // Only loopback peers are looked up; their remote port is the local port bound in
    // getLoopbackConnection. Other connections get a null context.
    Map<String, Object> loopback = s.getInetAddress().isLoopbackAddress() ? loopbackContexts.remove(s.getPort()) : null;
    CachedConnection c = null;
    try {
      c = new CachedConnection(s);
      String line;
      while ((line = HTTPProtocol.readLine(c.in)) != null) {
        // Blank lines before a request line are skipped.
        if (line.isEmpty()) {
          continue;
        }
        // A valid line such as "GET /a?x=1 HTTP/1.1" gives verb GET, target /a?x=1 and version
        // "1.1" once "HTTP/" is cut. The headers are read before the check, and any other shape
        // gets 400 and the connection closes.
        String[] request = line.split(" ");
        HeaderSet headers = new HeaderSet();
        headers.parseMIME(c.in);
        if (request.length != 3 || !request[2].startsWith("HTTP/")) {
          c.out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
          c.out.flush();
          break;
        }
        ServerTransaction txn = new ServerTransaction(c, request[0], request[1], request[2].substring(5), headers);
        // Null when the headers announce neither chunked encoding nor a Content-Length.
        InputStream body = HTTPProtocol.bodyStream(c.in, headers);
        boolean close = "close".equalsIgnoreCase(headers.getHeader("Connection")) || txn.version.equals("1.0");
        handle(txn, body == null ? null : txn.body(body), loopback);
        // A client waiting for 100 Continue that never got it (the policies never read the body)
        // may not send the body. The rest of the stream cannot be skipped reliably, so the
        // connection closes.
        if (close || (body != null && txn.isContinueOwed())) {
          break;
        }
        // Otherwise the unread rest of the body is drained, so that the next request line starts
        // at the right byte.
        if (body != null) {
          Util.relay(body, new ByteCounterOutputStream());
        }
      }
    } catch (IOException e) {
      Trace.debug("connection " + s.getRemoteSocketAddress() + " ends: " + e);
    } finally {
      if (c != null) {
        c.dispose();
      }
    }
  }

  private void handle(ServerTransaction txn, InputStream body, Map<String, Object> loopback) throws IOException {
    // Scopes what the Disposer registers during this request to this thread, released in the
    // finally block.
    Disposer.pushForThread();
    try {
      Message m = new Message(new CorrelationID(), txn, loopback);
      m.put("http.client", txn);
      m.put("dwe.protocol", this);
      m.put("message.protocol.type", "http");
      m.put("statistics", new MessageMetrics());
      m.put("http.request.verb", txn.verb);
      m.put("http.request.rawURI", txn.rawURI);
      m.put("http.request.version", txn.version);
      m.put("http.request.clientaddr", txn.getRemoteAddr());
      m.put("http.request.localaddr", txn.connection.socket.getLocalSocketAddress());
      HeaderSet contentHeaders = txn.headers.separateContentHeaders();
      m.put("http.headers", txn.headers);
      m.put("http.content.headers", contentHeaders);
      if (body != null) {
        ContentType ct = (ContentType) contentHeaders.getParsed(ContentType.parser);
        // Without a Content-Type the body is application/octet-stream; reading it first sends 100
        // Continue if the client expects one.
        m.put("content.body", Body.create(contentHeaders, ct != null ? ct : Body.CT_APP_OCTET_STREAM, new InputStreamContentSource(body)));
      }
      SyntheticCircuitChainProcessor policies = null;
      try {
        // An unparsable target gives 400 and a path with no match gives 404; in both cases no
        // policies run.
        URI uri = new URI(txn.rawURI);
        m.put("http.request.uri", uri);
        m.put("http.request.path", uri.getRawPath());
        if (uri.getRawQuery() != null) {
          HeaderUtils.setQueryString(m, (QueryStringHeaderSet) FormURLEncodedBody.parseParams(uri.getRawQuery(), "UTF-8", false));
        }
        policies = find(uri.getRawPath());
        if (policies == null) {
          m.put("http.response.status", 404);
        }
      } catch (URISyntaxException e) {
        m.put("http.response.status", 400);
      }
      // 2 counts as success. A run returning any other value with no status set is sent as 500,
      // and one returning 2 with none set as 200.
      int rc = 2;
      if (policies != null) {
        // the path's payloadMask: 1 logs the received request, 2 the sent response (4 and 8 the
        // connection's outbound request and its response); its logMask is the one that filters of
        // logMaskType SERVICE log by
        m.setPayloadMask(policies.getFilter().getEntity().getIntegerValue("payloadMask"));
        m.setLogMask(policies.getFilter().getEntity().getIntegerValue("logMask"));
        m.setPayloadProcessor(payloadProcessor);
        logPayload(m, 1);
        try {
          rc = policies.invoke(m, null, null);
        } catch (RuntimeException e) {
          Trace.error("policies of " + txn.rawURI + " failed", e);
          rc = 1;
          m.remove("http.response.status");
          m.remove("http.response.info");
        }
      }
      if (loopback != null) {
        m.put("dwe.protocol.loopback.circuitpath", Service.getInstance().getCircuitTracker(m));
      }
      // sendResponse sets responseSent, so a response a filter already sent is not sent twice; it
      // is still logged and the message completed.
      if (!txn.responseSent) {
        if (m.get("http.response.status") == null) {
          m.put("http.response.status", rc == 2 ? 200 : 500);
        }
        sendResponse(txn, m);
      }
      logPayload(m, 2);
      m.complete();
    } finally {
      Disposer.popForThread();
    }
  }

  /**
   * Logs the payload when the message's payload mask has the bit. Outside a policy, so the payload
   * processor is run directly rather than as a filter of a policy (Message.logPayload).
   */
  private static void logPayload(Message m, int maskItem) {
    // The call needs every bit of maskItem set: a mask of 3 logs both request and response, a mask
    // of 2 only the response.
    if ((m.getPayloadMask() & maskItem) == maskItem) {
      try {
        m.getPayloadProcessor().invoke(null, m);
      } catch (CircuitAbortException e) {
        Trace.error(e);
      }
    }
  }

  /**
   * The policies of the longest configured path that the request path starts with.
   */
  private SyntheticCircuitChainProcessor find(String path) {
    String best = null;
    for (String p : paths.keySet()) {
      // A plain text prefix, not a path segment: with "/" and "/api" configured, both "/api/x" and
      // "/apix" pick "/api". A null path, as in an opaque URI, matches nothing.
      if (path != null && path.startsWith(p) && (best == null || p.length() > best.length())) {
        best = p;
      }
    }
    return best == null ? null : paths.get(best);
  }

  /**
   * Connects to this listener; the request sent on the connection is processed with the given
   * context.
   */
  @Override
  public CachedConnection getLoopbackConnection(Service service, ServerTransaction txn, Map<String, Object> context) {
    try {
      Socket s = new Socket();
      // Binds an ephemeral loopback port first, so the context can be registered under that port
      // before connecting; otherwise serve could accept the connection before the entry exists.
      s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      loopbackContexts.put(s.getLocalPort(), context);
      s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()));
      return new CachedConnection(s);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Sends http.response.status (200 if unset) with http.response.info, the message's headers
   * (http.headers, less those of one connection), the body's headers and the body.
   */
  public static void sendResponse(ServerTransaction txn, Message m) throws IOException {
    // Marked sent before anything is written, so handle never sends a second response, even if
    // this write fails.
    m.put("http.response.started", Boolean.TRUE);
    txn.responseSent = true;
    Integer status = (Integer) m.get("http.response.status");
    int code = status == null ? 200 : status;
    String info = (String) m.get("http.response.info");
    Body body = (Body) m.get("content.body");
    // 1xx, 204 and 304 responses carry no body and no Content-Length.
    boolean noBody = code == 204 || code == 304 || code < 200;
    // The whole body is buffered to compute Content-Length. If writing it fails, the partial bytes
    // are dropped and the same status goes out with Content-Length 0.
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    HeaderSet out = new HeaderSet();
    copy((HeaderSet) m.get("http.headers"), out);
    if (body != null && !noBody) {
      try {
        body.write(content, 0);
        copy(body.getHeaders(), out);
      } catch (IOException e) {
        Trace.error("cannot write the response body of " + txn.rawURI, e);
        content.reset();
      }
    }
    // Order on the wire: message headers, body headers, then cookies added by setCookie.
    copy(txn.cookies, out);
    if (!noBody) {
      out.setHeader("Content-Length", String.valueOf(content.size()));
    }
    HTTPProtocol.writeHead(txn.connection.out, "HTTP/1.1 " + code + " " + (info != null ? info : getResponseText(code)), out);
    // A HEAD response keeps the body's Content-Length but sends none of its bytes.
    if (!txn.verb.equals("HEAD")) {
      content.writeTo(txn.connection.out);
    }
    txn.connection.out.flush();
  }

  private static void copy(HeaderSet from, HeaderSet to) {
    // A null set adds nothing; each value of a repeated header is added separately.
    if (from == null) {
      return;
    }
    for (Iterator<String> names = from.getHeaderNames(); names.hasNext();) {
      String name = names.next();
      if (!NOT_FORWARDED.contains(name.toLowerCase())) {
        for (Iterator<String> values = from.getHeaders(name); values.hasNext();) {
          to.addHeader(name, values.next());
        }
      }
    }
  }

  /**
   * The standard reason phrase of a status code.
   */
  public static String getResponseText(int code) {
    switch (code) {
      case 100: return "Continue";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 204: return "No Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 307: return "Temporary Redirect";
      case 308: return "Permanent Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 409: return "Conflict";
      case 415: return "Unsupported Media Type";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      // Codes not listed get a generic phrase, for example 418 gives "Status 418".
      default: return "Status " + code;
    }
  }
}
