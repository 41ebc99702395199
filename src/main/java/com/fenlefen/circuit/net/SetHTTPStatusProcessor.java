/*
 * Records an HTTP status on the message. The code comes from an Integer selector built from the
 * entity's httpResponseStatus field in filterAttached and evaluated per message. invoke stores it
 * as http.response.status, with HTTPPlugin's reason text as http.response.info. Subclasses call
 * the two-argument invoke with a code of their own.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class SetHTTPStatusProcessor
  extends MessageProcessor
{
	Selector<Integer> httpResponseStatus;
	
	@Override
	public void filterAttached(final ConfigContext ctx, final Entity entity) throws EntityStoreException {
		super.filterAttached(ctx, entity);
		httpResponseStatus = new Selector(entity.getStringValue("httpResponseStatus"), Integer.class);
	}
  
  public void filterAttached(final ConfigContext ctx) {}
  
  public int getResponseCode(Message m) throws CircuitAbortException
  {
	  return httpResponseStatus.substitute(m);
  }
  
  public boolean invoke(Circuit c, Message m) throws CircuitAbortException
  {
    return invoke(m, getResponseCode(m));
  }
  
  public boolean invoke(Message m, int responseCode) throws CircuitAbortException
  {
    m.put("http.response.status", Integer.valueOf(responseCode));
    m.put("http.response.info", HTTPPlugin.getResponseText(responseCode));
    // The filter never fails here; true is returned in every case.
    return true;
  }
}
