package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

import java.util.Deque;
import java.util.LinkedList;

public class CircuitTracker {

  public FilterInvocation currFI;
  public FilterInvocation lastFI;
  public CircuitCallRecord currCR;
  public CircuitCallRecord first;
  
  private Deque<Object> clist = new LinkedList<Object>();

  /**
   * Saves the call record, then the filter invocation. pop restores them in reverse, so each push
   * needs exactly one pop.
   */
  public void push() {
    clist.push(currCR);
    clist.push(currFI);
  }
  
  public void pop() {
    currFI = (FilterInvocation)clist.pop();
    currCR = (CircuitCallRecord)clist.pop();
  }
  
  
  /**
   *  Creates a new circuit call record for the given call.  If there is a current
   *  filter invocation, the new record is added to that invocation's sub-path.
   */
  public void newCircuitCallRecord(Circuit circuit, boolean processorIntegral, Object refContext) {
       currCR = new CircuitCallRecord(circuit, processorIntegral, refContext);
       if (currFI != null) {
         currFI.addPath(currCR);
       }
  }

  /**
   * Follows next links from first, so first must be set.
   */
  public CircuitCallRecord getLastCallRecord() {
    CircuitCallRecord cr = first;
    while (cr.next != null) {
      cr = cr.next;
    }
    return cr;
  }
  /**
   *  Sets the current filter invocation object and adds a reference to it to
   *  the current call tracker's filter list.
   */
  public void setCurrentFilter(FilterInvocation fi) {
    currFI = fi;
    lastFI = currFI;
    // Requires a current call record to be set.
    currCR.path.add(fi);
  }
}
