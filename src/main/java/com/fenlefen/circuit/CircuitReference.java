/*
 * Holds a reference's own key, label and enabled flag, plus the key of the circuit it targets. The
 * circuit itself is supplied separately through setCircuit.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

/**
 * Structure to hold the reference to a circuit.
 *
 */
public class CircuitReference {

  public ESPK pk;
  public String label;
  private ESPK circuitPK;
  private Circuit circuit;
  public boolean isEnabled; 

  public String toString() {
    return "Circuit Reference [" + pk + "][" + label + "] points to [" + circuitPK + "]";
  }
  
  public CircuitReference(ESPK ref) {
    // A null key becomes ES_NULL_PK, so getCircuitPK and getContext never return null.
    circuitPK = ref == null ? EntityStore.ES_NULL_PK : ref;
  }
  
  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }
  
  /**
   * The message is ignored; this returns whatever setCircuit last stored, and null before that.
   */
  public Circuit getCircuit(Message m) throws CircuitAbortException {
    return circuit;
  }
  
  public ESPK getCircuitPK() {
    return circuitPK;
  }

  public void setCircuit(Circuit circuit) {
    this.circuit = circuit;
  }

  public Object getContext() {
    return circuitPK;
  }
}
