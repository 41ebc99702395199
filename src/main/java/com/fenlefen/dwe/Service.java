/*
 * Starts the gateway from a store file and answers the ServiceHelper queries of the modules it
 * runs. main passes its single argument to start, which builds a Service around the EntityStore,
 * publishes it as the static instance, and registers it with the CoreServiceRegistry. start then
 * loads and configures the root NativeModule, and only after that opens an HTTPPlugin for each
 * "HTTP" child of the root entity. stop closes those listeners and then unloads the root module.
 * Several helper methods answer with fixed values.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.FilterPathTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.runtime.interfaces.AccessLogService;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.runtime.interfaces.TrafficMonitorListener;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.system.MimeType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The running gateway, started from a store file: the root module and its children, the policies,
 * and the HTTP listeners of the root entity's "HTTP" children.
 */
public class Service implements ServiceHelper {
  /**
   * Set by start before the modules load, so module code run during configuration already gets
   * this service back; a later start replaces it.
   */
  private static Service instance;
  private final EntityStore store;
  /**
   * The same cipher is given to the SolutionPack and returned by getPasswordCipher.
   */
  private final PasswordCipher cipher = new PasswordCipher();
  private final SolutionPack pack;
  private final NativeModule root = new NativeModule();
  private final String id;
  private final List<HTTPPlugin> listeners = new ArrayList<HTTPPlugin>();
  /**
   * Static, so it is created by the first start and kept by later ones; getCircuitTracker needs
   * start to have run first.
   */
  private static FilterPathTracker pathTracker;

  private Service(EntityStore store) throws EntityStoreException {
    this.store = store;
    this.pack = new SolutionPack(store, cipher);
    this.id = store.getRootPK().toString();
  }

  public static void main(String[] args) throws Exception {
    // Any count other than one argument exits with status 2.
    if (args.length != 1) {
      System.err.println("usage: java com.fenlefen.dwe.Service <store file>");
      System.exit(2);
    }
    start(new File(args[0]));
    // A thread joining itself waits forever, which keeps main from returning while the listeners
    // serve.
    Thread.currentThread().join();
  }

  /**
   * Loads the store, configures the root module (which loads and configures its children in
   * loadorder), then opens the listeners; their paths build their policies.
   */
  public static synchronized Service start(File storeFile) throws EntityStoreException, IOException {
    Service s = new Service(new EntityStore(storeFile));
    // Publishing and registering come before root.load, so anything reaching the ServiceHelper
    // while the modules configure finds this service.
    instance = s;
    CoreServiceRegistry.getInstance().registerService(ServiceHelper.class, s);
    if (pathTracker == null) {
      pathTracker = new FilterPathTracker();
    }
    Entity rootEntity = s.store.getEntity(s.store.getRootPK());
    // The root is loaded with no parent and then configured with the pack as its ConfigContext;
    // SolutionPackModule casts that context back to SolutionPack.
    s.root.load(null, rootEntity.getType().getName());
    s.root.configure(s.pack, rootEntity);
    // The listeners are opened after configuration, so the policy bindings are already in place
    // when they build their policies; only direct children of the root are searched.
    for (ESPK pk : s.store.listChildren(rootEntity.getPK(), s.store.getTypeForName("HTTP"))) {
      s.listeners.add(new HTTPPlugin(s.pack, s.store.getEntity(pk)));
    }
    return s;
  }

  /**
   * Closes the listeners and unloads the modules.
   */
  public void stop() throws IOException {
    // The listeners are closed before the modules unload; neither instance nor the listeners list
    // is cleared.
    for (HTTPPlugin l : listeners) {
      l.close();
    }
    root.unload();
  }

  public static Service getInstance() {
    return instance;
  }

  public SolutionPack getLocalPack() {
    return pack;
  }

  public String getID() {
    return id;
  }

  @Override
  public String fileExtensionToMimeType(String fileExtension) {
    return MimeType.typeForExtension(fileExtension).getType();
  }

  @Override
  public EntityStore getStore() {
    return store;
  }

  @Override
  public PasswordCipher getPasswordCipher() {
    return cipher;
  }

  @Override
  public Circuit getLocalPackCircuit(ESPK espk) {
    return pack.getCircuit(espk);
  }

  @Override
  public CircuitTracker getCircuitTracker(Message msg) {
    return pathTracker.getCircuitTracker(msg);
  }

  /**
   * The "runtimeMonitoring" system setting.
   */
  @Override
  public boolean isRuntimeMonitoringEnabled() {
    // This gives false while no SystemSettings instance exists yet.
    return SystemSettings.getInstance() != null && SystemSettings.getInstance().getBooleanSetting("runtimeMonitoring");
  }

  /**
   * Each connection has a thread of its own, so a thread that waits on a call holds no other
   * work: there is nothing to mark.
   */
  @Override
  public void active() {
  }

  @Override
  public void inactive() {
  }

  @Override
  public ClassLoader getClassLoader(EntityStore store, ESPK pathToClassLoader, ClassLoader parent) {
    // The path is ignored and the parent is returned unchanged.
    return parent;
  }

  @Override
  public ClassLoader getClassLoader(EntityStore store, ESPK pathToClassLoader) {
    return Service.class.getClassLoader();
  }

  @Override
  public void addWorkItem(WorkItem item) {
    // Each item runs on a new thread of its own, with no pooling or limit.
    new Thread(item).start();
  }

  @Override
  public void createRemoteHostsFromStrings(ShorthandKeyFinder shorthand, Collection<String> strings) {
  }

  @Override
  public boolean checkEmtEnabled() {
    return false;
  }

  @Override
  public ServiceInfo getServiceInfo() {
    // The service info, the access logger and the traffic monitor listener are all null here.
    return null;
  }

  @Override
  public AccessLogService getAccessLogger() {
    return null;
  }

  @Override
  public TrafficMonitorListener getTrafficMonitorMessageListener() {
    return null;
  }

  @Override
  public void removeRemoteHost(String name) {
  }

  @Override
  public void updateRemoteHost(Map<String, String[]> properties, Map<String, String[]> attributes, List<Map<String, String[]>> facets,
      Map<String, String[]> certificateStatusCheckConfigurations, List<Map<String, String[]>> verifyCertNames) {
  }

  @Override
  public void notifyEmtTransactionComplete(URL url) {
  }

  @Override
  public UI getUI(String key, String passphrase) {
    // A new UI is returned on each call; the key and passphrase are not used.
    return new UI();
  }

  @Override
  public boolean isGlobalMetricsMonitoringEnabled() {
    return false;
  }

  @Override
  public String maintenanceOngoing() {
    return null;
  }

  @Override
  public String dumpCircuitPathPaths(Message msg, boolean printMetrics) {
    return null;
  }

  @Override
  public void logCircuitPathPaths(Message msg) {
  }

  @Override
  public Lock getReadLock() {
    return null;
  }
}
