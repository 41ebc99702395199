package com.fenlefen.circuit.sla;

import com.fenlefen.statistics.OutboundCallRecord;

import java.util.List;

/**
 * A requirement of an SLA on the recent calls to back ends. Its one type, "responseTime": their
 * average time to answer, in milliseconds, is at most the limit.
 */
public class SLARequirement {
  private final String type;
  private final long limit;

  SLARequirement(String type, long limit) {
    if (!"responseTime".equals(type)) {
      throw new IllegalArgumentException("unknown SLA requirement type '" + type + "'");
    }
    this.type = type;
    this.limit = limit;
  }

  public String getType() {
    return type;
  }

  /**
   * True if the last calls, as many as the sample size, meet the requirement; true with no
   * calls yet.
   */
  public boolean isOk(int sampleSize) {
    List<OutboundCallRecord> calls = OutboundCallRecord.recent(sampleSize);
    long total = 0;
    for (OutboundCallRecord r : calls) {
      total += r.getDuration();
    }
    return calls.isEmpty() || total / calls.size() <= limit;
  }
}
