/*
 * Builds a circuit in code by chaining the given containers in order. The first becomes start, and
 * each filter's success node is set to the next container.
 */
package com.fenlefen.circuit;

public class SyntheticCircuit extends CircuitImpl
{
  public static final FilterContainerImpl[] EMPTY_CONTAINER_ARRAY = new FilterContainerImpl[0];
  
  public SyntheticCircuit(String name, FilterContainerImpl... filters)
  {
    this.name = name;
    FilterContainerImpl prev = null;
    
    for (FilterContainerImpl fc : filters)
    {
      // If start is already set when construction reaches here, no container becomes start. Each
      // container is then only linked from its predecessor.
      if (start == null)
        start = fc;
      else
      {
        if (prev != null)
          prev.getFilter().setSuccessNode(fc);
      }

      prev = fc;
    }
  }
}
