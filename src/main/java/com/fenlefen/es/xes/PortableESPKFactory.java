/*
 * Wraps a key's shorthand text in a key element, escaping ampersands first so the escapes added
 * for angle brackets are not escaped again; x<y becomes <key>x&lt;y</key>.
 */
package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

/**
 * Writes keys in their portable XML form.
 */
public class PortableESPKFactory {
  public static PortableESPKFactory newInstance() {
    return new PortableESPKFactory();
  }

  public String convertESPKToXML(EntityStore es, ESPK pk) {
    String key = PortableESPK.toPortableKey(es, pk).toShorthandString();
    return "<key>" + key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</key>";
  }
}
