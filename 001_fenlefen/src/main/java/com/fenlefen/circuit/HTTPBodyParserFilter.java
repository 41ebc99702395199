/*
 * Configures a filter whose work is done by HTTPBodyParserProcessor, which is loaded by class
 * name.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.mime.Body;

public class HTTPBodyParserFilter extends VariablePropertiesFilter
{
  public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException
  {
    return Class.forName("com.fenlefen.circuit.HTTPBodyParserProcessor").asSubclass(MessageProcessor.class);
  }

  /**
   * CAN_SUCCEED only: this filter reports no failure path.
   */
  public int getPossibleOutcomes() {
    return CAN_SUCCEED;
  }

  protected void setDefaultPropertyDefs()
  {
    // Requires the content.body property, typed as Body.
    this.reqProps.add(new PropDef("content.body", Body.class));
  }
}
