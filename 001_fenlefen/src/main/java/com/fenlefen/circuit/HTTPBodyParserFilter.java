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
   * 1 is CAN_SUCCEED only, so this filter reports no failure path.
   */
  public int getPossibleOutcomes() {
    return 1;
  }

  protected void setDefaultPropertyDefs()
  {
    // Every instance requires the message body as a Body.
    this.reqProps.add(new PropDef("content.body", Body.class));
  }
}
