package com.fenlefen.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Values keyed by string patterns, such as MIME types. A pattern is an exact string, or a prefix
 * followed by '*' ("text/*", or "*" for everything). find gives the value of the exact pattern, or
 * else of the longest wildcard prefix that matches.
 */
public class StringTree<T>
{
	private final boolean caseSensitive;
	private final Map<String, T> exact = new HashMap<String, T>();
	private final Map<String, T> prefixes = new HashMap<String, T>();

	/**
	 * @param caseSensitive false to match patterns regardless of case
	 */
	public StringTree(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	/**
	 * A tree that ignores case, as MIME types do.
	 */
	public StringTree()
	{
		this(false);
	}

	private String norm(String s)
	{
		return caseSensitive ? s : s.toLowerCase(Locale.ROOT);
	}

	/**
	 * Adds or replaces the value of a pattern.
	 */
	public void add(String pattern, T value)
	{
		pattern = norm(pattern);
		if (pattern.endsWith("*"))
			prefixes.put(pattern.substring(0, pattern.length() - 1), value);
		else
			exact.put(pattern, value);
	}

	/**
	 * The value of the most specific pattern that matches, or null.
	 */
	public T find(String s)
	{
		s = norm(s);
		T v = exact.get(s);
		for (int i = s.length(); v == null && i >= 0; i--)
			v = prefixes.get(s.substring(0, i));
		return v;
	}

	/**
	 * True when every pattern in the tree lies under the prefix, e.g. containsOnly("multipart/")
	 * holds for {"multipart/*", "multipart/related"} but not once "*" or "text/xml" is added.
	 */
	public boolean containsOnly(String prefix)
	{
		prefix = norm(prefix);
		for (String p : exact.keySet())
			if (!p.startsWith(prefix))
				return false;
		for (String p : prefixes.keySet())
			if (!p.startsWith(prefix))
				return false;
		return true;
	}
}
