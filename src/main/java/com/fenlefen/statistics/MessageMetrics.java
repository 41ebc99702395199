package com.fenlefen.statistics;

import com.fenlefen.circuit.Message;

/**
 * The metrics of one message, kept in its "statistics" attribute.
 */
public class MessageMetrics {
  private ResponseStatusRecord responseStatus;

  /**
   * Records the result of the message's policies (a ResponseStatusRecord status) and the category
   * of the filter that decided it. A message without metrics records nothing.
   */
  public static void setResponseStatus(Message m, int status, String category) {
    MessageMetrics metrics = (MessageMetrics) m.get("statistics");
    if (metrics != null) {
      metrics.responseStatus = new ResponseStatusRecord(status, category);
    }
  }
}
