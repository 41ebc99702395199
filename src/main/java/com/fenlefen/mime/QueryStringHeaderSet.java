package com.fenlefen.mime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The name/value pairs of a query string or form body. Names are case-sensitive and keep their
 * insertion order; a name may hold several values.
 */
public class QueryStringHeaderSet implements Headers
{
	/**
	 * One parameter name with its values.
	 */
	public static class QueryStringHeader
	{
		private final List<String> values = new ArrayList<String>();

		@Override
		public String toString()
		{
			return values.size() == 1 ? values.get(0) : values.toString();
		}
	}

	private final Map<String, QueryStringHeader> params = new LinkedHashMap<String, QueryStringHeader>();

	public void addHeader(String name, String value)
	{
		QueryStringHeader h = params.get(name);
		if (h == null)
			params.put(name, h = new QueryStringHeader());
		h.values.add(value);
	}

	/**
	 * The number of names.
	 */
	public int size()
	{
		return params.size();
	}

	/**
	 * The parameters by name.
	 */
	public Map<String, QueryStringHeader> getHeaders()
	{
		return params;
	}

	public Iterator<String> getHeaderNames()
	{
		return new ArrayList<String>(params.keySet()).iterator();
	}

	public Iterator<String> getHeaders(String name)
	{
		QueryStringHeader h = params.get(name);
		return h == null ? Collections.<String>emptyIterator() : new ArrayList<String>(h.values).iterator();
	}

	public int getHeadersSize(String name)
	{
		QueryStringHeader h = params.get(name);
		return h == null ? 0 : h.values.size();
	}

	public void purgeContent()
	{
		params.clear();
	}

	@Override
	public String toString()
	{
		return params.toString();
	}
}
