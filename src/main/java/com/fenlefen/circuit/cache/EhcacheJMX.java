/*
 * Registers the ehcache MBeans for CacheContainer's current manager when this class is first
 * initialized. Any failure, including no instance existing yet, is logged and not thrown.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.trace.Trace;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import net.sf.ehcache.management.ManagementService;

public class EhcacheJMX
{
	// Register an ehcache JMX MBean
	static {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ManagementService.registerMBeans(CacheContainer.getInstance().manager, mbs, true, true, true, true);
		} catch(Throwable t) {
			Trace.error(t);
		} 
	}
}
