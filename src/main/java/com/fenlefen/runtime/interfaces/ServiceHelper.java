package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.security.openssl.UI;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Utility class to share functionality between other modules.
 * Accessed through the CoreServiceRegistry.
 */
public interface ServiceHelper {
	
	/**
	 * Create remote hosts from their string forms.
	 */
	public void createRemoteHostsFromStrings(ShorthandKeyFinder shorthand, Collection<String> strings);
	
	/**
	 * Check if EMT is enabled.
	 */
	public boolean checkEmtEnabled();
	
	/**
	 * Add a work item 
	 */
	public void addWorkItem(WorkItem item);
	
	/**
	 * Return the entity store.
	 */
	public EntityStore getStore();
	
	/**
	 * Create a new classloader based on the path
	 * 
	 * @throws EntityStoreException
	 */
	public ClassLoader getClassLoader(EntityStore store, ESPK pathToClassLoader, ClassLoader parent) throws EntityStoreException;

	/**
	 * Create a new classloader based on the path
	 * 
	 * @throws EntityStoreException
	 */
	public ClassLoader getClassLoader(EntityStore store, ESPK pathToClassLoader) throws EntityStoreException;
	
	/**
	 * Return ServiceInfo object with information's about the current process
	 */
	public ServiceInfo getServiceInfo();
	
	/**
	 * Return a tracker to track 
	 * statistics within the message
	 */
	public CircuitTracker getCircuitTracker(Message msg);
	
	/**
	 * Return password cipher object
	 */
	public PasswordCipher getPasswordCipher();
	
	/**
	 * Return an AccessLogger object
	 * to manually handle access logging
	 */
	public AccessLogService getAccessLogger();
	
	/**
	 * Return the traffic monitor message listener.
	 */
	public TrafficMonitorListener getTrafficMonitorMessageListener();
	
 	/**
 	 * Get a runtime circuit by its ESPK.
 	 */
 	public Circuit getLocalPackCircuit(ESPK espk);
 	
 	/**
 	 * Remove a remote host based on a name.
 	 */
 	public void removeRemoteHost(String name);
	
	/**
	 * Create a remote host with properties.
	 */
	public void updateRemoteHost(Map<String, String[]> properties, Map<String, String[]> attributes, List<Map<String, String[]>> facets, Map<String, String[]> certificateStatusCheckConfigurations, List<Map<String, String[]>> verifyCertNames);
	
	/**
	 * Notify that the 	EMT transaction is completed.
	 */
	public void notifyEmtTransactionComplete(URL url);
	
	/**
	 * Convert a file extension to a mime type.
	 */
	public String fileExtensionToMimeType(String fileExtension);
	
	/**
	 * Mark an API Server is active.
	 */
	public void active();
	
	/**
	 * Get the UI for a key with a passphrase.
	 */
	public UI getUI(String key, String passphrase);
	
	/**
	 * Mark an API Server is inactive.
	 */
	public void inactive();
	
	/**
	 * Check if Global Metrics Monitoring is enabled.
	 */
	public boolean isGlobalMetricsMonitoringEnabled();
	
	/**
	 * Check if the runtime monitoring is enabled.
	 */
	public boolean isRuntimeMonitoringEnabled();
	
	/**
	 * Checks if a domain is in maintain mode / transition mode
	 */
	public String maintenanceOngoing();
	
	/**
	 * dump the CircuitPath Path (spath) to string in a nicer format, when the message has path info
	 * 
	 * @throws IOException
	 */
	public String dumpCircuitPathPaths(final Message msg, final boolean printMetrics) throws IOException;
	
	/**
	 * Dump the CircuitPath spath to a string and log the path.
	 * 
	 * @throws IOException
	 */
	public void logCircuitPathPaths(final Message msg) throws IOException;
	
	/**
	 * Return the read lock.
	 */
	public Lock getReadLock();
}
