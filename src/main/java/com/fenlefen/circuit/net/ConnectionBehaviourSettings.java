package com.fenlefen.circuit.net;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.declarative.FilterFactory;
import com.fenlefen.circuit.file.SaveToFileFilter;
import com.fenlefen.circuit.file.SaveToFileProcessor;
import com.fenlefen.circuit.proxy.ProxyServer;
import com.fenlefen.circuit.proxy.ProxyServerGroup;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper class for all the settings for the Connection Filter
 * 
 */
public class ConnectionBehaviourSettings {

	private Selector<Boolean> performRetries;
	private Selector<Boolean> slaBreachAsFailure;
	private Selector<Boolean> saveTransactionOnFailure;
	private Selector<Boolean> runPolicyOnConnectionFailure;
	private Selector<Boolean> transparentProxy;
	private Selector<Boolean> handleRedirects;
	private Selector<Boolean> viaProxy;
	private Selector<Boolean> sendReceivedContentHeaders;
	private Selector<Boolean> forwardClientHostHeader;
	private Selector<Integer> retryCountAttr;
	private Selector<Integer> retryLatencyAttr;

	/**
	 * Always allocated, so getRetryOn never returns null even when retries are disabled.
	 */
	private ConnectionRetryCriteria retryOn = new ConnectionRetryCriteria();
	private SaveToFileFilter saveToFileFilter;
	private SaveToFileProcessor saveToFileProcessor;
	private ProxyServer proxyServer;

	/**
	 * Create the settings from the configuration entity.
	 * 
	 * @param ctx
	 *            reference to the local config context
	 * @param entity
	 *            reference to the entity containing the config details
	 * @param connectionFilter
	 * 			  The Filter class we're configuring
	 * @throws EntityStoreException
	 *             thrown if any problems in the underlying store, eg. missing entitity
	 */
	public ConnectionBehaviourSettings(ConfigContext ctx, Entity entity, Filter connectionFilter) throws EntityStoreException {
		configure(ctx, entity, connectionFilter);
	}

