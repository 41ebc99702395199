/*
 * Logs a message's payload under the calling policy's name, or under null when there is no policy.
 * Any I/O or logging failure becomes a CircuitAbortException, so the policy aborts rather than
 * going on.
 */
package com.fenlefen.circuit.log;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LoggingException;

import java.io.IOException;

/**
 * Logs the message's payload (request line, headers and body) to the configured loggers.
 */
public class LogMessagePayloadProcessor extends MessageProcessor {
  @Override
  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    try {
      logMessagePayload(m, c == null ? null : c.getName(), new LogFormatter());
      return true;
    } catch (IOException | LoggingException e) {
      throw new CircuitAbortException(e);
    }
  }
}
