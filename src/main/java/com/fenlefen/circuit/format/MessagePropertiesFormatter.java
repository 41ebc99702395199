package com.fenlefen.circuit.format;

/**
 * Turns the value of a message property into the text shown for it.
 */
public abstract class MessagePropertiesFormatter
{
	public abstract String displayFormat(Object value);
}
