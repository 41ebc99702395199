/*
 * Sends the current message back to the calling client as the response. It closes an input stream
 * of content.body and sends a continue on the inbound transaction if there is one. It then lets
 * SetHTTPStatusProcessor record the status, and writes the response itself through HTTPPlugin only
 * when the system property sendResponseInReflect is true. Every I/O failure becomes a
 * CircuitAbortException.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class ReflectProcessor
  extends SetHTTPStatusProcessor
{ 
  public boolean invoke(Circuit c, Message m) throws CircuitAbortException
  {
    return invoke(m, getResponseCode(m));
  }
  
  public boolean invoke(Message m, int responseCode) throws CircuitAbortException
  {
    ServerTransaction txn = (ServerTransaction)m.get("http.client");
    
    Body root = (Body)m.get("content.body");
    if (root != null) {
      try {
        root.getInputStream(0).close();
      } catch (IOException e) {
        throw new CircuitAbortException("I/O error communicating with remote", e);
      }
    } else {
      Trace.debug("There is no content.body");
    }
    if (txn != null) {
      try {
        txn.sendContinue();
      } catch (IOException ioe) {
        throw new CircuitAbortException("I/O error communicating with remote", ioe);
      }
    }
    // Status code and reason text must be in the message before sendResponse writes it.
    boolean filterRc = super.invoke(m, responseCode);
    if (txn != null) {
      try {
        boolean sendResponseInReflect = false;
        // Read on every call; any value other than "true", in any letter case, leaves the response
        // to be sent elsewhere.
        String value = System.getProperty("sendResponseInReflect", "false");
        if (value != null) {
          sendResponseInReflect = Boolean.valueOf(value);
        }
        Trace.debug("sendResponseInReflect: " + sendResponseInReflect);
        if (sendResponseInReflect == true)
        {
          // A message already marked http.response.started gets no second response; the attempt is
          // only logged.
          if (!m.containsKey("http.response.started")) {
            HTTPPlugin.sendResponse(txn, m);
          } else {
            Trace.error( "Reflect filter failed to send multiple responses." );
          }  
        }
      } catch (IOException ex) {
        throw new CircuitAbortException("I/O error sending response", ex);
      }
    }
    return filterRc;
  }
}
