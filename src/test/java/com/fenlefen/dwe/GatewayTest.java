/*
 * Starts one gateway on the example store for the whole class and drives it over real HTTP. The
 * tests check status codes, headers and the X-TransactionDetails JSON that Gateway.details
 * decodes. Every test shares the gateway made in start and stopped in stop, so no test may rely on
 * another's side effects or order. The last test builds its own entity store and module tree
 * without any listener, and FatalModule supplies a module whose configure always fails.
 */
package com.fenlefen.dwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.precipitate.SolutionPack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example store's listener and paths, over HTTP.
 */
class GatewayTest {
  private static Gateway gw;

  @BeforeAll
  static void start() throws Exception {
    gw = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.service.stop();
  }

  @Test
  void setsStatus() throws Exception {
    assertEquals(201, gw.send(gw.request("/status")).statusCode());
  }

  @Test
  void reflectsBody() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/reflect").POST(BodyPublishers.ofString("hello")).header("Content-Type", "text/plain"));
    assertEquals(200, r.statusCode());
    assertEquals("hello", r.body());
    // The reflected answer keeps the request's Content-Type as well as its body.
    assertEquals("text/plain", r.headers().firstValue("Content-Type").get());
  }

  @Test
  void redirects() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/redirect/a"));
    assertEquals(302, r.statusCode());
    assertEquals("http://example.org/redirect/a", r.headers().firstValue("Location").get());
  }

  @Test
  void headAnswerCarriesTheLengthOfTheGetAnswer() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/redirect/a").method("HEAD", BodyPublishers.noBody()));
    assertEquals(302, r.statusCode());
    // A HEAD answer carries no body, yet its Content-Length must still be the 38 bytes the GET
    // answer to the same path would send.
    assertEquals("38", r.headers().firstValue("Content-Length").get());
  }

  @Test
  void qaReflectDescribesTheTransaction() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/qa"));
    assertEquals(200, r.statusCode());
    String details = Gateway.details(r);
    assertTrue(details.contains("\"reason\" : \"qa-reflect\""), details);
    // details is passed as the failure message so a mismatch prints the whole decoded JSON; the
    // checks depend on its exact spacing around the colon.
    assertTrue(details.contains("\"http.request.path\" : \"/qa\""), details);
  }

  @Test
  void routesAndRewrites() throws Exception {
    String details = Gateway.details(gw.send(gw.request("/route/x")));
    assertTrue(details.contains("\"http.destination.host\" : \"backend.local\""), details);
    // The expected URI shows the route prefixes the path with /v2 while sending to backend.local.
    assertTrue(details.contains("\"http.request.uri\" : \"/v2/route/x\""), details);
  }

  @Test
  void routesProxyRequestsByTheirURI() throws Exception {
    // With the gateway as its HTTP proxy the client sends the absolute URI, so the gateway must
    // route by the host and port inside it, and port 9000 must reach the details.
    HttpClient viaGateway = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", gw.port))).build();
    HttpResponse<String> r = viaGateway.send(HttpRequest.newBuilder(URI.create("http://backend.example:9000/proxy/x")).build(), HttpResponse.BodyHandlers.ofString());
    String details = Gateway.details(r);
    assertTrue(details.contains("\"http.destination.port\" : \"9000\""), details);
  }

  @Test
  void extractsPathParameters() throws Exception {
    String details = Gateway.details(gw.send(gw.request("/items/books/42")));
    assertTrue(details.contains("\"item.id\" : \"42\""), details);
    assertTrue(details.contains("\"item.category\" : \"books\""), details);
    // A non-numeric id does not match the item path, so nothing is extracted and the answer falls
    // to 404.
    assertEquals(404, gw.send(gw.request("/items/books/x")).statusCode());
  }

  @Test
  void chainRunsSoftAndFixedReferencesAndStopsAtFirstFailure() throws Exception {
    HttpResponse<String> passed = gw.send(gw.request("/chain/7"));
    assertEquals(200, passed.statusCode());
    assertTrue(Gateway.details(passed).contains("\"http.destination.host\" : \"global.example\""));

    HttpResponse<String> stopped = gw.send(gw.request("/chain/x"));
    assertEquals(500, stopped.statusCode());
    // The chain stopped before the reflect step, so the 500 answer has no X-TransactionDetails
    // header.
    assertFalse(stopped.headers().firstValue("X-TransactionDetails").isPresent());
  }

  @Test
  void faultHandlerRunsAndThePathIsTraced() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    // The trace goes to System.err, so it is captured in an autoflushing buffer and restored in
    // finally, even when the request throws.
    System.setErr(new PrintStream(trace, true));
    try {
      assertEquals(503, gw.send(gw.request("/fault")).statusCode());
    } finally {
      System.setErr(err);
    }
    // The trace must name the failing Route filter and the policy that handled the fault.
    assertTrue(trace.toString().contains("Filter that caused failure: Route"), trace.toString());
    assertTrue(trace.toString().contains("Policy 'Fault' {"), trace.toString());
  }

  @Test
  void unknownPathIsNotFound() throws Exception {
    assertEquals(404, gw.send(gw.request("/nowhere")).statusCode());
  }

  @Test
  void fatalChildModuleFailsTheConfigure() throws Exception {
    EntityStore store = new EntityStore(new File("src/test/resources/fatal.xml"));
    NativeModule root = new NativeModule();
    // The root is loaded with no parent under the entity type NetService, then configured against
    // the root entity of fatal.xml.
    root.load(null, "NetService");
    try {
      assertThrows(FatalException.class, () -> root.configure(new SolutionPack(store, new PasswordCipher()), store.getEntity(store.getRootPK())));
    } finally {
      // unload runs even when the assertion fails, so the module tree does not outlive the test.
      root.unload();
    }
  }

  public static class FatalModule implements LoadableModule {
    public void load(LoadableModule parent, String entityType) {}

    public void configure(ConfigContext ctx, Entity entity) {
      throw new FatalException("cannot configure");
    }

    public void unload() {}
  }
}
