/*
 * Declares the connect-to-URL filter: the message attributes it produces, the processor class that
 * runs it and the panel class that edits it, with both classes loaded by name at runtime.
 * Configuration is inherited unchanged from ConnectionFilter.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

public class ConnectToURLFilter extends ConnectionFilter {
   private final static String GUI_CLASS = "com.fenlefen.client.manager.filter.net.ConnectToURLGUIFilter";
   private final static String PROC_CLASS = "com.fenlefen.circuit.net.ConnectToURLProcessor";

   @Override
   protected void setDefaultPropertyDefs() {
      // Declared outputs; http.response.time is the one ConnectToURLProcessor writes after each
      // call.
      genProps.add(new PropDef("content.body", Body.class));
      genProps.add(new PropDef("http.headers", HeaderSet.class));
      genProps.add(new PropDef("http.response.status", int.class));
      genProps.add(new PropDef("http.response.info", String.class));
      genProps.add(new PropDef("http.response.version", String.class));
      genProps.add(new PropDef("http.response.time", String.class));
   }

   @Override
   public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
      super.configure(ctx ,  entity);
   }

   @Override
   public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
      // A missing class raises ClassNotFoundException, and a class of the wrong type raises
      // ClassCastException from asSubclass.
      return Class.forName(PROC_CLASS).asSubclass(MessageProcessor.class);
   }
   @Override
   public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
      return Class.forName(GUI_CLASS).asSubclass(FilterContainerImpl.class);
   }
   public int getPossibleOutcomes() {
      // Outcome bit flags combined with OR; the filter may end either way.
      return CAN_FAIL | CAN_SUCCEED;
   }
}
