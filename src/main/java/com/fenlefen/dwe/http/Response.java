package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

/**
 * A response read by a ClientTransaction: status, headers and content (null when it has none).
 */
public class Response {
  public int code;
  public String text;
  public String version;
  public HeaderSet headers;
  public ContentSource content;
  /**
   * The transaction it answers, with its times and byte counts.
   */
  public ClientTransaction transaction;

  Response(ClientTransaction transaction, String version, int code, String text, HeaderSet headers, ContentSource content) {
    this.transaction = transaction;
    this.version = version;
    this.code = code;
    this.text = text;
    this.headers = headers;
    this.content = content;
  }

  /**
   * Puts the response into the message as what the policy sends back: http.response.status,
   * .info and .version, http.headers, and content.body (removed if the response has no content or
   * answers a HEAD request).
   */
  public void buildReply(Message m, String verb) {
    m.put("http.response.status", code);
    m.put("http.response.info", text);
    m.put("http.response.version", version);
    HeaderSet contentHeaders = headers.separateContentHeaders();
    m.put("http.headers", headers);
    if (content != null && !"HEAD".equalsIgnoreCase(verb)) {
      ContentType ct = (ContentType) contentHeaders.getParsed(ContentType.parser);
      m.put("content.body", Body.create(contentHeaders, ct != null ? ct : Body.CT_APP_OCTET_STREAM, content));
    } else {
      m.remove("content.body");
    }
  }
}
