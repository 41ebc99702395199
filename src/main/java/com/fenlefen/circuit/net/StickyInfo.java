/*
 * Keeps a client pinned to one upstream server by storing that server's address in a cookie and
 * reading it back later. setHashInCookie packs the outbound connection's remote address as
 * host:port, and encode prefixes it with magicKey, scrambles it with the rot47 encoder and appends
 * an HMAC-SHA256 tag. getStickyConnectionIfInUse finds the cookie on a later request, decode
 * checks the tag and prefix, and the address is used to fetch a cached connection. The keys are
 * static and drawn fresh each time the class loads, so cookies issued before a reload no longer
 * decode.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.ConnectFailedException;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cayenne.conf.Rot47PasswordEncoder;
import org.apache.commons.lang.StringUtils;

/**
 * Isolate sticky connections management
 */
class StickyInfo {
  private static final Rot47PasswordEncoder rot47 = new Rot47PasswordEncoder();
  private static final String cookieKey;
  private static final String magicKey; // prefix marking a cookie value as ours
  private static final String MAC_ALGORITHM = "HmacSHA256";
  private static final char MAC_SEPARATOR = '.';
  private static final byte[] macKey = new byte[32];
  static {
    SecureRandom random = new SecureRandom();
    BigInteger bigIntKey = new BigInteger(64,random);
    cookieKey = bigIntKey.toString(2);
    magicKey = bigIntKey.toString(36);
    random.nextBytes(macKey);
  }

  private final Selector<String> cookieName, cookiePath,cookieDomain;
  private final Selector<Long> cookieExpiry;

  public StickyInfo(Entity conf) {
    this(conf.getStringValue("stickyCookieName"),conf.getStringValue("stickyCookieExpiry"),conf.getStringValue("stickyCookiePath"),conf.getStringValue("stickyCookieDomain"));
  }

  /**
   * Null or empty settings fall back to the name "unnamed", an expiry of 600000 ms (ten minutes),
   * and an empty path and domain, so no selector is null afterward.
   */
  StickyInfo(String cookieName,String cookieExpiry,String cookiePath,String cookieDomain) {
    this.cookieName = StringUtils.isNotEmpty(cookieName)? new Selector<>(cookieName,String.class): new Selector<>("unnamed",String.class);
    this.cookieExpiry = StringUtils.isNotEmpty(cookieExpiry)? new Selector<>(cookieExpiry,Long.class): new Selector<>("600000",Long.class);
    this.cookiePath = StringUtils.isNotEmpty(cookiePath)? new Selector<>(cookiePath,String.class): new Selector<>("",String.class);
    this.cookieDomain = StringUtils.isNotEmpty(cookieDomain)? new Selector<>(cookieDomain,String.class): new Selector<>("",String.class);
  }

  /**
   * The MAC is plain hex and never holds a dot, which is why decode can split at the last dot even
   * if the scrambled body contains one.
   */
  public String encode(String value){
    String body = rot47.encodePassword(magicKey+value,cookieKey);
    return body + MAC_SEPARATOR + mac(body);
  }
  /**
   * Returns null when the value is null, has no dot, carries a MAC that does not match its body,
   * or unscrambles to text without the magicKey prefix. The MAC is checked first, with a
   * constant-time comparison.
   */
  public String decode(String value){
    if (value == null)
      return null;
    int sep = value.lastIndexOf(MAC_SEPARATOR);
    if (sep < 0)
      return null;
    String body = value.substring(0, sep);
    byte[] expected = mac(body).getBytes(StandardCharsets.US_ASCII);
    byte[] actual = value.substring(sep + 1).getBytes(StandardCharsets.US_ASCII);
    if (!MessageDigest.isEqual(expected, actual))
      return null;
    String r = rot47.decodePassword(body,cookieKey);
    if (r.startsWith(magicKey))
      return r.substring(magicKey.length());
    return null;
  }

  /**
   * The 32-byte HMAC-SHA256 digest becomes 64 lowercase hex digits, high nibble first; a byte 0xA3
   * becomes "a3".
   */
  private static String mac(String body){
    try {
      Mac hmac = Mac.getInstance(MAC_ALGORITHM);
      hmac.init(new SecretKeySpec(macKey, MAC_ALGORITHM));
      byte[] digest = hmac.doFinal(body.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  // returns a cached connection to the host:port stored in the sticky cookie, or null
  final CachedConnection getStickyConnectionIfInUse(ConnectionCache connectionCache, HeaderSet clientRequestHeader, InetSocketAddress clientAddress, String targetScheme, boolean transparentProxy, Message msg) throws UnsupportedEncodingException {
    String incomingCookies = clientRequestHeader.getHeader("Cookie");
    if (incomingCookies != null) {
      // Each cookie with the configured name is tried in turn: the first that decodes and connects
      // is returned, a failed connect is logged and the loop continues, and null results if none
      // works.
      for (String cookie : incomingCookies.split(";")) {
        // Cookies after the first follow "; ", so each is trimmed before its name is compared.
        cookie = cookie.trim();
        if (cookie.startsWith(cookieName.substitute(msg) +"=")) {
          // An empty value gives an empty second element, which decodes to null.
          String stickyCookie[] = cookie.split("=", 2);
          String cookieValue = URLDecoder.decode(stickyCookie[1], "utf-8");
          String decoded = decode(cookieValue);
          Trace.debug("found Cookie '" + this.cookieName + "', decoded value '" + decoded + "'");
          if (decoded != null) {
            // Split at the last colon only, as an IPv6 address holds colons of its own.
            String hostAndPort[] = decoded.split(":(?=[^:]*$)");
            String stickyhost = hostAndPort[0], stickyport = hostAndPort.length > 1 ? hostAndPort[1] : "https".equalsIgnoreCase(targetScheme) ? "443" : "80";
            try {
              return connectionCache.getConnection(stickyhost, stickyport, clientAddress, transparentProxy, null);
            } catch (ConnectFailedException ex) {
              Trace.error("sticky connection failed to " + stickyhost + ":" + stickyport);
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Stores the address this transaction actually reached, so the same client's next request can be
   * routed back to that server.
   */
  final void setHashInCookie(ClientTransaction clientTransaction, ServerTransaction serverTransaction, Message msg) {
    InetSocketAddress addr = clientTransaction.getRemoteAddr();
    int remotePort = addr.getPort();
    String remoteHost = addr.getAddress().getHostAddress();
    Long expiry = cookieExpiry.substitute(msg); // ms
    long expiryTime = (expiry != null)? expiry.longValue(): 0;
    if (Trace.isDebugEnabled()) {
      Trace.debug("Set Cookie '" + cookieName.substitute(msg) + "' value to '" + remoteHost + ":" + remotePort + "', expires in " + expiryTime + " ms, path: " + ((cookiePath != null) ? cookiePath.substitute(msg) : null) + ", domain: " + ((cookieDomain != null) ? cookieDomain.substitute(msg) : null));
    }
    String cookieValue = encode(remoteHost + ":" + remotePort);
    // A null or non-positive expiry is sent as 0 rather than an absolute time; with the default
    // 600000 the cookie expires ten minutes after now, in epoch milliseconds.
    serverTransaction.setCookie(cookieName.substitute(msg), cookieValue, (cookiePath != null) ? cookiePath.substitute(msg) : null, (expiryTime > 0) ? System.currentTimeMillis() + expiryTime : 0, (cookieDomain != null) ? cookieDomain.substitute(msg) : null, false, false);
  }
}
