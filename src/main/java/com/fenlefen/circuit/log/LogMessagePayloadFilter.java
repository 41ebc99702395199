package com.fenlefen.circuit.log;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;

/**
 * The filter that a message's payload processor runs to log the message's payload.
 */
public class LogMessagePayloadFilter extends Filter {
  @Override
  public Class<? extends MessageProcessor> getMessageProcessorClass() {
    return LogMessagePayloadProcessor.class;
  }

  /**
   * This filter is built by the gateway, not configured by a user: it has no configuration panel.
   */
  @Override
  public Class<? extends FilterContainerImpl> getConfigPanelClass() {
    return null;
  }
}
