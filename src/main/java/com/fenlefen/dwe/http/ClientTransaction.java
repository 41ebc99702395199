package com.fenlefen.dwe.http;

import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One outbound HTTP/1.1 request on a connection and the responses read for it. The body goes out
 * with a Content-Length; with "Expect: 100-continue" the headers are sent first and the body
 * after the server's 100. The connection is left fit for another request when a response has
 * been read to its end and the server keeps the connection.
 */
public class ClientTransaction implements IMetricsTransaction {
  private static final Set<String> NOT_FORWARDED = new HashSet<String>(Arrays.asList("connection", "keep-alive", "proxy-connection", "te", "trailer", "transfer-encoding", "upgrade", "content-length", "expect", "host"));
  private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
  private static final SecureRandom random = new SecureRandom();

  private final CachedConnection connection;
  private final CorrelationID id;
  private final HeaderSet extra = new HeaderSet();
  private final VariantObject opEvent = new VariantObject();
  private final long[] times = new long[6];
  private ServerTransaction server;
  private int expectedCode;
  private String verb;
  private byte[] content;
  private boolean expectSent;
  private boolean bodyStarted;
  private boolean keepAlive;
  private ContentStream pending;
  private long sent;
  private long received;
  private int nonceCount;

  public ClientTransaction(CachedConnection connection, CorrelationID id) {
    this.connection = connection;
    this.id = id;
    times[LIFETIME + START] = System.currentTimeMillis();
    OPEventType.instance().timestamp.set(opEvent, times[LIFETIME + START]);
  }

  public CachedConnection getConnection() {
    return connection;
  }

  /**
   * The operation event record of this call.
   */
  public VariantObject getOPEvent() {
    return opEvent;
  }

  /**
   * Relays the request received on a server transaction: its HTTP version and the listener are
   * added to the Via header.
   */
  public void via(ServerTransaction txn) {
    server = txn;
  }

  /**
   * The final status expected, other than a 2xx: 101 for a protocol upgrade, which keeps the
   * Upgrade and Connection headers of the request.
   */
  public void setResponseCode(int code) {
    expectedCode = code;
  }

  /**
   * A header sent instead of the request's headers of that name, after those set before.
   */
  public void addHeader(String name, String value) {
    extra.addHeader(name, value);
  }

  /**
   * A header sent instead of the request's headers and the ones added before of that name.
   */
  public void setHeader(String name, String value) {
    extra.setHeader(name, value);
  }

  /**
   * False once the server has answered on this connection in HTTP/1.0, which has no 100
   * Continue.
   */
  public boolean canExpectContinue() {
    return !"1.0".equals(connection.peerVersion);
  }

  /**
   * Sends the request line and headers: the request's headers (without those of one connection),
   * the Host (the client's with includeHost, the target's otherwise), the body's headers and
   * length, or with no body the received content headers; then the headers added here. Through a
   * proxy the target is the absolute URI. Unless the body starts now, the headers are flushed
   * so that the server can answer them first.
   */
  public void sendHeaders(String verb, String uri, Body body, HeaderSet headers, HeaderSet contentHeaders, boolean includeHost, boolean proxy, boolean startBody) throws IOException {
    this.verb = verb;
    HeaderSet out = new HeaderSet();
    copy(headers, out, expectedCode == 101 ? new HashSet<String>(Arrays.asList("connection", "upgrade")) : Collections.<String>emptySet());
    String host = includeHost && headers != null ? headers.getHeader("Host") : null;
    if (host == null) {
      host = connection.host + (connection.port == (connection.isSecure() ? 443 : 80) ? "" : ":" + connection.port);
    }
    out.setHeader("Host", host);
    if (server != null) {
      InetSocketAddress local = (InetSocketAddress) server.connection.socket.getLocalSocketAddress();
      out.addHeader("Via", server.version + " " + local.getHostString() + ":" + local.getPort());
    }
    if (body != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      body.write(bytes, 0);
      content = bytes.toByteArray();
      copy(body.getHeaders(), out, Collections.<String>emptySet());
      out.setHeader("Content-Length", String.valueOf(content.length));
    } else {
      copy(contentHeaders, out, Collections.<String>emptySet());
      if (verb.equalsIgnoreCase("POST") || verb.equalsIgnoreCase("PUT")) {
        out.setHeader("Content-Length", "0");
      }
    }
    for (Iterator<String> names = extra.getHeaderNames(); names.hasNext();) {
      String name = names.next();
      out.remove(name);
      for (Iterator<String> values = extra.getHeaders(name); values.hasNext();) {
        out.addHeader(name, values.next());
      }
    }
    expectSent = "100-continue".equalsIgnoreCase(out.getHeader("Expect"));
    String target = proxy ? absolute(uri, out.getHeader("Host")) : originForm(uri);
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    HTTPProtocol.writeHead(head, verb + " " + target + " HTTP/1.1", out);
    times[SENT + START] = System.currentTimeMillis();
    head.writeTo(connection.out);
    sent += head.size();
    Trace.debug("sent " + verb + " " + target + " for " + id);
    bodyStarted = startBody;
    if (!startBody) {
      connection.out.flush();
      times[SENT + END] = System.currentTimeMillis();
    }
  }

