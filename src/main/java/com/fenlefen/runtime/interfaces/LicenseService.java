/*
 * Declares license checks for other modules: yes-or-no checks for client SDK, connector, server
 * and portal use, a feature lookup that may throw NotFoundException, and a usage marker.
 */
package com.fenlefen.runtime.interfaces;

import com.fenlefen.apiportal.api.connector.spi.ApiConnector;

import javax.ws.rs.NotFoundException;

/**
 * License interface
 */
public interface LicenseService {
	
	public boolean checkClientSDKLicense();
	
	public boolean checkConnectorLicense(ApiConnector connector);
	
	public boolean checkServerLicense();
	
	public boolean checkPortalLicense();
	
	public boolean hasLicenseFeature(String licenseFeatureName, String feature) throws NotFoundException;

	public void setMcAfeeUsed();
}
