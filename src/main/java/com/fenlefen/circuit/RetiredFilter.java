/*
 * Filter type for retired filters whose processor, RetiredFilterProcessor, is loaded by name, so
 * every use fails.
 */
package com.fenlefen.circuit;

public abstract class RetiredFilter extends VariablePropertiesFilter { 
  private static final String PROCESSOR_CLASS = "com.fenlefen.circuit.RetiredFilterProcessor";
  
  /**
   * Just returns the {@link com.fenlefen.circuit.RetiredFilterProcessor} class.
   */
  public Class<?extends MessageProcessor> getMessageProcessorClass() 
    throws ClassNotFoundException {
    
    return Class.forName(PROCESSOR_CLASS).asSubclass(MessageProcessor.class);
  }
}
