/*
 * Starts a gateway from a store file, sends one HTTP request through it and checks the answer.
 * Each test stops the gateway's service in a finally block, so a failed assertion does not leave
 * it running. The second test parses the response details as JSON to see which attributes reached
 * the failure branch.
 */
package com.fenlefen.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.dwe.Gateway;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Activation filters running the policies that a store binds to their types.
 */
class ActivationTest {
  @Test
  void activatedPolicyGetsItsInputsAndReturnsItsOutputs() throws Exception {
    Gateway gw = new Gateway("conf/gateway.xml");
    try {
      // The path ends in the status the activated policy is expected to return, here 202.
      assertEquals(202, gw.send(gw.request("/activate/202")).statusCode());
    } finally {
      gw.service.stop();
    }
  }

  @Test
  void activationFilterWithoutBindingFails() throws Exception {
    Gateway gw = new Gateway("src/test/resources/activation.xml");
    try {
      HttpResponse<String> r = gw.send(gw.request("/unbound"));
      assertEquals(200, r.statusCode());
      // the failure branch sees the caller's attributes again, not the activation's inputs
      JsonNode attributes = new ObjectMapper().readTree(Gateway.details(r)).get("attributes");
      assertTrue(attributes.has("http.request.path"));
      assertFalse(attributes.has("input"));
    } finally {
      gw.service.stop();
    }
  }
}
