package com.fenlefen.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;

import java.io.File;
import java.net.URI;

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

  private static Service service;

  @BeforeAll
  static void start() throws Exception {
    System.setProperty("env.test.delegate", "/[FilterCircuit]name=Global fault");
    service = Service.start(new File("src/test/resources/policies.xml"));
  }

  @AfterAll
  static void stop() throws Exception {
    service.stop();
  }

  static Circuit policy(String name) {
    return service.getLocalPack().getCircuit(new ESPK("/[FilterCircuit]name=" + name));
  }

  static Message message(String path) throws Exception {
    Message m = new Message(null, null);
    m.put("http.request.path", path);
    m.put("http.request.uri", new URI(path));
    return m;
  }

  @Test
  void policyFollowsSuccessAndFailureBranches() throws Exception {
    Message found = message("/a/1");
    assertTrue(InvocationEngine.invokeCircuit(policy("Branch"), null, found));
    assertEquals(200, found.get("http.response.status"));

    Message missing = message("/b");
    assertTrue(InvocationEngine.invokeCircuit(policy("Branch"), null, missing));
    assertEquals(404, missing.get("http.response.status"));
  }

  @Test
  void failingPolicyNamesItsLastFilter() throws Exception {
    Message m = message("/b");
    assertFalse(InvocationEngine.invokeCircuit(policy("Fails"), null, m));
    assertEquals("Match filter failed", m.get("circuit.failure.reason"));
  }

  @Test
  void abortRunsThePolicyFaultHandler() throws Exception {
    Message m = message("/no-scheme");
    assertTrue(InvocationEngine.invokeCircuit(policy("Aborts"), null, m));
    assertEquals(503, m.get("http.response.status"));
    assertTrue(m.get("circuit.failure.reason").toString().startsWith("no scheme in URL"));
    assertNotNull(m.get("circuit.exception"));
  }

  @Test
  void failureWithoutFaultHandlerRunsTheGlobalOne() throws Exception {
    Message m = message("/b");
    assertEquals(3, InvocationEngine.processMessage(new InvocationContext(null, null, policy("Fails")), m));
    assertEquals(418, m.get("http.response.status"));
  }

  @Test
  void delegateCallsPolicyByFixedAndSelectedKey() throws Exception {
    Message fixed = message("/");
    assertTrue(InvocationEngine.invokeCircuit(policy("Delegate fixed"), null, fixed));
    assertEquals(418, fixed.get("http.response.status"));

    Message selected = message("/");
    assertTrue(InvocationEngine.invokeCircuit(policy("Delegate selected"), null, selected));
    assertEquals(418, selected.get("http.response.status"));
  }

  @Test
  void globalPropertyAnswersWhatTheMessageLacks() throws Exception {
    Message m = message("/");
    assertEquals("hello", m.get("greeting"));
    m.put("greeting", "hi");
    assertEquals("hi", m.get("greeting"));
  }

  @Test
  void retiredFilterFailsItsPolicyAtConfiguration() throws Exception {
    Circuit c = policy("Retired");
    assertTrue(c.getErrorStatus().contains("is retired"));
    assertThrows(CircuitAbortException.class, () -> InvocationEngine.invokeCircuit(c, null, message("/")));
  }
}
