/*
 * Filter definition that pairs ReflectProcessor with its configuration panel, both loaded by class
 * name, and adds content.body of type Body to the required properties inherited from
 * SetHTTPStatusFilter.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.mime.Body;

public class ReflectFilter
  extends SetHTTPStatusFilter
{  
  protected void setDefaultPropertyDefs()
  {
    super.setDefaultPropertyDefs();
    this.reqProps.add(new PropDef("content.body", Body.class));
  }
  
  public Class getMessageProcessorClass() throws ClassNotFoundException
  {
	return Class.forName("com.fenlefen.circuit.net.ReflectProcessor");
  }
  
  public Class getConfigPanelClass() throws ClassNotFoundException
  { 
    return Class.forName("com.fenlefen.client.manager.filter.util.ReflectGUIFilter");
  }

}
