/*
 * Evaluates the attached URLRewriteFilter's URL selector against each message and stores the
 * resulting URI as http.request.uri, then reports success.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;

import java.net.URI;

public class URLRewriteProcessor extends MessageProcessor {
  public URLRewriteProcessor() {}

  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    // The attached filter must be a URLRewriteFilter, or this cast fails.
    URLRewriteFilter urf = (URLRewriteFilter)getFilter();
    return invoke(c, m, urf);
  }

  public boolean invoke(Circuit c, Message m, URLRewriteFilter urf) {
    URI uri = urf.urlSelector.substitute(m);
    m.put("http.request.uri", uri);
    Trace.debug("URI has been set to "+uri);
    return true;
  }
}
