package com.fenlefen.store.cert;

import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.cert.PersonalInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The certificates of the running gateway's store: the entities of type "Certificate", anywhere
 * in the store, whose "content" field holds a PEM certificate and whose optional "key" field
 * holds its PEM (PKCS#8, "BEGIN PRIVATE KEY") private key.
 */
public class CertStore {
  private static CertStore instance;
  private final EntityStore store;

  private CertStore(EntityStore store) {
    this.store = store;
  }

  /**
   * The certificates of the store that the running gateway was started on.
   */
  public static synchronized CertStore getInstance() {
    Service service = Service.getInstance();
    if (service == null) {
      throw new IllegalStateException("the gateway is not started: no certificate store");
    }
    if (instance == null || instance.store != service.getStore()) {
      instance = new CertStore(service.getStore());
    }
    return instance;
  }

  /**
   * Every certificate of the store, in store order.
   */
  public Iterable<X509Certificate> getCerts() throws EntityStoreException {
    List<X509Certificate> certs = new ArrayList<X509Certificate>();
    collect(store.getRootPK(), certs);
    return certs;
  }

  private void collect(ESPK pk, List<X509Certificate> certs) throws EntityStoreException {
    for (ESPK child : store.listChildren(pk, null)) {
      Entity e = store.getEntity(child);
      if (e.getType().getName().equals("Certificate")) {
        certs.add(certificate(e));
      }
      collect(child, certs);
    }
  }

  /**
   * The certificate of a Certificate entity.
   */
  public X509Certificate getCertificate(ESPK pk) throws EntityStoreException {
    return certificate(store.getEntity(pk));
  }

  /**
   * The certificate and private key of a Certificate entity; null if it holds no key.
   */
  public PersonalInfo getPersonalInfo(ESPK pk) throws EntityStoreException {
    Entity e = store.getEntity(pk);
    String pem = e.getStringValue("key");
    if (pem == null || pem.trim().isEmpty()) {
      return null;
    }
    X509Certificate cert = certificate(e);
    try {
      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
      PrivateKey key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm()).generatePrivate(spec);
      return new PersonalInfo(cert, key);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new IllegalArgumentException("the key of " + pk + " is not a PEM PKCS#8 private key", ex);
    }
  }

  private static X509Certificate certificate(Entity e) {
    String pem = e.getStringValue("content");
    if (pem == null) {
      throw new IllegalArgumentException(e + " holds no certificate");
    }
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.trim().replaceAll("(?m)^\\s+", "").getBytes(StandardCharsets.US_ASCII)));
    } catch (GeneralSecurityException ex) {
      throw new IllegalArgumentException("the content of " + e + " is not a PEM certificate", ex);
    }
  }
}
