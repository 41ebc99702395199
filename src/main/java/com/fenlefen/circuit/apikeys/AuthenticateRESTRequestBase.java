/*
 * Adds an API key to an outbound REST request and, when a secret is given, signs the request with
 * HMAC-SHA256. Every method works on the message's "http.headers" set, which getHTTPHeaders
 * creates on first use, so setApiKey and sign write into the same headers. A key placed in the
 * query rewrites "http.request.uri" and, when "http.querystring" exists, adds to it as well.
 * stringToSign reads that same querystring and URI, so a query key is covered by the signature
 * only when setApiKey runs before sign and the querystring attribute exists.
 */
package com.fenlefen.circuit.apikeys;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Headers;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default signer. With a secret, the request gets a Date header and an X-Api-Signature header:
 * the base64 HMAC-SHA256, keyed by the secret, of verb, Host header, path, sorted query parameters
 * and date, one per line. With no secret, only the key is sent.
 */
public class AuthenticateRESTRequestBase implements AuthenticateRESTRequest {
  public static final String SIGNATURE_HEADER = "X-Api-Signature";

  @Override
  public HeaderSet getHTTPHeaders(Message m) {
    // The set is stored back on the message, so later calls for the same message get the same
    // object and see headers already set.
    HeaderSet headers = (HeaderSet) m.get("http.headers");
    if (headers == null) {
      headers = new HeaderSet();
      m.put("http.headers", headers);
    }
    return headers;
  }

  @Override
  public boolean setApiKey(Message m, String where, String name, String apiKey) throws IOException {
    if ("header".equalsIgnoreCase(where)) {
      getHTTPHeaders(m).setHeader(name, apiKey);
      return true;
    }
    if ("query".equalsIgnoreCase(where)) {
      URI uri = (URI) m.get("http.request.uri");
      String s = uri.getRawFragment() == null ? uri.toString() : uri.toString().substring(0, uri.toString().indexOf('#'));
      // "?" starts a new query and "&" extends one: "/p" with key "k" and value "v" becomes
      // "/p?k=v".
      s += (uri.getRawQuery() == null ? "?" : "&") + encode(name) + "=" + encode(apiKey);
      m.put("http.request.uri", URI.create(s));
      // Keeps the parsed parameters in step with the URI, so stringToSign includes the key.
      Headers params = (Headers) m.get("http.querystring");
      if (params != null) {
        params.addHeader(name, apiKey);
      }
      return true;
    }
    // Any other value, null included, ends up here because equalsIgnoreCase(null) is false.
    Trace.error("unknown API key location '" + where + "'");
    return false;
  }

  @Override
  public boolean sign(String apiKey, String apiSecret, Message m) throws IOException {
    // With no secret, nothing is added and true lets the request go on with only the key.
    if (apiSecret == null || apiSecret.isEmpty()) {
      return true;
    }
    HeaderSet headers = getHTTPHeaders(m);
    // The date is formatted once and used both in the header and in the signed text, so the two
    // match.
    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    headers.setHeader("Date", date);
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] sig = mac.doFinal(stringToSign(m, headers, date).getBytes(StandardCharsets.UTF_8));
      headers.setHeader(SIGNATURE_HEADER, Encoder.encodeNoLineBreaks(sig));
      return true;
    } catch (GeneralSecurityException e) {
      Trace.error(e);
      return false;
    }
  }

  /**
   * verb, Host, raw path, the query parameters as name=value (URL-encoded, sorted, joined by '&')
   * and the date, each on its own line.
   */
  protected String stringToSign(Message m, HeaderSet headers, String date) throws IOException {
    // Pairs are encoded before sorting, so the order follows the encoded text: "b=2" and "a=1"
    // join as "a=1&b=2". A repeated name adds one pair per value.
    List<String> pairs = new ArrayList<String>();
    Headers params = (Headers) m.get("http.querystring");
    if (params != null) {
      for (Iterator<String> names = params.getHeaderNames(); names.hasNext();) {
        String name = names.next();
        for (Iterator<String> values = params.getHeaders(name); values.hasNext();) {
          pairs.add(encode(name) + "=" + encode(values.next()));
        }
      }
    }
    Collections.sort(pairs);
    URI uri = (URI) m.get("http.request.uri");
    // A missing Host header or verb is concatenated as the text "null".
    return m.get("http.request.verb") + "\n" + headers.getHeader("Host") + "\n" + uri.getRawPath() + "\n"
        + String.join("&", pairs) + "\n" + date;
  }

  private static String encode(String s) throws IOException {
    // URLEncoder writes a space as '+'.
    return URLEncoder.encode(s, "UTF-8");
  }
}
