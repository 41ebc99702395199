package com.fenlefen.common;

/**
 * Switches read from Java system properties (-Dname=true).
 */
public enum SystemProperty
{
	/** XML bodies are serialized from the document on every write rather than reusing the parsed bytes. */
	XMLBodySerializeAlways("com.fenlefen.XMLBodySerializeAlways");

	private final String name;

	SystemProperty(String name)
	{
		this.name = name;
	}

	/**
	 * True when the property is "true" in any case; false when absent.
	 */
	public boolean getBoolean()
	{
		return Boolean.getBoolean(name);
	}
}
