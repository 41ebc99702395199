package com.fenlefen.security.ssl;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS settings of outbound connections: the certificates known for building chains, the trusted
 * CA certificates (the JDK's own when none are added), an identity (key and certificate) to
 * present, the cipher suites and the protocols left out.
 */
public class SSLContext {
  private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
  private final List<X509Certificate> caCertificates = new ArrayList<X509Certificate>();
  protected final Set<String> disabledProtocols = new LinkedHashSet<String>();
  private PrivateKey key;
  private X509Certificate[] chain;
  private String cipherList;
  private javax.net.ssl.SSLContext context;

  /**
   * A certificate that may complete the chain of the identity presented.
   */
  public synchronized void addCertificate(X509Certificate cert) {
    certificates.add(cert);
    context = null;
  }

  /**
   * A certificate trusted as the issuer of peers' chains.
   */
  public synchronized void addCaCertificate(X509Certificate cert) {
    if (cert == null) {
      throw new IllegalArgumentException("no CA certificate");
    }
    caCertificates.add(cert);
    context = null;
  }

  /**
   * The key and certificate presented to peers that ask for a client certificate; with no chain,
   * the chain is built from the known certificates by issuer.
   */
  public synchronized void setIdentity(PrivateKey key, X509Certificate cert, X509Certificate[] chain) {
    this.key = key;
    this.chain = chain != null ? chain : buildChain(cert);
    context = null;
  }

  private X509Certificate[] buildChain(X509Certificate cert) {
    List<X509Certificate> list = new ArrayList<X509Certificate>();
    for (X509Certificate c = cert; c != null && !list.contains(c);) {
      list.add(c);
      X509Certificate issuer = null;
      if (!c.getIssuerX500Principal().equals(c.getSubjectX500Principal())) {
        for (X509Certificate k : certificates) {
          if (k.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
            issuer = k;
          }
        }
      }
      c = issuer;
    }
    return list.toArray(new X509Certificate[list.size()]);
  }

  /**
   * "DEFAULT" (or null) keeps the JDK's suites; otherwise the suites named in the list
   * (separated by ':', ',' or blanks) that the JDK supports.
   */
  public synchronized void setCipherList(String list) {
    cipherList = list == null || list.trim().equalsIgnoreCase("DEFAULT") ? null : list.trim();
  }

  public synchronized void dispose() {
    context = null;
    key = null;
    chain = null;
    certificates.clear();
    caCertificates.clear();
  }

  private synchronized javax.net.ssl.SSLContext getContext() throws GeneralSecurityException, IOException {
    if (context == null) {
      KeyManagerFactory kmf = null;
      if (key != null) {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("id", key, new char[0], chain);
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
      }
      TrustManagerFactory tmf = null;
      if (!caCertificates.isEmpty()) {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        for (int i = 0; i < caCertificates.size(); i++) {
          ts.setCertificateEntry("ca" + i, caCertificates.get(i));
        }
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
      }
      javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
      c.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
      context = c;
    }
    return context;
  }

  /**
   * Starts TLS as a client over a connected socket and completes the handshake; the host is the
   * server name the peer is asked for.
   */
  public SSLSocket createSocket(Socket socket, String host, int port) throws IOException {
    SSLSocket s;
    String ciphers;
    try {
      s = (SSLSocket) getContext().getSocketFactory().createSocket(socket, host, port, true);
    } catch (GeneralSecurityException e) {
      throw new IOException("cannot set up TLS: " + e.getMessage(), e);
    }
    synchronized (this) {
      ciphers = cipherList;
    }
    s.setUseClientMode(true);
    List<String> protocols = new ArrayList<String>(Arrays.asList(s.getEnabledProtocols()));
    protocols.removeAll(disabledProtocols);
    s.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
    if (ciphers != null) {
      List<String> supported = Arrays.asList(s.getSupportedCipherSuites());
      List<String> chosen = new ArrayList<String>();
      for (String c : ciphers.split("[:,\\s]+")) {
        if (supported.contains(c)) {
          chosen.add(c);
        }
      }
      if (chosen.isEmpty()) {
        Trace.error("none of the ciphers '" + ciphers + "' is supported; the default ones are used");
      } else {
        s.setEnabledCipherSuites(chosen.toArray(new String[chosen.size()]));
      }
    }
    s.startHandshake();
    return s;
  }
}
