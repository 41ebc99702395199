/*
 * Builds an Ehcache CacheManager in code instead of from ehcache.xml, with RMI peer discovery over
 * multicast, an RMI peer listener, a disk store under the user configuration directory and a
 * default cache. It then adds one replicated cache named by cacheName. Subclasses read that cache
 * through getCache(cacheName).
 */
package com.fenlefen.circuit.cache.test;

import com.fenlefen.common.Config;

import java.io.File;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.RMIBootstrapCacheLoaderFactory;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public abstract class TestEhcacheProgramatically
{
  public TestEhcacheProgramatically()
  {
    FactoryConfiguration<?> factoryConf = new FactoryConfiguration();
    factoryConf.setClass("net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory");
    factoryConf.setPropertySeparator(",");
    // The properties are split on the separator set above. Peers are found automatically by
    // multicast to the given group and port, and timeToLive limits how far those packets travel.
    factoryConf.setProperties("peerDiscovery=automatic, multicastGroupAddress=230.0.0.1, multicastGroupPort=4446, timeToLive=32");
    
    Configuration conf = new Configuration();
    conf.addCacheManagerPeerProviderFactory(factoryConf);
    
    factoryConf = new FactoryConfiguration();
    // The peer listener gets no properties, so it runs on the factory's defaults.
    factoryConf.setClass("net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory");
    factoryConf.setPropertySeparator(",");
    
    conf.addCacheManagerPeerListenerFactory(factoryConf);
    
    // This is the same tmp directory that createCache uses as the cache's disk path.
    File file = new File(Config.getUserConf(), "tmp");
    String diskStorePath = file.toString();
    DiskStoreConfiguration diskConf = new DiskStoreConfiguration();
    diskConf.setPath(diskStorePath);
    conf.addDiskStore(diskConf);
    
    CacheConfiguration cacheConf = new CacheConfiguration();
    cacheConf.setName("temp");
    
    // The default cache only carries the name temp, and its other settings keep their defaults.
    conf.addDefaultCache(cacheConf);
    
    // createCache runs only after the manager exists, because addCache needs it. cacheName is
    // already set here, since field initializers run before this constructor body.
    manager = new CacheManager(conf);
    Cache cache = createCache();
    manager.addCache(cache);
  }
  
  public Cache getCache(String name)
  {
    return manager.getCache(name);
  }
  
  public Cache createCache() {
    String name = cacheName;
    int maxElementsInMemory = 100;
    int maxElementsOnDisk = 1000;
    boolean eternal = true;
    boolean overflowToDisk = true;
    long timeToLiveSeconds = 0L;
    long timeToIdleSeconds = 0L;
    boolean diskPersistent = true;
    int diskExpiryThreadIntervalSeconds = 120;
    int diskSpoolBufferSizeMB = 30;
    String memoryStoreEvictionPolicy = "LRU";
    File file = new File(Config.getUserConf(), "tmp");
    String diskStorePath = file.toString();
    
    // Eternal entries never expire, so the zero time-to-live and time-to-idle values have no
    // effect. Up to 100 elements stay in memory, least recently used ones overflow to disk up to
    // 1000, and the disk store is persistent. The null arguments leave the event listeners and
    // bootstrap loader unset at construction, and both are attached below.
    Cache ehCache = new Cache(name, maxElementsInMemory, MemoryStoreEvictionPolicy.fromString(memoryStoreEvictionPolicy), overflowToDisk, diskStorePath, eternal, timeToLiveSeconds, timeToIdleSeconds, diskPersistent, diskExpiryThreadIntervalSeconds, null, null, maxElementsOnDisk, diskSpoolBufferSizeMB);
    
    RMICacheReplicatorFactory factory = new RMICacheReplicatorFactory();
    
    Properties props = new Properties();
    props.put("replicateAsynchronously", "true");
    props.put("replicatePuts", "true");
    props.put("replicateUpdates", "true");
    props.put("replicateUpdatesViaCopy", "true");
    props.put("replicateRemovals", "true");
    // The replicator sends puts, updates and removals to peers asynchronously, and it sends
    // updates as copies rather than as invalidations.
    CacheEventListener listener = factory.createCacheEventListener(props);
    
    RegisteredEventListeners listeners = ehCache.getCacheEventNotificationService();
    listeners.registerListener(listener);
    
    RMIBootstrapCacheLoaderFactory bootstrapFactory = new RMIBootstrapCacheLoaderFactory();
    // Empty properties leave the bootstrap loader on its defaults, and it fills the cache from
    // peers when the cache starts.
    BootstrapCacheLoader bootstrapCacheLoader = bootstrapFactory.createBootstrapCacheLoader(new Properties());
    ehCache.setBootstrapCacheLoader(bootstrapCacheLoader);
    
    return ehCache;
  }
  
  /**
   * The same name is used both to create the cache and by subclasses to look it up.
   */
  String cacheName = "DistibutedCache";
  CacheManager manager = null;
}
