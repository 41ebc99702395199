/*
 * Circuit reference that resolves its target on each call from an entity key held in a named
 * message property, instead of holding a fixed circuit.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.config.Circuit;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.runtime.interfaces.ServiceHelper;

// circuit reference resolved at runtime from the key held in a message property
public class SoftCircuitReference extends CircuitReference {
  private String circuitRefProp;
  
  public SoftCircuitReference(String prop) {
    super(null);
    circuitRefProp = prop;
  }
  
  public String getProperty() {
    return circuitRefProp;
  }
  
  /**
   * A missing property or a null key means no circuit and returns null, while a key the service
   * helper cannot resolve aborts.
   */
  public Circuit getCircuit(Message m) throws CircuitAbortException {
    ESPK pk = (ESPK)m.get(circuitRefProp);
    if (pk != null && !EntityStore.ES_NULL_PK.equals(pk)) {
      Circuit c = ((ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class)).getLocalPackCircuit(pk);
      if (c == null)
        throw new CircuitAbortException("Unknown circuit for key " + pk);
      else
        return c;
    } else {
      return null;
    }
  }
  
  public ESPK getCircuitPK(GlobalProperties gp) {
    ESPK pk = null;
    
    if(gp != null)
      pk = (ESPK)gp.get(circuitRefProp);
    
    // Returns ES_NULL_PK instead of null when there are no global properties or the property is
    // unset.
    return (null == pk) ? EntityStore.ES_NULL_PK : pk;
  }
  
  /**
   * Ignored, because the target always comes from the property.
   */
  public void setCircuit(Circuit circuit) {}
  public Object getContext() { return circuitRefProp; }
}
