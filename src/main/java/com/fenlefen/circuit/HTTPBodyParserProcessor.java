/*
 * Parses the body stored under "content.body" ahead of later filters, recursing depth-first into
 * every part of compound bodies with each parent parsed before its parts are listed. A null body
 * is skipped. An IOException becomes a CircuitAbortException, and otherwise invoke always returns
 * true.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;

import java.io.IOException;

public class HTTPBodyParserProcessor extends MessageProcessor {


  private static void parse(Body b) throws IOException {
    // always parse the outer node which may be a single-part MIME message
    b.parse();

    if (b instanceof CompoundBody) {
      for (Body part : ((CompoundBody)b).getParts()) {
        parse(part);
      }
    }
  }

  public static void parseBody(Body b) throws CircuitAbortException {
    if (b != null) {
      try {
        parse(b);
      }
      catch (IOException ioe) {
        throw new com.fenlefen.circuit.CircuitAbortException("cannot parse body", ioe);
      }
    }
  }

  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    Body b = (Body) m.get("content.body");
    parseBody(b);
    return true;
  }
}
