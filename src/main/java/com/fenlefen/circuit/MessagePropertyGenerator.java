/*
 * Single-method contract that produces an Object value from a Message.
 */
package com.fenlefen.circuit;

public interface MessagePropertyGenerator
{
  public Object generate(Message m);
}