	/**
	 * Configure/store the config settings from the entity as attributes for faster access
	 * 
	 * @param ctx
	 *            reference to the local config context
	 * @param entity
	 *            reference to the entity containing the config details
	 * @param connectionFilter
	 * @throws EntityStoreException
	 *             thrown if any problems in the underlying store, eg. missing entitity
	 */
	private void configure(ConfigContext ctx, Entity entity, Filter connectionFilter) throws EntityStoreException {

		// If we're doing retries read and store the retry details.
		performRetries = new Selector<Boolean>(entity.getStringValue("performRetries"), Boolean.class);
		// An expression is resolved per message, so its retry ranges and count and latency
		// selectors are read here too. When a fixed flag is false, retryCountAttr and
		// retryLatencyAttr stay null.
		if (performRetries.containsWildcards() || performRetries.substitute(Dictionary.empty)) {
			if (entity.containsKey("retryHTTPRanges")) {
				final Collection<ESPK> refs = entity.getReferences("retryHTTPRanges");
				for (ESPK pk : refs) {
					// Unset references in the list are skipped rather than looked up.
					if (pk != EntityStore.ES_NULL_PK) {
						final Entity refEntity = ctx.getEntity(pk);
						// Each referenced entity adds one inclusive range; for example,
						// startStatus 500 and endStatus 599 makes shouldRetry(503) true.
						retryOn.addStatus(refEntity.getIntegerValue("startStatus"), refEntity.getIntegerValue("endStatus"));
					}
				}
			}
			retryCountAttr = new Selector<Integer>(entity.getStringValue("retryCount"), Integer.class);
			retryLatencyAttr = new Selector<Integer>(entity.getStringValue("retryLatency"), Integer.class);
		}

		slaBreachAsFailure = new Selector<Boolean>(entity.getStringValue("slaBreachAsFailure"), Boolean.class);
		runPolicyOnConnectionFailure = new Selector<Boolean>(entity.getStringValue("runPolicyOnConnectionFailure"), Boolean.class);
		
		saveTransactionOnFailure = new Selector<Boolean>(entity.getStringValue("saveTransactionOnFailure"), Boolean.class);
		// The save-to-file child is created only when the flag resolves true at configuration
		// time, regardless of what later messages would select.
		if (saveTransactionOnFailure.substitute(Dictionary.empty)) {
			// save the transaction has been configured
			final Entity cfe = ctx.getEntity(entity.getPK(), "[SaveToFileFilter]");
			if (null != cfe) {
				try {
					saveToFileFilter = (SaveToFileFilter) FilterFactory.createFilter(ctx.getStore(), cfe);
					saveToFileFilter.configure(ctx, cfe);
					saveToFileProcessor = (SaveToFileProcessor) FilterContainerImpl.createFilterContainer(saveToFileFilter
							.getMessageProcessorClass(), saveToFileFilter, entity.getParentPK());
					saveToFileProcessor.filterAttached(ctx, saveToFileFilter.getEntity());
				} catch (Throwable t) {
					Trace.error("Problem configuring SaveToFileFilter for Connection Filter[" + cfe.getParentPK() + "]", t);
					saveToFileFilter = null;
					saveToFileProcessor = null;
				}
			}
		}

		// viaProxy remains null when the key is absent, so getViaProxy can return null and callers
		// must check for it.
		if(entity.containsKey("sendProxyMode")) {
			viaProxy = new Selector<Boolean>(entity.getStringValue("sendProxyMode"), Boolean.class);
		}
		
		// The null check must come first because viaProxy is only assigned when sendProxyMode
		// exists.
		if(viaProxy != null && viaProxy.substitute(Dictionary.empty) && entity.containsKey("proxyServer")) {
			ESPK proxyESPK = entity.getReferenceValue("proxyServer");
			if(!EntityStore.ES_NULL_PK.equals(proxyESPK)) {
				if(viaProxy.substitute(Dictionary.empty)) {
					// proxyServer is set only when proxy mode is on and a non-null proxy reference
					// is configured; otherwise it stays null.
					proxyServer = ProxyServerGroup.getInstance().getProxyServer(proxyESPK);
					
					// the destination is generated by the proxy rather than required from the message
					connectionFilter.getReqProps().remove(new PropDef("http.destination.host", String.class));
					// This relies on the destination definitions already being in the filter's
					// required set, and it changes that filter's property lists in place.
					connectionFilter.getReqProps().remove(new PropDef("http.destination.port", String.class));
					connectionFilter.getReqProps().remove(new PropDef("http.destination.protocol", String.class));
			        connectionFilter.getGenProps().add(new PropDef("http.destination.host", String.class));
			        connectionFilter.getGenProps().add(new PropDef("http.destination.port", String.class));
			        connectionFilter.getGenProps().add(new PropDef("http.destination.protocol", String.class));
				}
			}
		}
			
		sendReceivedContentHeaders = new Selector<Boolean>(entity.getStringValue("sendReceivedContentHeaders"), Boolean.class);
		transparentProxy = new Selector<Boolean>(entity.getStringValue("transparentProxy"), Boolean.class);
		// The debug check avoids evaluating the message string when debug tracing is off.
		if(transparentProxy.substitute(Dictionary.empty) && Trace.isDebugEnabled()) {
			Trace.debug("using transparent proxy");
		}

		handleRedirects = new Selector<Boolean>(entity.getStringValue("handleRedirects"), Boolean.class);
		forwardClientHostHeader = new Selector<Boolean>(entity.getStringValue("forwardClientHostHeader"), Boolean.class);
	}

	/**
	 * Ensure we deallocate any attached children
	 */
	public void filterDetached() {
		// Only the processor is detached; it is null when saving was not configured or its setup
		// failed.
		if (saveToFileProcessor != null) {
			saveToFileProcessor.filterDetached();
		}
	}

	/**
	 * Container class to define any HTTPStatusRanges that we should retry on
	 * in order for the retry policy to kick in.
	 * 
	 */
	static class ConnectionRetryCriteria {
		/**
		 * Null until the first addStatus call; shouldRetry treats null as an empty list and
		 * returns false.
		 */
		List<HTTPStatusRange> statusList;

		/**
		 * Create a ConnectionRetryCriteria instance with no statuses.
		 * 
		 */
		public ConnectionRetryCriteria() {
		}

