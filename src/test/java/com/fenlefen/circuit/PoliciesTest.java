/*
 * Boots one engine Service from src/test/resources/policies.xml for the whole class and drives its
 * policies directly through InvocationEngine with hand-built Messages, without HTTP. Policies are
 * found by their store key through the local pack. invokeCircuit returns whether the policy ended
 * on success and may throw CircuitAbortException, while processMessage returns a numeric result;
 * the tests check both. All tests share the one service, so any change to its state carries into
 * the other tests.
 */
package com.fenlefen.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Policies loaded from a store file through the start's SolutionPack and run by the engine.
 */
class PoliciesTest {
  /** A retired filter type, as a plug-in library would declare one. */
  public static class OldFilter extends RetiredFilter {
    @Override
    public Class<? extends FilterContainerImpl> getConfigPanelClass() {
      return null;
    }
  }

  /**
   * Shared by every test; started once in start and stopped once in stop.
   */
  private static Service service;

  @BeforeAll
  static void start() throws Exception {
    // Set before Service.start so the value is in place when the store is loaded; it holds the
    // store key of the policy named Global fault.
    System.setProperty("env.test.delegate", "/[FilterCircuit]name=Global fault");
    service = Service.start(new File("src/test/resources/policies.xml"));
  }

  @AfterAll
  static void stop() throws Exception {
    service.stop();
  }

  static Circuit policy(String name) {
    // Top-level policies are addressed by keys of the form /[FilterCircuit]name=NAME, the same
    // form as the system property above.
    return service.getLocalPack().getCircuit(new ESPK("/[FilterCircuit]name=" + name));
  }

  static Message message(String path) throws Exception {
    Message m = new Message(null, null);
    // The path goes in both as a string and as a URI because different policies read different
    // ones: Branch requires the path, Aborts the URI.
    m.put("http.request.path", path);
    m.put("http.request.uri", new URI(path));
    return m;
  }

  @Test
  void policyFollowsSuccessAndFailureBranches() throws Exception {
    Message found = message("/a/1");
    // The same policy on two paths: /a/1 takes the success branch and answers 200, /b the failure
    // branch and answers 404, and invokeCircuit returns true for both because the failure branch
    // itself ends in success.
    assertTrue(InvocationEngine.invokeCircuit(policy("Branch"), null, found));
    assertEquals(200, found.get("http.response.status"));

    Message missing = message("/b");
    assertTrue(InvocationEngine.invokeCircuit(policy("Branch"), null, missing));
    assertEquals(404, missing.get("http.response.status"));
  }

  @Test
  void failingPolicyNamesItsLastFilter() throws Exception {
    Message m = message("/b");
    // With nothing to catch the failed match, invokeCircuit returns false and the message keeps
    // the last filter's failure reason.
    assertFalse(InvocationEngine.invokeCircuit(policy("Fails"), null, m));
    assertEquals("Match filter failed", m.get("circuit.failure.reason"));
  }

  @Test
  void abortRunsThePolicyFaultHandler() throws Exception {
    Message m = message("/no-scheme");
    // A URI without a scheme aborts the circuit; the policy's own fault handler answers 503 and
    // invokeCircuit still returns true, with the reason and the exception left on the message.
    assertTrue(InvocationEngine.invokeCircuit(policy("Aborts"), null, m));
    assertEquals(503, m.get("http.response.status"));
    assertTrue(m.get("circuit.failure.reason").toString().startsWith("no scheme in URL"));
    assertNotNull(m.get("circuit.exception"));
  }

  @Test
  void failureWithoutFaultHandlerRunsTheGlobalOne() throws Exception {
    Message m = message("/b");
    // Unlike invokeCircuit, processMessage returns a code, here 3, and the 418 comes from the
    // global policy run because Fails has no fault handler.
    assertEquals(3, InvocationEngine.processMessage(new InvocationContext(null, null, policy("Fails")), m));
    assertEquals(418, m.get("http.response.status"));
  }

  @Test
  void delegateCallsPolicyByFixedAndSelectedKey() throws Exception {
    Message fixed = message("/");
    // Both delegate variants reach a policy answering 418, one through a key fixed in the store
    // and one through a key selected when the message runs.
    assertTrue(InvocationEngine.invokeCircuit(policy("Delegate fixed"), null, fixed));
    assertEquals(418, fixed.get("http.response.status"));

    Message selected = message("/");
    assertTrue(InvocationEngine.invokeCircuit(policy("Delegate selected"), null, selected));
    assertEquals(418, selected.get("http.response.status"));
  }

  @Test
  void globalPropertyAnswersWhatTheMessageLacks() throws Exception {
    Message m = message("/");
    // The message holds no greeting, so the lookup falls back to the store's global property; once
    // a value is put on the message, that value wins.
    assertEquals("hello", m.get("greeting"));
    m.put("greeting", "hi");
    assertEquals("hi", m.get("greeting"));
  }

