/*
 * Picks a circuit per message from an ESPK stored under a configured property name, instead of
 * holding a fixed circuit. Global properties supply the key when no message is involved.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

public class SoftCircuitReference extends CircuitReference
{
  private String circuitRefProp;
  
  public SoftCircuitReference(String prop)
  {
    super(null);
    this.circuitRefProp = prop;
  }
  
  public String getProperty()
  {
    return this.circuitRefProp;
  }
  
  public Circuit getCircuit(Message m) throws CircuitAbortException
  {
    // A value under this property that is not an ESPK makes this cast throw ClassCastException.
    ESPK pk = (ESPK) m.get(circuitRefProp);
    
    // An unset property or the null key means no circuit, and null is returned rather than an
    // error.
    if ((pk == null) || EntityStore.ES_NULL_PK.equals(pk))
      return null;
    
    Circuit c = Service.getInstance().getLocalPack().getCircuit(pk);

    // A key the local pack cannot resolve aborts processing instead of being skipped.
    if (c == null)
      throw new CircuitAbortException("Unknown circuit for key " + pk);

    return c;
  }
  
  public ESPK getCircuitPK(GlobalProperties gp)
  {
    ESPK pk = null;
    
    if (gp != null)
      pk = (ESPK) gp.get(this.circuitRefProp);
    
    // Callers always get a key: ES_NULL_PK is returned when gp is null or the property is missing.
    return (pk == null) ? EntityStore.ES_NULL_PK : pk;
  }
  
  /**
   * Empty because the circuit is chosen per message from the property, so a fixed circuit has no
   * effect.
   */
  public void setCircuit(Circuit circuit)
  {
  }
  
  public Object getContext()
  {
    return this.circuitRefProp;
  }
  
}
