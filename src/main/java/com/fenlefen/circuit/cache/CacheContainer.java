/*
 * Loadable module that owns the process-wide Ehcache CacheManager. configure reads the global
 * Ehcache settings and shuts down any previous manager. It then builds a configuration with peer
 * factories only when distributed caches exist, a disk store and a default cache, and creates the
 * manager. Next it adds one cache per Cache child entity and registers JMX MBeans. It publishes
 * itself as the static instance only at the very end, so getInstance returns null until a
 * configure call completes.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.common.Config;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.rmi.RMISocketConnectionTimeoutFactory;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.rmi.server.RMISocketFactory;
import java.util.Collection;

import javax.management.MBeanServer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.management.ManagementService;

public class CacheContainer implements LoadableModule 
{
	/**
	 * Shorthand path to the settings entity that supplies the global Ehcache options read in
	 * configure.
	 */
	private final String shkEhcacheConfig = 
		"/[SystemSettings]name=Default System Settings/[EhcacheConfiguration]name=Ehcache Configuration";

	CacheManager manager = null;
	boolean notifyCacheReplicators = false;

	private static CacheContainer instance = null;

	public static CacheContainer getInstance()
	{
		return instance;
	}
	
	public void unload()
	{
		if (manager != null)
		{
			Trace.debug("Calling shutdown on the cache manager");
			manager.shutdown();
		}
	}

	public void load(LoadableModule parent, String entityType)
	{
		// not yet implemented
	}

	public void configure(ConfigContext pack, Entity object) throws EntityStoreException
	{

		EntityStore store = pack.getStore();
		Entity ehcacheSettings = new ShorthandKeyFinder(store).getEntity(shkEhcacheConfig);	
		notifyCacheReplicators = ehcacheSettings.getBooleanValue("notifyCacheReplicators");

		// The old manager is shut down before the new one exists, so until the assignment below,
		// getCache still goes to the shut-down manager.
		unload();

		configureRMISocketFactory();

		Configuration conf = new Configuration();

		Collection<ESPK> distributedCaches = store.listChildren(object.getPK(), store.getTypeForName("DistributedCache"));
		// Peer provider and listener factories are added only when at least one DistributedCache
		// child exists. The class, property separator and property string of each come from the
		// global settings entity.
		if (distributedCaches != null && distributedCaches.size() > 0)
		{
			FactoryConfiguration<?> factoryConf = new FactoryConfiguration();
			factoryConf.setClass(ehcacheSettings.getStringValue("peerProviderClass"));
			factoryConf.setPropertySeparator(ehcacheSettings.getStringValue("peerProviderPropertySeparator"));
			factoryConf.setProperties(ehcacheSettings.getStringValue("peerProviderProperties"));
			conf.addCacheManagerPeerProviderFactory(factoryConf);

			factoryConf = new FactoryConfiguration();
			factoryConf.setClass(ehcacheSettings.getStringValue("peerListenerClass"));
			factoryConf.setPropertySeparator(ehcacheSettings.getStringValue("peerListenerPropertySeparator"));
			factoryConf.setProperties(ehcacheSettings.getStringValue("peerListenerProperties"));
			conf.addCacheManagerPeerListenerFactory(factoryConf);
		}

		// This is the same tmp directory under the user configuration that CreateEhCacheFromEntity
		// passes as each cache's disk path.
		File                            file = new File(Config.getUserConf(), "tmp");
		String                          diskStorePath           = file.toString();
		DiskStoreConfiguration          diskConf = new DiskStoreConfiguration();
		diskConf.setPath(diskStorePath);
		conf.addDiskStore(diskConf);

		CacheConfiguration cacheConf = new CacheConfiguration();
		cacheConf.setName("temp");
		conf.addDefaultCache(cacheConf);
		manager = new CacheManager(conf);

		// Runs after the new manager exists and before any cache is added, so on a reload the wait
		// falls between shutdown and re-creation.
		pauseBeforeReCreatingCaches(distributedCaches);

		EntityType type = store.getTypeForName("Cache");
		// Each reflective loading failure while building a cache is logged and rethrown as
		// EntityStoreException, which ends configure before instance is updated.
		for (ESPK cacheKey : store.listChildren(object.getPK(), type))
		{
			try
			{
				new CreateEhCacheFromEntity(manager, store.getEntity(cacheKey));
			}
			catch (InstantiationException e)
			{
				Trace.error(e);
				throw new EntityStoreException(e.getMessage(), e);
			}
			catch (IllegalAccessException e)
			{
				Trace.error(e);
				throw new EntityStoreException(e.getMessage(), e);
			}
			catch (ClassNotFoundException e)
			{
				Trace.error(e);
				throw new EntityStoreException(e.getMessage(), e);
			}
		}

		// Register an ehcache JMX MBean
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// JMX registration errors are only logged; configure still goes on to publish the
			// instance.
			ManagementService.registerMBeans(manager, mbs, true, true, true, true);
		} catch(Throwable t) {
		    Trace.error(t);
		} 

		instance = this;
	}
	
	private void configureRMISocketFactory() {
		
		// Set up the RMI factory that has a connection timeout
		try{
			// RMISocketFactory.setSocketFactory succeeds only once per JVM, so a factory that is
			// already installed is left in place on reload.
			if (RMISocketFactory.getSocketFactory() == null){
				RMISocketFactory.setSocketFactory(new RMISocketConnectionTimeoutFactory());
			}
		} catch(Throwable t) {
		    Trace.error(t);
		}
	}

	// the first configure runs without a pause; later reloads wait before re-creating distributed caches
	private static boolean firstTime = true;
	/**
	 * The static flag makes the skip happen once per loaded class, not once per instance. The
	 * pause comes from the system property distributed.ehcache.cache.reload.pause.secs, with a
	 * default of 5, which gives Thread.sleep(5000). There is no pause when no distributed caches
	 * exist, and an interrupt ends the wait early.
	 */
	private void pauseBeforeReCreatingCaches(Collection<ESPK> distributedCaches){
		if(firstTime){
			firstTime = false;
			return;
		}

		if (distributedCaches != null && distributedCaches.size() > 0){
			int pause = Integer.parseInt(System.getProperty("distributed.ehcache.cache.reload.pause.secs", "5"));
			Trace.info("Distributed ehcache cache(s) found. Pausing: " + pause + " seconds before re-creating caches.");
			try {
				Thread.sleep(pause * 1000);
			} catch (InterruptedException ie) { };
		}
	}

	public Cache getCache(String name)
	{
		// Returns whatever the manager holds for the name; IsCachedAttributeProcessor treats null
		// as an unknown cache name.
		return manager.getCache(name);
	}
}
