package com.fenlefen.dwe;

import com.fenlefen.dwe.http.ServerTransaction;

import java.util.Map;

/**
 * A protocol the gateway serves requests in.
 */
public abstract class Protocol {
  /**
   * A connection that replays a request through this protocol's own listener. The request there
   * is processed with the given map as its message's context, so what its policies put there is
   * seen by the caller. A failure to connect is an UncheckedIOException.
   */
  public abstract CachedConnection getLoopbackConnection(Service service, ServerTransaction txn, Map<String, Object> context);
}
