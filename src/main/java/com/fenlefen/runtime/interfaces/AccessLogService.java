package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.Message;

import java.util.Map;

/**
 * Logs messages into the access log.
 */
public interface AccessLogService {
	/**
	 * Collects the attributes from a message that are later passed to log.
	 */
	public Map<String,Object> getInitialMsgAtts(Message msg);
	public void log(Map<String,Object> msgAtts);
}
