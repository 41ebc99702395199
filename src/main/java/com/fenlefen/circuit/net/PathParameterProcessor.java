/*
 * Runtime side of PathParameterFilter: it keeps the attached filter and delegates each message to
 * PathParameterUtil.extractPathParams with the filter's template and parameter map, returning
 * false on a path mismatch.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

public class PathParameterProcessor extends MessageProcessor {
	private PathParameterFilter filter;

	@Override
	public void filterAttached(ConfigContext ctx, Entity e) throws EntityStoreException {
		super.filterAttached(ctx, e);
		// The filter is only available after attachment, so filterAttached must run before invoke.
		filter = (PathParameterFilter) getFilter();
	}

	public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		try {
			// Any throwable, such as a failed template substitution, is logged and rethrown as
			// CircuitAbortException, so errors abort the circuit instead of taking the fail
			// outcome.
			return PathParameterUtil.extractPathParams(filter.uriTemplate, filter.pathParams, m);
		} catch (Throwable t) {
			Trace.error(t);
			throw new CircuitAbortException(t);
		}
	}
}
