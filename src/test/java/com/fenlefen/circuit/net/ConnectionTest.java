/*
 * Starts loopback back ends and publishes their ports as env.* system properties before building
 * the Gateway from conf/gateway.xml, so the configuration can resolve them. The back ends are two
 * plain HTTP servers, a TLS server that demands a client certificate, a raw-socket server that
 * sends a 102 interim response, and a CONNECT proxy. Each test sends a request through the gateway
 * and checks what came back or what the back end recorded in the shared static fields
 * clientHeader, retryHits and proxied. Each server registers a closer in servers, which stop()
 * runs after stopping the gateway service.
 */
package com.fenlefen.circuit.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.CircuitCallRecord;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.FilterPathTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.dwe.Gateway;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.Entity;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.statistics.OutboundCallRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connection, Connect to URL, Protocol delegate and Monitor connection from the gateway's start
 * on the example store, against back ends on loopback.
 */
class ConnectionTest {
  /**
   * Closers for the HTTP servers and socket servers, filled by start(HttpServer) and serve and run
   * in insertion order by stop().
   */
  private static final List<AutoCloseable> servers = new ArrayList<AutoCloseable>();
  /**
   * Shared across the class and never reset; the back end answers 503 to the first two /retry
   * requests, so after one retry test it reads 3.
   */
  private static final AtomicInteger retryHits = new AtomicInteger();
  /**
   * Synchronized because each proxy session appends from its own thread; lines keep arrival order,
   * so index 0 is the first request line seen.
   */
  private static final List<String> proxied = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Volatile because the back end writes it on a server thread and the test thread reads it after
   * the response arrives.
   */
  private static volatile String clientHeader;
  private static File saveDir;
  private static int tlsPort;
  /**
   * Port from Gateway.freePort with nothing bound to it, so the gateway's connect attempt to it is
   * refused.
   */
  private static int refusedPort;
  private static Gateway gw;

  @BeforeAll
  static void start() throws Exception {
    // These properties must be set before new Gateway below, since the configuration reads the
    // back end ports from them.
    System.setProperty("env.backend.port", String.valueOf(backend("A")));
    System.setProperty("env.backend.sticky.port", String.valueOf(backend("B")));
    tlsPort = tlsBackend();
    System.setProperty("env.backend.tls.port", String.valueOf(tlsPort));
    System.setProperty("env.backend.interim.port", String.valueOf(interimBackend()));
    System.setProperty("env.proxy.port", String.valueOf(connectProxy()));
    refusedPort = Gateway.freePort();
    System.setProperty("env.refused.port", String.valueOf(refusedPort));
    // The refused-connection test expects this directory to end up holding exactly one file.
    saveDir = Files.createTempDirectory("saved").toFile();
    System.setProperty("env.save.dir", saveDir.getPath());
    gw = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.service.stop();
    for (AutoCloseable s : servers) {
      s.close();
    }
  }