  /**
   * Copies the headers but those of one connection (and those that its Connection header names),
   * unless kept.
   */
  private static void copy(HeaderSet from, HeaderSet to, Set<String> kept) {
    if (from == null) {
      return;
    }
    String connection = from.getHeader("Connection");
    Set<String> named = new HashSet<String>(Arrays.asList(connection == null ? new String[0] : connection.toLowerCase().split("\\s*,\\s*")));
    for (Iterator<String> names = from.getHeaderNames(); names.hasNext();) {
      String name = names.next();
      String key = name.toLowerCase();
      if (!(NOT_FORWARDED.contains(key) || named.contains(key)) || kept.contains(key)) {
        for (Iterator<String> values = from.getHeaders(name); values.hasNext();) {
          to.addHeader(name, values.next());
        }
      }
    }
  }

  /**
   * The path and query of a URI given whole or as a path.
   */
  private static String originForm(String uri) {
    int scheme = uri.indexOf("://");
    if (scheme < 0 || uri.indexOf('/') < scheme) {
      return uri.isEmpty() ? "/" : uri;
    }
    int path = uri.indexOf('/', scheme + 3);
    int query = uri.indexOf('?', scheme + 3);
    return path >= 0 && (query < 0 || path < query) ? uri.substring(path) : "/" + (query >= 0 ? uri.substring(query) : "");
  }

  private static String absolute(String uri, String host) {
    return uri.contains("://") ? uri : "http://" + host + originForm(uri);
  }

  /**
   * The body is now to be sent (the server has answered 100 Continue).
   */
  public void startBody() {
    bodyStarted = true;
  }

  /**
   * Sends the body that the headers announced and flushes the request.
   */
  public void sendBody(Body body, int flags) throws IOException {
    bodyStarted = true;
    if (content == null && body != null) {
      throw new IOException("the body was not announced in the headers");
    }
    if (content != null) {
      connection.out.write(content);
      sent += content.length;
    }
    connection.out.flush();
    times[SENT + END] = System.currentTimeMillis();
  }

  /**
   * Reads the next response; the content of an earlier one is read to its end first. Responses to
   * HEAD and 1xx, 204 and 304 responses have no content; one with neither a length nor chunks
   * lasts until the server closes the connection.
   */
  public Response readResponse() throws IOException {
    connection.out.flush();
    if (pending != null) {
      Util.relay(pending, new ByteCounterOutputStream());
    }
    connection.reusable = false;
    String line = HTTPProtocol.readLine(connection.in);
    if (line == null) {
      throw new IOException("connection closed by " + connection.host + ":" + connection.port + " before a response");
    }
    received += line.length() + 2;
    times[RECEIVED + START] = System.currentTimeMillis();
    String[] status = line.split(" ", 3);
    int code;
    try {
      if (status.length < 2 || !status[0].startsWith("HTTP/")) {
        throw new NumberFormatException();
      }
      code = Integer.parseInt(status[1]);
    } catch (NumberFormatException e) {
      throw new HTTPProtocolException(502, "bad response from " + connection.host + ":" + connection.port + ": " + line);
    }
    String version = status[0].substring(5);
    connection.peerVersion = version;
    HeaderSet headers = new HeaderSet();
    headers.parseMIME(connection.in);
    received += headers.toString().length() + 2;
    String conn = headers.getHeader("Connection");
    keepAlive = conn != null ? !conn.equalsIgnoreCase("close") && (version.equals("1.1") || conn.equalsIgnoreCase("keep-alive")) : version.equals("1.1");
    keepAlive &= code != 101 && (!expectSent || bodyStarted);
    InputStream body = null;
    if (!"HEAD".equalsIgnoreCase(verb) && code >= 200 && code != 204 && code != 304) {
      body = HTTPProtocol.bodyStream(connection.in, headers);
      if (body == null) {
        keepAlive = false;
        body = connection.in;
      }
    }
    pending = body == null ? null : new ContentStream(body);
    if (pending == null) {
      ended();
    }
    return new Response(this, version, code, status.length > 2 ? status[2] : "", headers, pending == null ? null : new InputStreamContentSource(pending));
  }