		/**
		 * Determines if this list of status ranges contains the requested
		 * status code
		 * 
		 * @param httpStatusCode
		 *            the code to compare
		 * @return true if it is contained within one of the ranges, otherwise
		 *         false
		 */
		public boolean shouldRetry(int httpStatusCode) {
			if (null != statusList) {
				final Iterator<HTTPStatusRange> itr = statusList.iterator();
				while ((itr.hasNext())) {
					final HTTPStatusRange status = itr.next();
					// The first matching range wins, so overlapping or duplicate ranges do no
					// harm.
					if (status.inRange(httpStatusCode)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Adds a status range to the list of statuses that this list checks
		 * 
		 * @param status
		 *            list to add
		 */
		public void addStatus(HTTPStatusRange status) {
			if (null == statusList) {
				statusList = new ArrayList<HTTPStatusRange>();
			}
			statusList.add(status);
		}

		/**
		 * Adds a status range to the list of statuses that this list checks
		 * 
		 * @param startStatus
		 *            start range
		 * @param endStatus
		 *            end range
		 */
		public void addStatus(int startStatus, int endStatus) {
			addStatus(new HTTPStatusRange(startStatus, endStatus));
		}
	}

	/**
	 * Simple data class that holds the start/end of a range of http status
	 * codes.
	 * 
	 */
	static class HTTPStatusRange {
		private final int startStatus;
		private final int endStatus;

		/**
		 * This constructor essentially defines the range
		 * 
		 * @param startStatus
		 *            start range
		 * @param endStatus
		 *            end range
		 */
		public HTTPStatusRange(int startStatus, int endStatus) {
			this.startStatus = startStatus;
			this.endStatus = endStatus;
		}

		/**
		 * Determines if the specified status is within the configured range of
		 * the details set from the configuration details
		 * 
		 * @param status
		 *            status to compare against
		 * @return true if in range, otherwise false
		 */
		public boolean inRange(int status) {
			// Both ends are inclusive: 500..599 matches 500 and 599 but not 600. A range whose
			// start exceeds its end never matches.
			return (status >= startStatus) && (status <= endStatus);
		}
	}

	/**
	 * @return 1 if the performRetries flag is false, otherwise looks up the
	 *         number of retries to actually perform.
	 */
	public int getRetryCount(Message m) {
		// The value 1 here means a single attempt with no retries. The flag is re-evaluated per
		// message; retryCountAttr exists whenever the flag can be true.
		if (performRetries.substitute(m)) {
			return retryCountAttr.substitute(m);
		} else {
			return 1;
		}
	}

	/**
	 * @return the time to wait between retries.
	 */
	public int getRetryLatency(Message m) {
		// Returns 0, no wait, when retries are off. The same per-message versus configuration-time
		// rule applies as for getRetryCount.
		if (performRetries.substitute(m)) {
			return retryLatencyAttr.substitute(m);
		} else {
			return 0;
		}
	}

	/**
	 * @return the performRetries
	 */
	public Selector<Boolean> isPerformRetries() {
		return performRetries;
	}

	/**
	 * @return the retryOn
	 */
	public ConnectionRetryCriteria getRetryOn() {
		return retryOn;
	}

	/**
	 * @return the saveTransactionOnFailure
	 */
	public Selector<Boolean> isSaveTransactionOnFailure() {
		return saveTransactionOnFailure;
	}

	/**
	 * @return the slaBreachAsFailure
	 */
	public Selector<Boolean> isSlaBreachAsFailure() {
		return slaBreachAsFailure;
	}

	/**
	 * @return the runPolicyOnConnectionFailure
	 */
	public Selector<Boolean> isRunPolicyOnConnectionFailure() {
		return runPolicyOnConnectionFailure;
	}

	/**
	 * @return the saveToFileProcessor
	 */
	public SaveToFileProcessor getSaveToFileProcessor() {
		return saveToFileProcessor;
	}

	/**
	 * @return the handleRedirects
	 */
	public Selector<Boolean> isHandleRedirects() {
		return handleRedirects;
	}

	public Selector<Boolean> isTransparentProxy() {
		return transparentProxy;
	}
	
	public Selector<Boolean> getViaProxy() {
		return viaProxy;
	}
	
	public Selector<Boolean> getSendReceivedContentHeaders() {
		return sendReceivedContentHeaders;
	}

	public Selector<Boolean> isForwardClientHostHeader() {
		return forwardClientHostHeader;
	}

	public ProxyServer getProxyServer() {
		return proxyServer;
	}
}
