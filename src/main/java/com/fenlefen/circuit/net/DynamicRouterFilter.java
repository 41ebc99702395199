/*
 * Declares a routing filter for the framework: which message properties it reads and produces,
 * which classes serve as its processor and configuration panel, and that its only outcome is
 * success.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.common.util.PropDef;

import java.net.URI;

/**
 * Requires http.request.uri and generates the destination protocol, host and port. The processor
 * class is loaded by name.
 */
public class DynamicRouterFilter
  extends DefaultFilter
{
  protected void setDefaultPropertyDefs()
  {
    // The request URI is the one input; the three destination values are produced.
    this.reqProps.add(new PropDef("http.request.uri", URI.class));
    this.genProps.add(new PropDef("http.destination.protocol", String.class));
    this.genProps.add(new PropDef("http.destination.host", String.class));
    this.genProps.add(new PropDef("http.destination.port", String.class));
  }
  
  public Class getMessageProcessorClass() throws ClassNotFoundException
  {
    // A missing class surfaces here as ClassNotFoundException, not at compile time.
    return Class.forName("com.fenlefen.circuit.net.DynamicRouterProcessor");
  }
  
  public Class getConfigPanelClass() throws ClassNotFoundException
  {
    return Class.forName("com.fenlefen.client.manager.filter.net.DynamicRouterGUIFilter");
  }
  
  public int getPossibleOutcomes()
  {
    return CAN_SUCCEED;
  }
}
