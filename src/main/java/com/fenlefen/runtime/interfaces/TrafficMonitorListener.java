package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListener;

/**
 * Interface to handle traffic monitoring.
 * 
 */
public interface TrafficMonitorListener extends MessageListener {

  /**
   * Log the final payload
   */
  public void logFinalPayload(Message msg);
}
