package com.fenlefen.circuit.apikeys;

import com.fenlefen.circuit.Message;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;

/**
 * Puts an API key into an outbound REST request and signs the request.
 */
public interface AuthenticateRESTRequest {
  /**
   * The headers that go out with the message's request.
   */
  HeaderSet getHTTPHeaders(Message m);

  /**
   * Signs the request with the key and secret; false if it cannot be signed.
   */
  boolean sign(String apiKey, String apiSecret, Message m) throws IOException;

  /**
   * Puts the key into the request, as a header or a query parameter ("header" or "query") of the
   * given name; false if the place is unknown.
   */
  boolean setApiKey(Message m, String where, String name, String apiKey) throws IOException;
}
