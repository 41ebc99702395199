package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.security.ssl.SSLContext;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * HTTP/1.1 on the wire: start lines, header blocks and message bodies, for both the listener and
 * outbound calls.
 */
public class HTTPProtocol {
  /**
   * One line without its CR LF, or null at the end of the stream.
   */
  public static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n') {
      line.write(b);
    }
    if (b == -1 && line.size() == 0) {
      return null;
    }
    String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * Writes the start line and the header sets (null ones skipped), then the blank line.
   */
  public static void writeHead(OutputStream out, String startLine, HeaderSet... sets) throws IOException {
    out.write((startLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    for (HeaderSet h : sets) {
      if (h != null) {
        h.write(out, 0);
      }
    }
    out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * The body that the headers announce: chunked, or of Content-Length bytes; null if they announce
   * none.
   */
  public static InputStream bodyStream(InputStream in, HeaderSet headers) {
    String te = headers.getHeader("Transfer-Encoding");
    if (te != null && te.toLowerCase().contains("chunked")) {
      return new ChunkedInputStream(in);
    }
    String length = headers.getHeader("Content-Length");
    return length == null ? null : new LengthInputStream(in, Long.parseLong(length.trim()));
  }

  /**
   * Turns a connection to an HTTP proxy into a tunnel (CONNECT) to the host and port, then starts
   * TLS through it; the proxy's refusal is reported with its status. An empty or null
   * authorization sends no Proxy-Authorization.
   */
  public void tunnel(CachedConnection c, SSLContext ssl, String host, String port, String authorization) throws IOException {
    HeaderSet h = new HeaderSet();
    h.setHeader("Host", host + ":" + port);
    if (authorization != null && !authorization.isEmpty()) {
      h.setHeader("Proxy-Authorization", authorization);
    }
    writeHead(c.out, "CONNECT " + host + ":" + port + " HTTP/1.1", h);
    c.out.flush();
    String status = readLine(c.in);
    if (status == null) {
      throw new IOException("proxy closed the connection before the tunnel to " + host + ":" + port);
    }
    new HeaderSet().parseMIME(c.in);
    String[] parts = status.split(" ", 3);
    int code = parts.length > 1 && parts[1].matches("\\d{3}") ? Integer.parseInt(parts[1]) : 502;
    if (code / 100 != 2) {
      throw new HTTPProtocolException(code, "proxy refused the tunnel to " + host + ":" + port + ": " + status);
    }
    c.layer(ssl.createSocket(c.socket, host, Integer.parseInt(port)));
    c.host = host;
    c.port = Integer.parseInt(port);
  }

  /**
   * Reads up to a number of bytes, then reports the end of the stream; closing it leaves the
   * connection open.
   */
  static class LengthInputStream extends FilterInputStream {
    private long left;

    LengthInputStream(InputStream in, long length) {
      super(in);
      left = length;
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (left <= 0) {
        return -1;
      }
      int n = in.read(b, off, (int) Math.min(len, left));
      if (n < 0) {
        throw new IOException("connection closed before the end of the body");
      }
      left -= n;
      return n;
    }

    @Override
    public void close() {
    }
  }

  /**
   * Decodes a chunked body; the trailer after the last chunk is read and dropped.
   */
  static class ChunkedInputStream extends FilterInputStream {
    private long left;
    private boolean done;

    ChunkedInputStream(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (done) {
        return -1;
      }
      if (left == 0) {
        String size = readLine(in);
        if (size == null) {
          throw new IOException("connection closed in a chunked body");
        }
        left = Long.parseLong(size.split(";")[0].trim(), 16);
        if (left == 0) {
          String trailer;
          while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
            // dropped
          }
          done = true;
          return -1;
        }
      }
      int n = in.read(b, off, (int) Math.min(len, left));
      if (n < 0) {
        throw new IOException("connection closed in a chunked body");
      }
      left -= n;
      if (left == 0) {
        readLine(in);
      }
      return n;
    }

    @Override
    public void close() {
    }
  }
}
