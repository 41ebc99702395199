/*
 * Runs the example gateway against a loopback back end that counts its calls and puts the count in
 * each answer, so the test can tell a cached answer from a fresh one. The counter is shared by all
 * tests, so each test reads it before its own requests rather than assuming a start value.
 * env.backend.port must be set before the gateway loads the store.
 */
package com.fenlefen.circuit.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.Gateway;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.CacheManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example store's /cached/ITEM and /uncached/ITEM paths, against a back end on loopback that
 * counts its calls and numbers its answers.
 */
class CacheTest {
  private static final AtomicInteger calls = new AtomicInteger();
  private static HttpServer backend;
  private static Gateway gw;

  @BeforeAll
  static void start() throws Exception {
    backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    backend.createContext("/", x -> {
      // Each call raises the counter, so two answers for the same path differ unless one came from
      // the cache.
      byte[] answer = ("answer " + calls.incrementAndGet() + " for " + x.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "text/plain");
      x.sendResponseHeaders(200, answer.length);
      x.getResponseBody().write(answer);
      x.close();
    });
    backend.start();
    System.setProperty("env.backend.port", String.valueOf(backend.getAddress().getPort()));
    gw = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.service.stop();
    backend.stop(0);
  }

  private static String get(String path) throws Exception {
    return gw.send(gw.request(path)).body();
  }

  @Test
  void secondRequestIsAnsweredFromTheCache() throws Exception {
    int before = calls.get();
    String first = get("/cached/a");
    assertEquals("answer " + (before + 1) + " for /cached/a", first);
    // The second request returns the identical text and the counter rose by only one.
    assertEquals(first, get("/cached/a"));
    assertEquals(before + 1, calls.get());
  }

  @Test
  void differentRequestIsNotAnsweredFromTheCache() throws Exception {
    get("/cached/b");
    int before = calls.get();
    assertEquals("answer " + (before + 1) + " for /cached/c", get("/cached/c"));
  }

  /** The example store's peer settings: the gateway listens on 40001 and replicates to 40002. */
  @Test
  void cachedAnswerIsReplicatedToThePeer() throws Exception {
    CacheManager peer = DistributedCacheTest.peer(40002, 40001, "replicatedResponses");
    try {
      // Polls the peer's cache until a body ending in this answer arrives.
      assertTrue(DistributedCacheTest.replicated(peer.getCache("replicatedResponses"), get("/cached/e")));
    } finally {
      peer.shutdown();
    }
  }

  @Test
  void removedAnswerIsAskedForAgain() throws Exception {
    String first = get("/cached/d");
    // /uncached/d removes the cached entry and answers 204; the next /cached/d then reaches the
    // back end again with a new count.
    assertEquals(204, gw.send(gw.request("/uncached/d")).statusCode());
    int before = calls.get();
    assertNotEquals(first, get("/cached/d"));
    assertEquals(before + 1, calls.get());
  }
}
