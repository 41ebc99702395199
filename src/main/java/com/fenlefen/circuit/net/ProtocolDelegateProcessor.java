/*
 * Forwards the current request through a loopback connection of the message's protocol, adding
 * configured headers, and turns the reply into the message's response. filterAttached builds a map
 * from header name to value selector once, from the TransferAttribute children. invoke resolves
 * those selectors against each message, sends headers and body, reads the response into the
 * message, and then copies back the loopback circuit path.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.el.PropertyNotFoundException;

public class ProtocolDelegateProcessor extends MessageProcessor 
{
	/**
	 * Keyed by header name, so if two TransferAttribute children share a name, the later one
	 * replaces the earlier.
	 */
	Map<String, Selector<String>> httpHeaders = new HashMap<String, Selector<String>>();

	@Override
	public void filterAttached(ConfigContext ctx, Entity e) throws EntityStoreException 
	{
		super.filterAttached(ctx,e);

		Collection<ESPK> attributesPKs = ctx.listChildren(e.getPK(), ctx.getTypeForName("TransferAttribute"));
		for (ESPK pk : attributesPKs)
		{
			Entity att = ctx.getEntity(pk);

			Selector<String> wildValue = new Selector<String>(att.getStringValue("value"), String.class);
			httpHeaders.put(att.getStringValue("name"), wildValue);
		}
	}

	public boolean invoke(final Circuit c, final Message m) throws CircuitAbortException 
	{
		ServerTransaction txn = (ServerTransaction) m.get("http.client");
		Service service = Service.getInstance();
		
		// The loopback protocol attribute takes precedence over "dwe.protocol".
		Protocol protocol = (Protocol) m.get("dwe.protocol.loopback");
		if(null == protocol){
			protocol = (Protocol) m.get("dwe.protocol");
		}
		// pass context along circuit to proxy circuit
		Map<String, Object> syncMap = Collections.synchronizedMap(new HashMap<String, Object>(m));
		
		final CachedConnection serverConnection = protocol.getLoopbackConnection(service, txn, syncMap);
		final ClientTransaction transaction = new ClientTransaction(serverConnection, m.correlationId);

		m.put("dwe.pushresponse", Boolean.valueOf(true));
		
		/* setup a listener for the message completion event */
		m.addMessageListener(new MessageListenerAdapter() {
			@Override
			public void onMessageCompletion(Message m) {
				transaction.dispose();
				serverConnection.dispose();
			}
		});

		String verb = (String) m.get("http.request.verb");
		URI uri;
		try 
		{
			uri = txn.getTransactionURI();
		}
		catch (URISyntaxException e) {
			throw new CircuitAbortException("Error retrieving server transaction URI", e);
		}

		Body body = (Body) m.get("content.body");
		
		// send headers
		HeaderSet headers = (HeaderSet) m.get("http.headers");
		// A HeaderSet created here is not stored on the message.
		if (headers == null) headers = new HeaderSet();
		
		// add additional headers
		for (String httpHeaderName: httpHeaders.keySet())
		{
			Selector<String> wildValue = httpHeaders.get(httpHeaderName);

			try 
			{
				// A null value skips the header, and a PropertyNotFoundException is logged and
				// skips only that header. addHeader adds a value rather than replacing, so a
				// header of the same name already present stays alongside it.
				String value = wildValue.substitute(m);
				if (value != null) {
					if (Trace.isDebugEnabled())
						Trace.debug("ProtocolDelegateFilter: Adding HTTP header ["+httpHeaderName+"]=["+value+"]");
					headers.addHeader(httpHeaderName, value.toString());
				} else {
					if (Trace.isDebugEnabled())
						Trace.debug("ProtocolDelegateFilter: NOT Adding HTTP header ["+httpHeaderName+"] as the value is null");
				}
			} catch (PropertyNotFoundException pnfe) {
				Trace.error(pnfe);
			}
		}


		try 
		{
			transaction.sendHeaders(verb, uri.toString(), body, headers, null, true, false, true);

			service.inactive();
			if (body != null) transaction.sendBody(body, 4);

			// buildReply writes the reply into m; an IOException from sending or reading aborts
			// the circuit, and otherwise the result is always true.
			Response response = transaction.readResponse();
			response.buildReply(m, verb);
			
			// copy the loopback circuit path back to the message
			m.put("dwe.protocol.loopback.circuitpath", syncMap.get("dwe.protocol.loopback.circuitpath"));
			
			return true;
		}
		catch (IOException ioe) 
		{
			throw new CircuitAbortException("IO error communicating with remote", ioe);
		}
	}
}
