/*
 * Describes the running process by identifiers, names, type, domain and host name;
 * ServiceHelper.getServiceInfo hands it to other modules.
 */
package com.fenlefen.runtime.interfaces;

/**
 * Basic service information about the current process.
 * 
 */
public interface ServiceInfo {
	public String getID();
	public String getGroupID();
	public String getServiceID();
	public String getTitle();
	public String getName();
	public String getGroupName();
	public String getType();
	public String getDomainID();
	public String getHostName();
}
