/*
 * Read-only settings of a REST API service context, which CircuitService wraps in a filter
 * container.
 */
package com.fenlefen.runtime.interfaces;

public interface RESTAPIServiceContextInterface {
	
	public String getFilterName();
	public String getServiceNameSelector();
	public int getMetricsMask();
	public String getClientAttributeName();
	public boolean isCompositeService();	
}
