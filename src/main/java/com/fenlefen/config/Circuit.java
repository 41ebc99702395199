package com.fenlefen.config;

import com.fenlefen.circuit.MessageProcessor;

/**
 * A configured policy: the filters it starts from and its fault handler.
 */
public interface Circuit {
  String getName();

  MessageProcessor getStartProcessor();

  FilterContainer getFaultHandler();

  /**
   * Null when the policy configured cleanly, else what went wrong.
   */
  String getErrorStatus();
}