  @Test
  void retiredFilterFailsItsPolicyAtConfiguration() throws Exception {
    Circuit c = policy("Retired");
    // A retired filter type does not stop the store from loading: the policy records an error
    // status, and running it throws CircuitAbortException.
    assertTrue(c.getErrorStatus().contains("is retired"));
    assertThrows(CircuitAbortException.class, () -> InvocationEngine.invokeCircuit(c, null, message("/")));
  }

  static Set<String> required(CircuitImpl c) {
    // A sorted set makes the comparison ignore order and any name required by several filters.
    Set<String> names = new TreeSet<>();
    for (PropDef d : c.getRequiredProperties()) names.add(d.getName());
    return names;
  }

  @Test
  void requiredPropertiesOfAPolicyWithALoop() throws Exception {
    // Even with a cycle in the policy, the required set is just the path and the URI.
    assertEquals(Set.of("http.request.path", "http.request.uri"), required((CircuitImpl) policy("Loop")));
  }

  @Test
  void reconfiguredPolicyKeepsNothingOfTheOldConfiguration() throws Exception {
    // One CircuitImpl configured three times in a row: each configure must drop the previous error
    // status, required properties and fault handler, so Aborts reports only its URI and Branch
    // keeps no fault handler from Aborts.
    CircuitImpl c = new CircuitImpl();
    c.configure(service.getLocalPack(), service.getLocalPack().getEntity(new ESPK("/[FilterCircuit]name=Retired")));
    assertNotNull(c.getErrorStatus());
    c.configure(service.getLocalPack(), service.getLocalPack().getEntity(new ESPK("/[FilterCircuit]name=Aborts")));
    assertNull(c.getErrorStatus());
    assertEquals(Set.of("http.request.uri"), required(c));
    c.configure(service.getLocalPack(), service.getLocalPack().getEntity(new ESPK("/[FilterCircuit]name=Branch")));
    assertNull(c.getFaultHandler());
    assertEquals(Set.of("http.headers", "http.request.path"), required(c));
  }

  @Test
  void rootCallbackAfterAPolicyGetsThatPolicy() throws Exception {
    final List<Circuit> ran = new ArrayList<>();
    // Records each policy passed to the root callback; processing Branch must give result 2 and
    // exactly one entry, Branch itself.
    InvocationContext ic = new InvocationContext(null, null, policy("Branch")) {
      @Override
      public void postCircuitCall(Circuit c, Message m) {
        ran.add(c);
      }
    };
    assertEquals(2, InvocationEngine.processMessage(ic, message("/a/1")));
    assertEquals(List.of(policy("Branch")), ran);
  }

  @Test
  void messageSlotAboveAReleasedOneIsUsable() throws Exception {
    // Two slots are registered and the lower one released first, leaving the higher index above a
    // gap that must still be writable and readable.
    int low = Message.registerMessageLocalStorage();
    int high = Message.registerMessageLocalStorage();
    Message.deregisterMessageLocalStorage(low);
    try {
      Message m = message("/");
      m.setMessageLocalStorage(high, "kept");
      assertEquals("kept", m.getMessageLocalStorage(high));
    } finally {
      // Releasing the remaining slot in finally leaves the slot registry as other tests expect it.
      Message.deregisterMessageLocalStorage(high);
    }
  }

  @Test
  void chainCallKeepsItsOwnPolicyWhileAnotherMessageUsesTheChain() throws Exception {
    // While the first message's policy (one with no fault handler) runs, a second message goes
    // through the same chain reference to a policy that has one.
    final Message other = message("/no-scheme");
    // Each message names, under target, the policy that Chain is to call: other reaches Aborts,
    // which has a fault handler, and m reaches Retired, which has none.
    other.put("target", new ESPK("/[FilterCircuit]name=Aborts"));
    Message m = message("/no-scheme");
    m.put("target", new ESPK("/[FilterCircuit]name=Retired"));
    // The listener fires before each policy; when m reaches Retired it runs other through Chain on
    // a second thread and waits for it, so both calls overlap on the same chain.
    m.addMessageListener(new MessageListenerAdapter() {
      @Override
      public void preCircuitInvocation(Circuit c, Message msg, Object context) {
        if (c == policy("Retired")) {
          Thread t = new Thread(() -> InvocationEngine.processMessage(new InvocationContext(null, null, policy("Chain")), other));
          t.start();
          try {
            t.join();
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    });
    // m still aborts from Retired, other gets the 503 from Aborts' fault handler, and m has no
    // status, so neither call used the other's policy or handler.
    assertThrows(CircuitAbortException.class, () -> InvocationEngine.invokeCircuit(policy("Chain"), null, m));
    assertEquals(503, other.get("http.response.status"));
    assertNull(m.get("http.response.status"));
  }
}
