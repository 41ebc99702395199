package com.fenlefen.mime;

import java.util.Iterator;

/**
 * Named, multi-valued string fields: MIME/HTTP headers or form parameters.
 */
public interface Headers
{
	void addHeader(String name, String value);

	Iterator<String> getHeaderNames();

	/**
	 * The values of a name in the order added; empty when the name is absent.
	 */
	Iterator<String> getHeaders(String name);

	int getHeadersSize(String name);
}
