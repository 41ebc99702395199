package com.fenlefen.circuit.faulthandlers.json;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenlefen.circuit.CircuitCallRecord;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.FilterPathTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Describes a message's fault as JSON.
 */
public class JSONErrorProcessor {
  /**
   * {"status", "reason", and as asked: "details" (the failure reason), "stack" (of the exception
   * that aborted the policy), "policy" (the policy's name), "path" (the policies and filters run)
   * and "attributes" (the message's attributes as text)}.
   */
  public ObjectNode prepareFaultBody(Circuit c, Message m, int status, boolean showStack, boolean showPath, boolean showAttributes, String faultString, boolean showDetailedReason) {
    ObjectNode fault = JsonNodeFactory.instance.objectNode();
    fault.put("status", status);
    fault.put("reason", faultString);
    if (showDetailedReason && m.get("circuit.failure.reason") != null) {
      fault.put("details", m.get("circuit.failure.reason").toString());
    }
    if (showStack && m.get("circuit.exception") instanceof Throwable) {
      fault.put("stack", ExceptionUtils.getStackTrace((Throwable) m.get("circuit.exception")));
    }
    if (showPath) {
      fault.put("policy", c == null ? null : c.getName());
      CircuitTracker ct = Service.getInstance() == null ? null : Service.getInstance().getCircuitTracker(m);
      StringBuilder path = new StringBuilder();
      for (CircuitCallRecord r = ct == null ? null : ct.first; r != null; r = r.next) {
        FilterPathTracker.tracePath(r, path, new StringBuilder());
      }
      fault.put("path", path.toString());
    }
    if (showAttributes) {
      ObjectNode attributes = fault.putObject("attributes");
      for (Map.Entry<String, Object> e : m.entrySet()) {
        attributes.put(e.getKey(), String.valueOf(e.getValue()));
      }
    }
    return fault;
  }
}
