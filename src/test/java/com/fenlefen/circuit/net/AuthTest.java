/*
 * Starts a Kerberos KDC and a loopback HTTP back end with one handler per authentication scheme,
 * then the example gateway, and checks that each /auth path reaches its handler with credentials
 * it accepts. The KDC must run and java.security.krb5.conf must name it before the gateway loads,
 * and env.auth.backend.port tells the store where the back end listens. Each handler answers 401,
 * with a challenge where the scheme has one, when the credentials do not match, and 200 with a
 * fixed body when they do. call runs policies directly to try handlers supplied on the message.
 */
package com.fenlefen.circuit.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Gateway;
import com.fenlefen.es.ESPK;
import com.fenlefen.mime.HeaderSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Back-end authentication from the gateway's start on the example store: each /auth path calls,
 * through a Connection filter and its profile, a loopback back end that demands and checks that
 * kind of credentials; Kerberos against a KDC run here.
 */
@SuppressWarnings("removal")
class AuthTest {
  private static final String REALM = "EXAMPLE.COM";
  /**
   * Service principal for host localhost; its key goes into the keytab the back end accepts with.
   */
  private static final String SERVICE = "HTTP/localhost@" + REALM;
  /**
   * Counts issued tokens; the fetched-token test expects exactly one.
   */
  private static final AtomicInteger tokenRequests = new AtomicInteger();
  private static SimpleKdcServer kdc;
  private static HttpServer backend;
  private static Gateway gateway;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    int kdcPort = Gateway.freePort();
    kdc = new SimpleKdcServer(dir.toFile(), new KrbConfig());
    kdc.setKdcRealm(REALM);
    kdc.setKdcHost("127.0.0.1");
    // UDP is off, so krb5.conf below sets udp_preference_limit to 1, which makes clients use TCP
    // to the same free port.
    kdc.setAllowUdp(false);
    kdc.setKdcTcpPort(kdcPort);
    kdc.init();
    // Client principal for the gateway; the kerberos test expects this name back from the back
    // end.
    kdc.createPrincipal("gateway@" + REALM, "gateway-password");
    File keytab = dir.resolve("http.keytab").toFile();
    // Exports the service key to the keytab that negotiate logs in with.
    kdc.createAndExportPrincipals(keytab, SERVICE);
    kdc.start();
    Path krb5 = Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = " + REALM
        + "\n udp_preference_limit = 1\n[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n");
    // Set before the back end's login and the gateway's start, so both find this realm and KDC.
    System.setProperty("java.security.krb5.conf", krb5.toString());

    backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Accepts only the exact Basic header for the expected user and password; otherwise 401 with a
    // Basic challenge.
    backend.createContext("/auth/basic", ex -> reply(ex, ("Basic " + b64("alice:secret")).equals(auth(ex)), "Basic realm=\"test\"", "basic ok"));
    backend.createContext("/auth/digest", AuthTest::digest);
    // No challenge: a missing or wrong key just gets 401.
    backend.createContext("/auth/apikey", ex -> reply(ex, "key-123".equals(ex.getRequestHeaders().getFirst("X-Api-Key")), null, "key ok"));
    backend.createContext("/auth/signed", AuthTest::signed);
    backend.createContext("/auth/kerberos", negotiate(keytab));
    backend.createContext("/auth/oauth/stored", ex -> reply(ex, "Bearer stored-token".equals(auth(ex)), "Bearer error=\"invalid_token\"", "stored ok"));
    // Only token number 1 passes, so the gateway must have fetched a token once from /token.
    backend.createContext("/auth/oauth/fetched", ex -> reply(ex, "Bearer fetched-token-1".equals(auth(ex)), "Bearer error=\"invalid_token\"", "fetched ok"));
    backend.createContext("/token", AuthTest::token);
    // Succeeds only when no Authorization header arrives.
    backend.createContext("/auth/message", ex -> reply(ex, auth(ex) == null, null, "no credentials"));
    backend.start();
    System.setProperty("env.auth.backend.port", String.valueOf(backend.getAddress().getPort()));
    gateway = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gateway.service.stop();
    backend.stop(0);
    kdc.stop();
  }

  private static HttpResponse<String> get(String path) throws Exception {
    return gateway.send(gateway.request(path));
  }

  private static void assertOk(String body, HttpResponse<String> r) {
    assertEquals(200, r.statusCode(), r.body());
    assertEquals(body, r.body());
  }

  @Test
  void basic() throws Exception {
    assertOk("basic ok", get("/auth/basic"));
  }

  @Test
  void digestAnswersTheChallenge() throws Exception {
    assertOk("digest ok", get("/auth/digest"));
  }

  @Test
  void apiKeyInHeader() throws Exception {
    assertOk("key ok", get("/auth/apikey"));
  }

  @Test
  void apiKeyInQueryAndSigned() throws Exception {
    assertOk("signed ok", get("/auth/signed?b=2&a=1"));
  }

  @Test
  void kerberosNegotiate() throws Exception {
    assertOk("gateway@" + REALM, get("/auth/kerberos"));
  }

  @Test
  void oauthTokenFromTheStore() throws Exception {
    assertOk("stored ok", get("/auth/oauth/stored"));
  }

  @Test
  void oauthTokenFetchedOnceThenStored() throws Exception {
    assertOk("fetched ok", get("/auth/oauth/fetched"));
    assertOk("fetched ok", get("/auth/oauth/fetched"));
    // The second call reuses the stored token; the counter shows /token was asked only once.
    assertEquals(1, tokenRequests.get());
  }

  @Test
  void handlerChosenPerMessage() throws Exception {
    // none on the message: passthrough
    assertOk("no credentials", get("/auth/message"));
    // one that the caller put on the message
    Message m = call("/auth/basic", new BasicAuthNConnectionHandler(new BasicAuthNConnectionHandler.HandlerConfig("basic", "alice", "secret", "false")));
    // The Basic handler put on the message supplies the right credentials, so the back end answers
    // 200.
    assertEquals(200, m.get("http.response.status"));
  }

  @Test
  void wrongPasswordFails() throws Exception {
    Message m = call("/auth/basic", new BasicAuthNConnectionHandler(new BasicAuthNConnectionHandler.HandlerConfig("basic", "alice", "wrong", "false")));
    assertEquals(401, m.get("http.response.status"));
    // The connect filter also records on the message why it failed.
    assertEquals(ConnectionProcessor.ProcessorResult.ERROR_AUTH_FAILED, m.get("filter.connect.to.url.result"));
  }

  /**
   * Runs the store's per-message policy (after its routing policy) with the handler as params.authn.
   */
  private static Message call(String path, AuthnConnectionHandler handler) throws Exception {
    Message m = new Message(null, null);
    // Only the URI, verb and an empty header set are put on the message before the policies run.
    m.put("http.request.uri", new URI(path));
    m.put("http.request.verb", "GET");
    m.put("http.headers", new HeaderSet());
    m.put("params.authn", handler);
    // Both result codes are ignored; the tests read status and result from the message.
    InvocationEngine.processMessage(new InvocationContext(null, null, policy("Back end")), m);
    InvocationEngine.processMessage(new InvocationContext(null, null, policy("Per message")), m);
    return m;
  }

  private static Circuit policy(String name) {
    // These policies sit inside the Authentication container, so the key has two levels.
    return gateway.service.getLocalPack().getCircuit(new ESPK("/[CircuitContainer]name=Authentication/[FilterCircuit]name=" + name));
  }

  // the back end

  private static String auth(HttpExchange ex) {
    return ex.getRequestHeaders().getFirst("Authorization");
  }

  private static String b64(String s) {
    return b64(s.getBytes(StandardCharsets.UTF_8));
  }

  private static String b64(byte[] b) {
    return Base64.getEncoder().encodeToString(b);
  }

  private static void reply(HttpExchange ex, boolean ok, String challenge, String body) throws IOException {
    ex.getRequestBody().readAllBytes();
    if (!ok) {
      if (challenge != null) {
        ex.getResponseHeaders().set("WWW-Authenticate", challenge);
      }
      // A length of -1 tells HttpServer there is no response body.
      ex.sendResponseHeaders(401, -1);
    } else {
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/plain");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
    }
    ex.close();
  }

  private static String md5(String s) throws IOException {
    try {
      // Lowercase hex, the form digest responses are computed in.
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /** RFC 2617 digest of alice:secret, realm "test", with or without qop=auth. */
  private static void digest(HttpExchange ex) throws IOException {
    // Each challenge carries a new nonce; the check hashes whatever nonce the client sends back.
    String challenge = "Digest realm=\"test\", qop=\"auth\", nonce=\"" + System.nanoTime() + "\", opaque=\"x\"";
    String a = auth(ex);
    boolean ok = false;
    if (a != null && a.startsWith("Digest ")) {
      Map<String, String> p = new HashMap<String, String>();
      // Matches name=value pairs whose value is quoted (group 2) or bare up to a comma or space
      // (group 3).
      Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(a.substring(7));
      while (m.find()) {
        p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
      }
      // HA1 is MD5 of user, realm and password, HA2 is MD5 of method and uri.
      String ha1 = md5("alice:test:secret");
      String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
      String qop = p.get("qop");
      // With qop the response hashes HA1:nonce:nc:cnonce:qop:HA2, without it HA1:nonce:HA2.
      String expected = md5(ha1 + ":" + p.get("nonce") + (qop != null ? ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop : "") + ":" + ha2);
      // The uri field must also equal the request URI, so a response computed for another path
      // fails.
      ok = "alice".equals(p.get("username")) && ex.getRequestURI().toString().equals(p.get("uri")) && expected.equals(p.get("response"));
    }
    reply(ex, ok, challenge, "digest ok");
  }

  /** key-456 in the query, signed with s3cret as AuthenticateRESTRequestBase signs. */
  private static void signed(HttpExchange ex) throws IOException {
    List<String> pairs = new ArrayList<String>();
    String key = null;
    for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
      String[] nv = pair.split("=", 2);
      // Each pair is decoded and re-encoded with URLEncoder, so the signature sees one encoding
      // however the client escaped the query.
      String n = URLDecoder.decode(nv[0], StandardCharsets.UTF_8);
      String v = URLDecoder.decode(nv[1], StandardCharsets.UTF_8);
      // The last api_key value seen wins; other pairs leave key as it was.
      key = n.equals("api_key") ? v : key;
      pairs.add(URLEncoder.encode(n, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8));
    }
    // Sorting makes parameter order irrelevant: b=2&a=1 signs the same as a=1&b=2.
    Collections.sort(pairs);
    // A missing Date header appends the text null to the string to sign.
    String toSign = ex.getRequestMethod() + "\n127.0.0.1\n" + ex.getRequestURI().getRawPath() + "\n" + String.join("&", pairs) + "\n"
        + ex.getRequestHeaders().getFirst("Date");
    String expected;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      // HMAC-SHA256 over the UTF-8 string, Base64-encoded, compared with the X-Api-Signature
      // header.
      expected = b64(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IOException(e);
    }
    reply(ex, "key-456".equals(key) && expected.equals(ex.getRequestHeaders().getFirst("X-Api-Signature")), null, "signed ok");
  }

  /** The client credentials grant for fetch-client:fetch-secret. */
  private static void token(HttpExchange ex) throws IOException {
    String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    // A token is issued only for a POST with the client's Basic credentials and exactly the
    // client_credentials form body.
    if (!"POST".equals(ex.getRequestMethod()) || !("Basic " + b64("fetch-client:fetch-secret")).equals(auth(ex))
        || !form.equals("grant_type=client_credentials")) {
      // The body is never used on the 401 path of reply, so null is passed.
      reply(ex, false, "Basic realm=\"token\"", null);
      return;
    }
    // The token number grows with each grant, so a second fetch would yield fetched-token-2 and
    // fail the back end's check.
    byte[] json = ("{\"access_token\":\"fetched-token-" + tokenRequests.incrementAndGet()
        + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(200, json.length);
    ex.getResponseBody().write(json);
    ex.close();
  }

  /** SPNEGO acceptor for HTTP/localhost, keyed from the KDC's keytab; answers with the client's name. */
  private static HttpHandler negotiate(File keytab) throws Exception {
    // Krb5LoginModule options: log in from the keytab as the service, keep the key for accepting,
    // never prompt, and reread krb5.conf.
    Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal", SERVICE, "storeKey", "true",
        "isInitiator", "false", "doNotPrompt", "true", "refreshKrb5Config", "true");
    Subject server = new Subject();
    // The inline Configuration answers every application name with the same single required entry;
    // logging in here makes a bad keytab fail start rather than a request.
    new LoginContext("", server, null, new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
      }
    }).login();
    GSSManager gss = GSSManager.getInstance();
    Oid spnego = new Oid("1.3.6.1.5.5.2");
    // Acceptor-only credential for the service name, created inside the logged-in Subject so it
    // can find the keytab key.
    GSSCredential cred = Subject.doAs(server, (PrivilegedExceptionAction<GSSCredential>) () -> gss.createCredential(
        gss.createName(SERVICE, new Oid("1.2.840.113554.1.2.2.1")), GSSCredential.INDEFINITE_LIFETIME,
        new Oid[] {new Oid("1.2.840.113554.1.2.2"), spnego}, GSSCredential.ACCEPT_ONLY));
    return ex -> {
      String a = auth(ex);
      String client = null;
      if (a != null && a.startsWith("Negotiate ")) {
        try {
          // A new context per request; a Negotiate header is accepted in a single step or not at
          // all.
          GSSContext ctx = gss.createContext(cred);
          // 10 is the length of the Negotiate prefix and its space.
          byte[] in = Base64.getDecoder().decode(a.substring(10).trim());
          // Runs as the server Subject so the acceptor can use the service key.
          byte[] out = Subject.doAs(server, (PrivilegedExceptionAction<byte[]>) () -> ctx.acceptSecContext(in, 0, in.length));
          if (ctx.isEstablished()) {
            client = ctx.getSrcName().toString();
            if (out != null) {
              // A reply token, when there is one, goes back in the 200's WWW-Authenticate header.
              ex.getResponseHeaders().set("WWW-Authenticate", "Negotiate " + b64(out));
            }
          }
        } catch (Exception e) {
          // The error is printed and client stays null, so the request gets 401 with a bare
          // Negotiate challenge.
          e.printStackTrace();
        }
      }
      // The body is the client's principal name, which the kerberos test compares.
      reply(ex, client != null, "Negotiate", client);
    };
  }
}
