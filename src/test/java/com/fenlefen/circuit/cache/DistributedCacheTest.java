/*
 * Starts a peer ehcache CacheManager and a gateway whose store is src/test/resources/cache.xml
 * with its port placeholders filled in. The tests check that a body cached by the gateway
 * replicates over RMI to the peer, that the cache is registered over JMX, and that naming a cache
 * the container lacks answers 500. CacheTest reuses the peer and replicated helpers against the
 * example store.
 */
package com.fenlefen.circuit.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.Gateway;

import java.lang.management.ManagementFactory;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.ObjectName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfiguration.CacheEventListenerFactoryConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The gateway on src/test/resources/cache.xml: a distributed cache replicating over RMI to a peer
 * CacheManager on loopback, and a cache name that the container does not hold.
 */
class DistributedCacheTest {
  private static CacheManager peer;
  private static Gateway gw;

  @BeforeAll
  static void start() throws Exception {
    // RMI stubs must advertise the loopback address, so this is set before any listener starts.
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    // The peer listens on one port, the gateway's listener on the other, and each side's manual
    // peer list points at the other's.
    int peerPort = Gateway.freePort();
    int gatewayPeerPort = Gateway.freePort();
    peer = peer(peerPort, gatewayPeerPort, "replicated");
    Path store = Files.createTempFile("cache", ".xml");
    // The filled-in copy of the store is deleted when the JVM exits.
    store.toFile().deleteOnExit();
    Files.writeString(store, Files.readString(Path.of("src/test/resources/cache.xml"))
        .replace("@PEER_PORT@", String.valueOf(peerPort)).replace("@LISTENER_PORT@", String.valueOf(gatewayPeerPort)));
    gw = new Gateway(store.toString());
  }

  @AfterAll
  static void stop() throws Exception {
    gw.service.stop();
    peer.shutdown();
  }

  /** A CacheManager listening on port whose cache replicates with the gateway's listener on gatewayPort. */
  static CacheManager peer(int port, int gatewayPort, String cache) {
    Configuration conf = new Configuration().name("peer");
    // Manual discovery: replication goes to the gateway's listener at a single RMI URL naming the
    // cache.
    conf.addCacheManagerPeerProviderFactory(new FactoryConfiguration<>().className(RMICacheManagerPeerProviderFactory.class.getName())
        .properties("peerDiscovery=manual, rmiUrls=//127.0.0.1:" + gatewayPort + "/" + cache).propertySeparator(","));
    conf.addCacheManagerPeerListenerFactory(new FactoryConfiguration<>().className(RMICacheManagerPeerListenerFactory.class.getName())
        .properties("hostName=127.0.0.1, port=" + port).propertySeparator(","));
    // At most 100 elements held in memory; the replicator factory makes changes to this cache go
    // to the peers.
    conf.addCache(new CacheConfiguration(cache, 100)
        .cacheEventListenerFactory(new CacheEventListenerFactoryConfiguration().className(RMICacheReplicatorFactory.class.getName())));
    return new CacheManager(conf);
  }

  /** Whether a body whose bytes end with end reaches the replica within ten seconds. */
  static boolean replicated(Cache replica, String end) throws Exception {
    // 100 rounds with a 100 ms pause give the ten-second limit.
    for (int i = 0; i < 100; i++) {
      for (Object key : replica.getKeys()) {
        Element e = replica.get(key);
        // Values are BodySerializer objects; ISO-8859-1 maps each byte to one char, so the suffix
        // check works byte for byte on any body.
        if (e != null && new String(((BodySerializer) e.getObjectValue()).getBodyContent(), StandardCharsets.ISO_8859_1).endsWith(end)) {
          return true;
        }
      }
      Thread.sleep(100);
    }
    return false;
  }

  @Test
  void replicatesACachedBodyToThePeer() throws Exception {
    HttpResponse<String> r = gw.send(gw.request("/keep/a").POST(BodyPublishers.ofString("one")).header("Content-Type", "text/plain"));
    assertEquals("one", r.body());
    // The stored body includes its headers, so the expected ending is the blank line after them
    // followed by the posted text.
    assertTrue(replicated(peer.getCache("replicated"), "\r\n\r\none"));
  }

  @Test
  void publishesTheCachesOverJmx() throws Exception {
    // Exactly one Cache MBean named replicated must be registered.
    assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("net.sf.ehcache:type=Cache,name=replicated,*"), null).size());
  }

  @Test
  void unknownCacheNameAborts() throws Exception {
    assertEquals(500, gw.send(gw.request("/missing")).statusCode());
  }
}
