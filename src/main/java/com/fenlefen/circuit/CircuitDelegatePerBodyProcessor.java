/*
 * Runs the delegated circuit once for each leaf body of the message, descending through compound
 * bodies depth first. Each leaf is placed in content.body before the circuit runs, and the
 * original body is put back afterwards whatever the outcome. A false result or excessive nesting
 * stops the walk.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class CircuitDelegatePerBodyProcessor extends CircuitDelegateProcessor{
	
	/**
	 * Walks nested bodies down to the configured maximum depth and runs the
	 * delegated circuit on each non-compound part.
	 */
	private boolean processBody(Body b, Message m, int depth) throws CircuitAbortException, IOException {
		// Depth counts enclosing compound bodies, with the top body at 0. With maxDepth 2, a leaf
		// inside three nested compounds reaches depth 3 and fails.
		if(depth > ((CircuitDelegatePerBodyFilter)getFilter()).maxDepth) {
			Trace.error("The message has exceeded the maximum depth allowed for nested bodies");
			return false;
		}
		if(b instanceof CompoundBody) {
			depth++;
			for(Body part : ((CompoundBody)b).getParts()) {
				if (!processBody(part, m, depth))
					return false;
			}	
		} else {
			if(Trace.isDebugEnabled()) {
				Trace.debug("Processing body: " + b.getContentType().getType() + " with content-id: " + b.getHeaders().getHeader("Content-Id"));
				Body parentBody = b.getParent();
				if(parentBody != null) {
					Trace.debug("Got body to be processed from: " + parentBody.getContentType().getType() + " with content-id: " + parentBody.getHeaders().getHeader("Content-ID"));
				}
			}
			if (!processBody(b, circuit, m)) 
				return false;
		}
		return true;
	}

	/**
	 * Sets the body as the message content and invokes the circuit on it.
	 */
	private boolean processBody(Body b, Circuit c, Message m) throws CircuitAbortException {
		m.put("content.body", b);
		return InvocationEngine.invokeCircuit(c, null, m);
	}

	public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		if (this.circuit == null) return false;
		Body b = (Body) m.get("content.body");
		try {
			// A message without a body has nothing to process and counts as success.
			if (b == null) return true;
			return processBody(b, m, 0);
		} catch (IOException exp) {
			Trace.error(exp);
			return false;
		} finally {
			// Restores the original body even after failure or an exception, since each leaf call
			// overwrote content.body.
			m.put("content.body", b);
		}
	}
}
