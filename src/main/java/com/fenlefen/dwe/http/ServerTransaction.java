package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.mime.HeaderSet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One request received by the listener, and the response it owes.
 */
public class ServerTransaction {
  final CachedConnection connection;
  final String verb;
  final String rawURI;
  final String version;
  final HeaderSet headers;
  final HeaderSet cookies = new HeaderSet();
  private boolean continueSent;
  boolean responseSent;
  private ClientTransaction clientTransaction;

  ServerTransaction(CachedConnection connection, String verb, String rawURI, String version, HeaderSet headers) {
    this.connection = connection;
    this.verb = verb;
    this.rawURI = rawURI;
    this.version = version;
    this.headers = headers;
  }

  /**
   * Tells a client that waits with "Expect: 100-continue" to send its body; once at most.
   */
  public void sendContinue() throws IOException {
    if (!continueSent && !responseSent && "100-continue".equalsIgnoreCase(headers.getHeader("Expect"))) {
      connection.out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      connection.out.flush();
    }
    continueSent = true;
  }

  boolean isContinueOwed() {
    return !continueSent && "100-continue".equalsIgnoreCase(headers.getHeader("Expect"));
  }

  /**
   * The request body, asking the client for it (100 Continue) on the first read.
   */
  InputStream body(InputStream body) {
    return new FilterInputStream(body) {
      @Override
      public int read() throws IOException {
        sendContinue();
        return super.read();
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        sendContinue();
        return super.read(b, off, len);
      }
    };
  }

  /**
   * The request target as the client sent it.
   */
  public URI getTransactionURI() throws URISyntaxException {
    return new URI(rawURI);
  }

  public InetSocketAddress getRemoteAddr() {
    return (InetSocketAddress) connection.socket.getRemoteSocketAddress();
  }

  /**
   * Records the outbound call whose response this transaction relays.
   */
  public synchronized void via(ClientTransaction txn) {
    clientTransaction = txn;
  }

  /**
   * The outbound call recorded by via, null if none.
   */
  public synchronized ClientTransaction getClientTransaction() {
    return clientTransaction;
  }

  /**
   * Ends the outbound call, which this transaction no longer relays.
   */
  public synchronized void endClientTransaction(ClientTransaction txn) {
    if (txn != null) {
      txn.dispose();
    }
    if (clientTransaction == txn) {
      clientTransaction = null;
    }
  }

  /**
   * Adds a Set-Cookie header to the response, the value URL-encoded; expires is a time in
   * milliseconds, 0 for a cookie that ends with the browser session.
   */
  public void setCookie(String name, String value, String path, long expires, String domain, boolean secure, boolean httpOnly) {
    StringBuilder c = new StringBuilder(name).append('=');
    try {
      c.append(URLEncoder.encode(value, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    if (path != null) {
      c.append("; Path=").append(path);
    }
    if (expires > 0) {
      SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      c.append("; Expires=").append(f.format(new Date(expires)));
    }
    if (domain != null) {
      c.append("; Domain=").append(domain);
    }
    if (secure) {
      c.append("; Secure");
    }
    if (httpOnly) {
      c.append("; HttpOnly");
    }
    cookies.addHeader("Set-Cookie", c.toString());
  }
}
