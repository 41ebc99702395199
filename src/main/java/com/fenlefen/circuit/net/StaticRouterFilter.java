/*
 * Configures a static-routing filter: it declares the destination protocol, host and port as
 * String message properties, and loads its processor and configuration panel classes reflectively
 * by name, so neither class is referenced at compile time.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.VariablePropertiesFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class StaticRouterFilter extends VariablePropertiesFilter {
  private final static String GUI_CLASS = "com.fenlefen.client.manager.filter.net.StaticRouterGUIFilter";
  /**
   * Declares the three message properties the processor writes, as String values, so later filters
   * can expect them.
   */
  protected void setDefaultPropertyDefs(){
    genProps.add(new PropDef("http.destination.protocol",String.class));
    genProps.add(new PropDef("http.destination.host",String.class));
    genProps.add(new PropDef("http.destination.port",String.class));
  }

  public void configure(ConfigContext cfgContext, Entity entity) throws EntityStoreException {
    super.configure(cfgContext,entity);
  }

  public Class getMessageProcessorClass() throws ClassNotFoundException {
    // Class.forName resolves the name at call time; if the class cannot be loaded, the
    // ClassNotFoundException passes straight to the caller.
    return Class.forName("com.fenlefen.circuit.net.StaticRouterProcessor");
  }

  public Class getConfigPanelClass() throws ClassNotFoundException {
    return Class.forName(GUI_CLASS);
  }

  /**
   * One outcome, since StaticRouterProcessor.invoke always returns true.
   */
  public int getPossibleOutcomes() {
    return CAN_SUCCEED;
  }
}
