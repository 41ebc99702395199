package com.fenlefen.dwe;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

/**
 * The gateway started in-process on a store, its listener on a free loopback port.
 */
public class Gateway {
  public static final HttpClient CLIENT = HttpClient.newHttpClient();
  public final Service service;
  public final int port;

  public Gateway(String store) throws Exception {
    port = freePort();
    System.setProperty("env.gateway.port", String.valueOf(port));
    // each start after the first in this JVM would wait 5 s before it makes the distributed caches
    System.setProperty("distributed.ehcache.cache.reload.pause.secs", "0");
    service = Service.start(new File(store));
  }

  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  public HttpRequest.Builder request(String path) {
    return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
  }

  public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The X-TransactionDetails JSON that QA reflect sends.
   */
  public static String details(HttpResponse<?> response) {
    return new String(Base64.getDecoder().decode(response.headers().firstValue("X-TransactionDetails").orElse("")));
  }
}
