/*
 * Defines a filter whose processor needs a message body under "content.body" and can only succeed.
 * The processor and configuration panel classes are looked up by name at runtime.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.mime.Body;

/**
 * Requires "content.body" and has a single outcome. The processor and GUI classes are loaded by
 * name.
 */
public class HTTPBodyParserFilter extends VariablePropertiesFilter {
  
  
  public HTTPBodyParserFilter() {
  }

  @Override
  public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
    // If the class is missing, the lookup throws ClassNotFoundException; asSubclass throws
    // ClassCastException if the class is not a MessageProcessor.
    return Class.forName("com.fenlefen.circuit.HTTPBodyParserProcessor").asSubclass(MessageProcessor.class);
  }  
  @Override
  public int getPossibleOutcomes() {
    return CAN_SUCCEED;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void setDefaultPropertyDefs() {
    reqProps.add(new PropDef("content.body", Body.class));
  }

  @Override
  public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
    return Class.forName("com.fenlefen.client.manager.filter.circuit.HTTPBodyParserGUIFilter").asSubclass(FilterContainerImpl.class);
  }
}
