/*
 * Runs a SimpleDB select query built from each message, gathers every page of the result, and
 * copies each returned attribute onto the message. filterAttached builds the query and consistency
 * selectors and one client that all invocations share. invoke stores the merged result and the
 * attributes, and returns false when the SDK throws AmazonClientException.
 */
package com.fenlefen.circuit.aws.simpledb;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.aws.AWSFactory;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

public class AttributeExtractSimpleDBProcessor extends MessageProcessor {
	AmazonSimpleDBClient sdbClient;
	protected Selector<String> query;
	protected Selector<Boolean> consistentRead;
	
	@Override
	public void filterAttached(ConfigContext ctx, Entity ent)
				throws EntityStoreException {
		super.filterAttached(ctx, ent);
		query = new Selector<String>(ent.getStringValue("query"),String.class) ;
		consistentRead = new Selector<Boolean>(ent.getStringValue("consistentRead"),Boolean.class) ;
		sdbClient = getSimpleDBClient(ctx, ent);
	}

	private AmazonSimpleDBClient getSimpleDBClient(ConfigContext ctx, Entity ent) throws EntityStoreException{
		// No client configuration entity is passed here, unlike the S3 and SQS clients built by
		// the other processors.
		return AWSFactory.createSimpleDBClient(ctx, AWSFactory.getCredentials(ctx, ent), null);
	}

	@Override
	public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
		String queryString = query.substitute(m);
		Trace.debug("running the query '" + queryString );
		try {
			SelectRequest selectRequest = new SelectRequest(queryString);
			selectRequest.setConsistentRead(consistentRead.substitute(m));
	        SelectResult result = sdbClient.select(selectRequest);
	        // a result comes a page at a time: the items of the later pages join the first page's
	        while (result.getNextToken() != null) {
	        	// withNextToken sets the token on the same request object, so each pass asks for
	        	// the page after the last one read. For example, three pages mean two extra calls;
	        	// the last call returns no token, which ends the loop.
	        	SelectResult page = sdbClient.select(selectRequest.withNextToken(result.getNextToken()));
	        	result.getItems().addAll(page.getItems());
	        	result.setNextToken(page.getNextToken());
	        }
	        if (Trace.isDebugEnabled()){
	        	Trace.debug("result form simpleDB: " + result);
	        }
	        m.put("aws.simpledb.result", result);
	        // store each attribute on the message as "<item>.<attribute>"
	        for (Item item: result.getItems()){
	        	Trace.debug("Item name " + item.getName());
	        	for (Attribute attrib: item.getAttributes()){
	        		Trace.debug("Attribute Name:  " + attrib.getName() + " value " + attrib.getValue());
	        		// For example, item user1 with attribute email gives the key user1.email. An
	        		// attribute name repeated within one item writes the same key again.
	        		m.put(item.getName() + "." + attrib.getName(),attrib.getValue());
	        	}
	        }
	    } catch (AmazonClientException e) {
			Trace.error(e);
			return false;
		}
		return true;
	}
}
