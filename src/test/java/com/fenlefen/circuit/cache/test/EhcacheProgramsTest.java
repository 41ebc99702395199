package com.fenlefen.circuit.cache.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The README's commands for the test programs (scripts/ehcache-peers.sh): each pair runs as two
 * processes, and what the Add program puts shows in the List program's listing.
 */
class EhcacheProgramsTest {
  /**
   * What the List program printed.
   */
  private static String runPair(String pair, int seconds) throws Exception {
    ProcessBuilder pb = new ProcessBuilder("sh", "scripts/ehcache-peers.sh", pair).redirectErrorStream(true);
    pb.environment().put("PEERS_CLASSPATH", System.getProperty("java.class.path"));
    pb.environment().put("RUN_SECONDS", String.valueOf(seconds));
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    return out.substring(out.indexOf("== list"));
  }

  @Test
  void xmlPeersReplicate() throws Exception {
    // key0 comes with the List's bootstrap, key1 is put 10 s after the Add starts, and replicated.
    String list = runPair("xml", 20);
    assertTrue(list.contains("found the object: Sam at key key1"), list);
  }

  @Test
  void programmaticPeersFindEachOtherInANamespace() throws Exception {
    assumeTrue("root".equals(System.getProperty("user.name")) && (new File("/usr/sbin/ip").canExecute() || new File("/sbin/ip").canExecute()),
        "needs root and ip netns");
    String list = runPair("programmatic", 20);
    assertTrue(list.contains("found the object: Sam at key key10"), list);
  }
}
