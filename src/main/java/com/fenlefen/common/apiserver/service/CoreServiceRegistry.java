package com.fenlefen.common.apiserver.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of the running gateway, registered by the start under the interface they serve.
 */
public class CoreServiceRegistry {
  private static final CoreServiceRegistry instance = new CoreServiceRegistry();
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

  public static CoreServiceRegistry getInstance() {
    return instance;
  }

  public <T> void registerService(Class<T> type, T service) {
    services.put(type, service);
  }

  public Object getService(Class<?> type) {
    return services.get(type);
  }
}
