/*
 * Declares how other modules get core circuit processors: ones built from or matching MIME types,
 * a filter container wrapping a REST API service context, and two shared last-chance and payload
 * processors. The factory methods declare reflection exceptions, so callers must handle class
 * loading and instantiation failures.
 */
package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.mime.ContentType;

import java.util.List;

/**
 * Access to core circuit processors.
 */
public interface CircuitService {

	public MessageProcessor createMimeTypeProcessor(ConfigContext cfgCntx, Entity entity) throws InstantiationException, ClassNotFoundException, IllegalAccessException;
	public MessageProcessor createMatchMimeMessageProcessor(List<? extends ContentType> contentTypeList);
	public FilterContainerImpl createVapiServiceContextFilter(RESTAPIServiceContextInterface serviceContext) throws ClassNotFoundException, InstantiationException, IllegalAccessException;
	public MessageProcessor getLastChanceMessageProcessor();
	public MessageProcessor getPayloadProcessor();
}
