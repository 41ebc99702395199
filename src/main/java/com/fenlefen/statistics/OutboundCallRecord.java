package com.fenlefen.statistics;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * One call a message made to a back end: where to, for which service, how long it took and
 * whether it completed. Completed records join the gateway's recent calls (the last thousand),
 * which SLAs are checked against.
 */
public class OutboundCallRecord {
  private static final int KEPT = 1000;
  private static final Deque<OutboundCallRecord> recent = new ArrayDeque<OutboundCallRecord>();

  private final String serviceId;
  private final String target;
  private final String operation;
  private final String serviceName;
  private final long created = System.currentTimeMillis();
  private long duration;
  private boolean success;

  public OutboundCallRecord(MessageMetrics metrics, String serviceId, String scheme, String host, String port, URI uri, String operation, String namespace, String serviceName) {
    this.serviceId = serviceId;
    this.target = scheme + "://" + host + ":" + port + (uri == null ? "" : uri.getRawPath());
    this.operation = namespace == null ? operation : "{" + namespace + "}" + operation;
    this.serviceName = serviceName;
  }

  /**
   * Records the end of the call: the time from sending the request to the start of the response
   * (from this record's creation when there was no transaction or no response).
   */
  public void complete(IMetricsTransaction txn, boolean success) {
    long sent = txn == null ? 0 : txn.getTime(IMetricsTransaction.SENT + IMetricsTransaction.START);
    long answered = txn == null ? 0 : txn.getTime(IMetricsTransaction.RECEIVED + IMetricsTransaction.START);
    this.duration = sent > 0 && answered > 0 ? answered - sent : System.currentTimeMillis() - created;
    this.success = success;
    synchronized (recent) {
      recent.addFirst(this);
      if (recent.size() > KEPT) {
        recent.removeLast();
      }
    }
  }

  /**
   * The last completed calls, at most n, the latest first.
   */
  public static List<OutboundCallRecord> recent(int n) {
    List<OutboundCallRecord> list = new ArrayList<OutboundCallRecord>();
    synchronized (recent) {
      for (Iterator<OutboundCallRecord> it = recent.iterator(); it.hasNext() && list.size() < n;) {
        list.add(it.next());
      }
    }
    return list;
  }

  public long getDuration() {
    return duration;
  }

  @Override
  public String toString() {
    return serviceId + " " + serviceName + " " + operation + " -> " + target + " " + duration + "ms" + (success ? "" : " (failed)");
  }
}
