/*
 * Builds one Ehcache cache from a cache configuration entity and adds it to the given manager, all
 * inside the constructor; the object itself holds no state. Sizing, expiry, eviction and disk
 * settings come straight from entity fields. For entities of type DistributedCache it also
 * instantiates an RMI replicator factory and an RMI bootstrap loader factory by class name, then
 * attaches the listener and loader they produce.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.common.Config;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.File;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.distribution.RMIBootstrapCacheLoaderFactory;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;
import net.sf.ehcache.util.PropertyUtil;

public class CreateEhCacheFromEntity
{
	public CreateEhCacheFromEntity(CacheManager manager, Entity cacheEntity) throws EntityStoreException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		String name = cacheEntity.getStringValue("name");
		int maxElementsInMemory = cacheEntity.getIntegerValue("maxElementsInMemory");
		int maxElementsOnDisk = cacheEntity.getIntegerValue("maxElementsOnDisk");
		boolean eternal = cacheEntity.getBooleanValue("eternal");
		boolean overflowToDisk = cacheEntity.getBooleanValue("overflowToDisk");
		long timeToLiveSeconds = cacheEntity.getLongValue("timeToLiveSeconds");
		long timeToIdleSeconds = cacheEntity.getLongValue("timeToIdleSeconds");
		boolean diskPersistent = cacheEntity.getBooleanValue("diskPersistent");
		int diskExpiryThreadIntervalSeconds = cacheEntity.getIntegerValue("diskExpiryThreadIntervalSeconds");
		int diskSpoolBufferSizeMB = cacheEntity.getIntegerValue("diskSpoolBufferSizeMB");
		String memoryStoreEvictionPolicy = cacheEntity.getStringValue("memoryStoreEvictionPolicy");
		
		// Every cache gets the same disk path, the tmp directory under the user configuration,
		// matching the disk store that CacheContainer configures.
		File file = new File(Config.getUserConf(), "tmp");
		String  path = file.toString();
		
		// The arguments are positional for this Cache constructor. The two nulls stand in the
		// event-listener and bootstrap-loader positions, which the distributed branch fills in
		// afterwards.
		Cache ehCache = new Cache(name, maxElementsInMemory, MemoryStoreEvictionPolicy.fromString(memoryStoreEvictionPolicy), overflowToDisk, path, eternal, timeToLiveSeconds, timeToIdleSeconds, diskPersistent, diskExpiryThreadIntervalSeconds, null, null, maxElementsOnDisk, diskSpoolBufferSizeMB);

		if (cacheEntity.getType().getName().equals("DistributedCache"))
		{
			String eventListenerClass = cacheEntity.getStringValue("eventListenerClass");

			// The configured class must be RMICacheReplicatorFactory or a subclass, or the cast
			// fails. Loading and instantiation errors propagate as the declared checked exceptions
			// to CacheContainer.
			RMICacheReplicatorFactory eventListenerFactory = (RMICacheReplicatorFactory) Class.forName(eventListenerClass).newInstance();

			String listenerProps = cacheEntity.getStringValue("eventListenerProperties");
			String listenerPropsSep = cacheEntity.getStringValue("eventListenerPropertySeparator");
			// The listener property string is split on the configured separator into Properties
			// for the factory.
			Properties listenerProperties = PropertyUtil.parseProperties(listenerProps, listenerPropsSep);

			CacheEventListener listener = eventListenerFactory.createCacheEventListener(listenerProperties);
			RegisteredEventListeners listeners = ehCache.getCacheEventNotificationService();

			listeners.registerListener(listener);

			String bootstrapClass = cacheEntity.getStringValue("bootstrapClass");

			RMIBootstrapCacheLoaderFactory bootstrapFactory = (RMIBootstrapCacheLoaderFactory) Class.forName(bootstrapClass).newInstance();

			String bootstrapProps = cacheEntity.getStringValue("bootstrapProperties");
			String boootstrapPropertySeparator = cacheEntity.getStringValue("boootstrapPropertySeparator");
			Properties bootstrapProperties = PropertyUtil.parseProperties(bootstrapProps, boootstrapPropertySeparator);

			BootstrapCacheLoader bootstrapCacheLoader = bootstrapFactory.createBootstrapCacheLoader(bootstrapProperties);
			ehCache.setBootstrapCacheLoader(bootstrapCacheLoader);
		}


		// Once added, the cache can be reached through CacheContainer.getCache by its configured
		// name.
		manager.addCache(ehCache);
		return;
	}
}
