package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

public class InvocationContext {

  private Object context;
  final MessageProcessor lastChanceHandler;
  protected Circuit circuit;

  public InvocationContext(Object context, MessageProcessor lastChanceHandler, Circuit circuit) {
    this.context = context;
    this.lastChanceHandler = lastChanceHandler;
    this.circuit = circuit;
  }

  /**
   * With no circuit, getNext returns null.
   */
  public InvocationContext(Object context, MessageProcessor lastChanceHandler) {
    this(context, lastChanceHandler, null);
  }

  public void setContext(Object context) {
    this.context = context;
  }

  public Object getContext() {
    return context;
  }

  /**
   * Called before a circuit is invoked.
   * @param c the Circuit that is going to be invoked.
   */
  public void preCircuitCall(Circuit c, Message m) {
    /* A no-op */
  }

  /**
   * Called after a circuit has been invoked.
   * @param c the Circuit that has been invoked.
   */
  public void postCircuitCall(Circuit c, Message m) {
    /* A no-op */
  }

  /**
   * The circuit is handed out only once: the field is cleared after being read, so a second call
   * returns null unless circuit is set again.
   */
  public Circuit getNext(Message m) {
    try {
      return circuit;
    } finally {
      circuit = null;
    }
  }
}