  /** Answers "<method> <uri> <body>" with the status of ?status=, after two 503s on /retry. */
  private static int backend(String name) throws IOException {
    // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String uri = ex.getRequestURI().toString();
      clientHeader = ex.getRequestHeaders().getFirst("X-Client");
      // The regex keeps the digits after status=, so /out/basic?status=203 gives 203; a URI
      // without status= gets 200.
      int status = uri.contains("status=") ? Integer.parseInt(uri.replaceAll(".*status=(\\d+).*", "$1")) : 200;
      // Because && short-circuits, only /retry URIs advance the counter; hits 1 and 2 become 503
      // and hit 3 keeps the parsed status.
      if (uri.contains("/retry") && retryHits.incrementAndGet() <= 2) {
        status = 503;
      }
      if (uri.contains("/slow")) {
        // 300 ms is the duration the SLA test waits to see recorded for the /slow call.
        sleep(300);
      }
      ex.getResponseHeaders().add("X-Backend", name);
      // String.valueOf turns a missing Expect header into the text "null", so the test can tell
      // whether the gateway forwarded it.
      ex.getResponseHeaders().add("X-Expect", String.valueOf(ex.getRequestHeaders().getFirst("Expect")));
      // A GET has an empty body, so its echo ends with a trailing space, as in "GET
      // /out/basic?status=203 ".
      send(ex, status, ex.getRequestMethod() + " " + uri + " " + body);
    });
    return start(s);
  }

  /** TLS with a client certificate from the test CA; answers with the client's name. */
  private static int tlsBackend() throws Exception {
    // The same PKCS12 store supplies both the server key and the trust anchors that client
    // certificates are checked against.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("src/test/resources/backend.p12")) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      @Override
      public void configure(HttpsParameters p) {
        SSLParameters sp = ssl.getDefaultSSLParameters();
        // Client authentication is required, so the handshake fails unless the gateway presents a
        // certificate these trust managers accept.
        sp.setNeedClientAuth(true);
        p.setSSLParameters(sp);
      }
    });
    // The body names the verified peer, e.g. "client CN=gateway-client" for the gateway's
    // certificate.
    s.createContext("/", ex -> send(ex, 200, "client " + ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName()));
    return start(s);
  }

  private static int start(HttpServer s) {
    s.start();
    servers.add(() -> s.stop(0));
    return s.getAddress().getPort();
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    // The declared length equals the byte count written next, and close ends the exchange so the
    // client sees a complete response.
    ex.sendResponseHeaders(status, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  /** Answers each request with 102 Processing, then the final response; on /close it closes instead. */
  private static int interimBackend() throws IOException {
    return serve(s -> {
      // Only the request line is inspected, for the /close path; the rest of the head is read and
      // discarded.
      boolean close = readHead(s.getInputStream()).get(0).contains("/close");
      OutputStream out = s.getOutputStream();
      // The interim 102 is flushed on its own so the gateway receives it before the final
      // response.
      out.write("HTTP/1.1 102 Processing\r\n\r\n".getBytes());
      out.flush();
      if (close) {
        // Returning lets serve's try-with-resources close the socket, so the client gets the
        // interim response and then end of stream.
        return;
      }
      sleep(50);
      // Content-Length 5 matches "final", and Connection: close signals that no further response
      // follows on this socket.
      out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nfinal".getBytes());
      out.close();
    });
  }

  /** An HTTP proxy that tunnels CONNECT requests, recording their head. */
  private static int connectProxy() throws IOException {
    return serve(s -> {
      List<String> head = readHead(s.getInputStream());
      proxied.addAll(head);
      String[] target = head.get(0).split(" ")[1].split(":");
      Socket t = new Socket(target[0], Integer.parseInt(target[1]));
      // Confirms the tunnel before any bytes are piped, as CONNECT requires.
      s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
      // One thread copies back end to client while this thread copies client to back end; the
      // session ends when the client side reaches end of stream.
      new Thread(() -> pipe(t, s)).start();
      pipe(s, t);
    });
  }

  /**
   * Per-connection handler for serve; an IOException it throws is treated as the peer going away.
   */
  interface Session {
    void run(Socket s) throws IOException;
  }

  /**
   * Binds an OS-chosen loopback port with backlog 50 and registers the ServerSocket, so closing it
   * in stop() makes accept fail and the loop end; each connection runs on its own thread and is
   * closed after its session.
   */
  private static int serve(Session session) throws IOException {
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    servers.add(server);
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          new Thread(() -> {
            try (s) {
              session.run(s);
            } catch (IOException e) {
              // the peer went away
            }
          }).start();
        } catch (IOException e) {
          // closed
        }
      }
    });
    // A daemon thread does not keep the JVM alive if the socket is never closed.
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  private static List<String> readHead(InputStream in) throws IOException {
    // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 1);
    List<String> head = new ArrayList<String>();
    // Reading stops at the blank line that ends the head or at end of stream.
    for (String line; (line = r.readLine()) != null && !line.isEmpty();) {
      head.add(line);
    }
    return head;
  }

  private static void pipe(Socket from, Socket to) {
    try {
      // Copies until end of stream, then half-closes the target's output so the other side sees
      // end of stream while the reverse direction keeps flowing.
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // closed
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that Thread.sleep cleared.
      Thread.currentThread().interrupt();
    }
  }

  @Test
  void relaysStatusHeadersAndBodyWithoutBackEndAuthentication() throws Exception {
    // The X-Client header must reach the back end, and the status comes from the query string.
    HttpResponse<String> r = gw.send(gw.request("/out/basic?status=203").header("X-Client", "c1"));
    assertEquals(203, r.statusCode());
    assertEquals("A", r.headers().firstValue("X-Backend").orElse(null));
    assertEquals("GET /out/basic?status=203 ", r.body());
    assertEquals("c1", clientHeader);
  }

  @Test
  void sendsPostBodyAfter100Continue() throws Exception {
    // HTTP/1.1 is forced because expectContinue sends an Expect header there; the back end echoes
    // it in X-Expect, and the body must still arrive after 100-continue.
    HttpResponse<String> r = gw.send(gw.request("/out/basic").version(HttpClient.Version.HTTP_1_1).expectContinue(true).POST(BodyPublishers.ofString("payload")));
    assertEquals("100-continue", r.headers().firstValue("X-Expect").orElse(null));
    assertEquals("POST /out/basic payload", r.body());
  }

  @Test
  void retriesUntilTheBackEndAnswers() throws Exception {
    // Relies on retryHits starting at 0: two 503 answers, then a 200 on the third attempt.
    HttpResponse<String> r = gw.send(gw.request("/out/retry"));
    assertEquals(200, r.statusCode());
    assertEquals(3, retryHits.get());
  }

  @Test
  void refusedConnectionFailsWithItsReasonAndSavesTheMessage() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/out/refused").POST(BodyPublishers.ofString("keep me")));
    // The error code and the connect failure's cause, with the refused port, are both expected in
    // the response details.
    String details = Gateway.details(r);
    assertTrue(details.contains("ERROR_CONNECTION_FAILED"), details);
    assertTrue(details.contains("cannot connect to 127.0.0.1:" + refusedPort + ": Connection refused"), details);
    // The request body must have been written to saveDir as the only file there.
    File[] saved = saveDir.listFiles();
    assertEquals(1, saved.length);
    assertEquals("keep me", Files.readString(saved[0].toPath()));
  }

  @Test
  void slaBreachFailsTheConnection() throws Exception {
    // A warm-up call to /slow so that an outbound call of at least 300 ms is on record.
    assertEquals(200, gw.send(gw.request("/out/slow")).statusCode());
    // the call is recorded when its message completes, just after the response
    for (int i = 0; i < 100 && (OutboundCallRecord.recent(1).isEmpty() || OutboundCallRecord.recent(1).get(0).getDuration() < 300); i++) {
      // Polls every 20 ms, at most 100 times (about 2 s), until the latest recorded call exists
      // and lasted at least 300 ms.
      sleep(20);
    }
    // With that slow call recorded, the /out/sla call is expected to fail with ERROR_SLA_BREACH.
    assertTrue(Gateway.details(gw.send(gw.request("/out/sla"))).contains("ERROR_SLA_BREACH"));
  }

  @Test
  void presentsTheClientCertificateOverTls() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/out/tls"));
    assertEquals(200, r.statusCode());
    // The TLS back end saw the gateway's client certificate with subject CN=gateway-client.
    assertEquals("client CN=gateway-client", r.body());
  }

  @Test
  void tunnelsThroughTheProxy() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/out/proxy"));
    assertEquals("client CN=gateway-client", r.body());
    // The proxied route reaches the same TLS back end, so the first head line is a CONNECT to its
    // port.
    assertEquals("CONNECT 127.0.0.1:" + tlsPort + " HTTP/1.1", proxied.get(0));
    // The CONNECT head must carry Basic Proxy-Authorization credentials for the configured proxy
    // user.
    assertTrue(proxied.contains("Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("gateway:secret".getBytes())), proxied.toString());
  }

  @Test
  void stickyCookieKeepsTheClientOnItsBackEnd() throws Exception {
    HttpResponse<String> first = gw.send(gw.request("/out/sticky/a"));
    assertEquals("A", first.headers().firstValue("X-Backend").orElse(null));
    // split(";")[0] keeps only name=value and drops the cookie attributes; a missing Set-Cookie
    // gives "" and fails the next check.
    String cookie = first.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
    assertTrue(cookie.startsWith("backend="), cookie);
    // Without a cookie, /out/sticky/b goes to back end B; with A's cookie it returns to A.
    assertEquals("B", gw.send(gw.request("/out/sticky/b")).headers().firstValue("X-Backend").orElse(null));
    assertEquals("A", gw.send(gw.request("/out/sticky/b").header("Cookie", cookie)).headers().firstValue("X-Backend").orElse(null));
  }

  @Test
  void stickyCookieAfterAnotherOrEmptyIsRead() throws Exception {
    String cookie = gw.send(gw.request("/out/sticky/a")).headers().firstValue("Set-Cookie").orElse("").split(";")[0];
    // A backend cookie after another cookie is still read, while an empty backend= value is
    // ignored and routing falls back to B.
    assertEquals("A", gw.send(gw.request("/out/sticky/b").header("Cookie", "theme=dark; " + cookie)).headers().firstValue("X-Backend").orElse(null));
    assertEquals("B", gw.send(gw.request("/out/sticky/b").header("Cookie", "backend=")).headers().firstValue("X-Backend").orElse(null));
  }

  @Test
  void stickyCookieKeepsAnIpv6BackEnd() throws Exception {
    // An IPv6 loopback server; start(s) registers it for closing in stop().
    HttpServer s = HttpServer.create(new InetSocketAddress("::1", 0), 0);
    s.createContext("/", ex -> {
      ex.getResponseHeaders().add("X-Backend", "six");
      send(ex, 200, "");
    });
    // the value the gateway sets after a call to that back end
    String value = new StickyInfo("backend", null, null, null).encode("0:0:0:0:0:0:0:1:" + start(s));
    HttpResponse<String> r = gw.send(gw.request("/out/sticky/b").header("Cookie", "backend=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
    assertEquals("six", r.headers().firstValue("X-Backend").orElse(null));
  }

  @Test
  void retryFlagTrueOnlyPerMessageHasItsCount() throws Exception {
    // Builds a ConnectionFilter entity directly: performRetries is an expression true when the
    // message's retry field is "yes", and retryCount is 2.
    Entity e = new Entity(gw.service.getStore().getTypeForName("ConnectionFilter"));
    e.setField(new Field("performRetries", new FieldType("string"), new Value("${retry == \"yes\"}", null)));
    e.setField(new Field("retryCount", new FieldType("string"), new Value("2", null)));
    ConnectionBehaviourSettings settings = new ConnectionBehaviourSettings(gw.service.getLocalPack(), e, null);
    Message m = new Message(null, null);
    m.put("retry", "yes");
    // With retry set to "yes" the count is 2, and with no latency field set the latency is 0.
    assertEquals(2, settings.getRetryCount(m));
    assertEquals(0, settings.getRetryLatency(m));
  }

  @Test
  void connectsToTheConfiguredUrl() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/out/url").POST(BodyPublishers.ofString("data")));
    assertEquals(202, r.statusCode());
    // The POST to /out/url arrives at the back end as a PUT to the configured /stored URL with
    // status 202.
    assertEquals("PUT /stored?status=202 data", r.body());
  }

  @Test
  void protocolDelegateReplaysThroughTheListener() throws Exception {
    List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    // Collects each Message created while the request runs; removal in finally keeps the listener
    // from seeing other tests' messages.
    MessageCreationListener l = (m, src) -> messages.add(m);
    Message.addCreationListener(l);
    HttpResponse<String> r;
    try {
      r = gw.send(gw.request("/out/delegate").POST(BodyPublishers.ofString("again")));
    } finally {
      Message.removeCreationListener(l);
    }
    assertEquals(202, r.statusCode());
    assertEquals("yes", r.headers().firstValue("X-Replayed").orElse(null));
    assertEquals("again", r.body());
    // The calling message is the one holding dwe.pushresponse; its loopback circuit tracker must
    // differ from its own tracker.
    Message caller = messages.stream().filter(m -> m.containsKey("dwe.pushresponse")).findFirst().orElseThrow();
    CircuitTracker loopback = (CircuitTracker) caller.get("dwe.protocol.loopback.circuitpath");
    assertNotSame(Service.getInstance().getCircuitTracker(caller), loopback);
    StringBuilder path = new StringBuilder();
    // Walks the tracker's linked call records from first through next, appending each traced path
    // to one builder.
    for (CircuitCallRecord c = loopback.first; c != null; c = c.next) {
      FilterPathTracker.tracePath(c, path, new StringBuilder());
    }
    assertTrue(path.toString().contains("Answer"), path.toString());
  }

  @Test
  void monitorConnectionReadsTheFinalResponse() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/out/monitor"));
    assertEquals(200, r.statusCode());
    // The 102 interim response is skipped and the final 200 body "final" is relayed.
    assertEquals("final", r.body());
    // the monitor aborts after the connection filter set a status, and no fault handler answers
    assertEquals(500, gw.send(gw.request("/out/monitor/close").timeout(Duration.ofSeconds(10))).statusCode());
  }
}