  private void ended() {
    times[RECEIVED + END] = System.currentTimeMillis();
    pending = null;
    connection.reusable = keepAlive;
  }

  /**
   * The content of a response: counted, and at its end the connection may be kept.
   */
  private class ContentStream extends FilterInputStream {
    ContentStream(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = in.read(b, off, len);
      if (n < 0) {
        if (pending == this) {
          ended();
        }
      } else {
        received += n;
      }
      return n;
    }

    @Override
    public void close() {
    }
  }

  /**
   * Ends the transaction; a response not read to its end leaves the connection unfit for
   * another request.
   */
  public void dispose() {
    if (pending != null) {
      connection.reusable = false;
      pending = null;
    }
    times[LIFETIME + END] = System.currentTimeMillis();
  }

  public InetSocketAddress getRemoteAddr() {
    return (InetSocketAddress) connection.socket.getRemoteSocketAddress();
  }

  @Override
  public long getBytesSent() {
    return sent;
  }

  @Override
  public long getBytesReceived() {
    return received;
  }

  /**
   * START or END plus RECEIVED, SENT or LIFETIME, in milliseconds; 0 if not reached yet.
   */
  @Override
  public long getTime(int ndx) {
    return times[ndx];
  }

  /**
   * The value of a Basic Authorization header.
   */
  public static String basicAuthString(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The value of a Digest Authorization header (RFC 7616, MD5, MD5-sess or SHA-256, qop "auth" if
   * offered) answering a WWW-Authenticate challenge.
   */
  public String digestAuthString(String user, String password, String verb, String uri, String challenge) {
    Map<String, String> p = new HashMap<String, String>();
    for (Matcher m = PARAM.matcher(challenge.replaceFirst("(?i)^\\s*digest\\s+", "")); m.find();) {
      p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
    }
    String algorithm = p.getOrDefault("algorithm", "MD5");
    String hash = algorithm.toUpperCase().startsWith("SHA-256") ? "SHA-256" : "MD5";
    String realm = p.getOrDefault("realm", "");
    String nonce = p.getOrDefault("nonce", "");
    String target = originForm(uri);
    String cnonce = String.format("%016x", random.nextLong());
    String a1 = hex(hash, user + ":" + realm + ":" + password);
    if (algorithm.toLowerCase().endsWith("-sess")) {
      a1 = hex(hash, a1 + ":" + nonce + ":" + cnonce);
    }
    String a2 = hex(hash, verb + ":" + target);
    StringBuilder h = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
        .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(target).append("\", algorithm=").append(algorithm);
    String qop = p.get("qop");
    if (qop != null && qop.matches("(?i).*\\bauth\\b.*")) {
      String nc = String.format("%08x", ++nonceCount);
      h.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
          .append("\", response=\"").append(hex(hash, a1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + a2)).append('"');
    } else {
      h.append(", response=\"").append(hex(hash, a1 + ":" + nonce + ":" + a2)).append('"');
    }
    if (p.containsKey("opaque")) {
      h.append(", opaque=\"").append(p.get("opaque")).append('"');
    }
    return h.toString();
  }

  private static String hex(String algorithm, String s) {
    try {
      StringBuilder h = new StringBuilder();
      for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
        h.append(String.format("%02x", b));
      }
      return h.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
