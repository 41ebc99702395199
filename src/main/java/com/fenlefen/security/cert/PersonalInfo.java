package com.fenlefen.security.cert;

import com.fenlefen.security.ssl.SSLContext;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate with its private key: an identity to present or to sign and decrypt with.
 */
public class PersonalInfo {
  public final X509Certificate certificate;
  public final PrivateKey privateKey;

  public PersonalInfo(X509Certificate certificate, PrivateKey privateKey) {
    this.certificate = certificate;
    this.privateKey = privateKey;
  }

  /**
   * Makes this the identity that the context presents; a null chain is built from the context's
   * certificates.
   */
  public void useForId(SSLContext ctx, X509Certificate[] chain) {
    ctx.setIdentity(privateKey, certificate, chain);
  }
}
