package com.fenlefen.security.ssl;

import com.fenlefen.trace.Trace;

/**
 * The TLS settings of a client, with options that leave protocols out: "nosslv3", "notlsv1",
 * "notlsv1_1", "notlsv1_2", "notlsv1_3".
 */
public class ClientSSLContext extends SSLContext {
  public ClientSSLContext(String[] options) {
    for (String o : options) {
      String option = o.trim().toLowerCase();
      if (option.startsWith("no") && (option.startsWith("nossl") || option.startsWith("notls"))) {
        disabledProtocols.add(option.substring(2).replace("sslv", "SSLv").replace("tlsv", "TLSv").replace('_', '.'));
      } else if (!option.isEmpty()) {
        Trace.error("unknown SSL option '" + o + "' ignored");
      }
    }
  }
}
