package com.fenlefen.mime;

import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MIME/HTTP headers. Names match case-insensitively and keep the spelling they were first added
 * with; names keep their insertion order and each may hold several values. A value may be any
 * object (a ContentType, a ContentID): its toString() is the header text, read when the header is.
 */
public class HeaderSet implements Headers
{
	/**
	 * One header name with its values.
	 */
	public static class HeaderEntry
	{
		private final String name;
		private final List<Object> values = new ArrayList<Object>();

		HeaderEntry(String name)
		{
			this.name = name;
		}
	}

	/** Keyed by the lower-cased name. */
	private final Map<String, HeaderEntry> entries = new LinkedHashMap<String, HeaderEntry>();

	private static String key(String name)
	{
		return name.toLowerCase(Locale.ROOT);
	}

	private void add(String name, Object value)
	{
		HeaderEntry e = entries.get(key(name));
		if (e == null)
			entries.put(key(name), e = new HeaderEntry(name));
		e.values.add(value);
	}

	private void set(String name, Object value)
	{
		entries.remove(key(name));
		add(name, value);
	}

	public void addHeader(String name, String value)
	{
		add(name, value);
	}

	public void addHeader(String name, ContentType value)
	{
		add(name, value);
	}

	public void setHeader(String name, String value)
	{
		set(name, value);
	}

	public void setHeader(String name, ContentType value)
	{
		set(name, value);
	}

	public void setHeader(String name, ContentID value)
	{
		set(name, value);
	}

	/**
	 * The first value of the name, or null.
	 */
	public String getHeader(String name)
	{
		HeaderEntry e = entries.get(key(name));
		return e == null || e.values.isEmpty() ? null : String.valueOf(e.values.get(0));
	}

	public Iterator<String> getHeaders(String name)
	{
		HeaderEntry e = entries.get(key(name));
		List<String> values = new ArrayList<String>();
		if (e != null)
			for (Object v : e.values)
				values.add(String.valueOf(v));
		return values.iterator();
	}

	public int getHeadersSize(String name)
	{
		HeaderEntry e = entries.get(key(name));
		return e == null ? 0 : e.values.size();
	}

	public Iterator<String> getHeaderNames()
	{
		List<String> names = new ArrayList<String>();
		for (HeaderEntry e : entries.values())
			names.add(e.name);
		return names.iterator();
	}

	public boolean hasHeader(String name)
	{
		return entries.containsKey(key(name));
	}

	public boolean containsKey(String name)
	{
		return hasHeader(name);
	}

	public void remove(String name)
	{
		entries.remove(key(name));
	}

	/**
	 * A snapshot keyed by header name as spelt when first added.
	 */
	public Set<Map.Entry<String, HeaderEntry>> entrySet()
	{
		Map<String, HeaderEntry> m = new LinkedHashMap<String, HeaderEntry>();
		for (HeaderEntry e : entries.values())
			m.put(e.name, e);
		return m.entrySet();
	}

	/**
	 * Parses the parser's header with it. An absent or unparsable header gives null.
	 */
	public Object getParsed(HeaderParser parser)
	{
		String value = getHeader(parser.getHeaderName());
		if (value == null)
			return null;
		try
		{
			return parser.parse(value);
		}
		catch (ParseException e)
		{
			if (Trace.isDebugEnabled()) Trace.debug("Unparsable header " + parser.getHeaderName() + ": " + value);
			return null;
		}
	}

	/**
	 * Moves the Content-* headers into a new set, which is returned.
	 */
	public HeaderSet separateContentHeaders()
	{
		HeaderSet content = new HeaderSet();
		for (Iterator<HeaderEntry> it = entries.values().iterator(); it.hasNext(); )
		{
			HeaderEntry e = it.next();
			if (key(e.name).startsWith("content-"))
			{
				content.entries.put(key(e.name), e);
				it.remove();
			}
		}
		return content;
	}

	/**
	 * Writes one "Name: value" CRLF line per value, without the blank line that ends a header
	 * block. The flags are not used.
	 */
	public void write(OutputStream os, int flags) throws IOException
	{
		os.write(toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Reads header lines up to and including the blank line that ends them (or the end of the
	 * stream), leaving the stream at the first content byte. Folded lines continue the header before
	 * them; lines without a colon are skipped.
	 */
	public void parseMIME(InputStream is) throws IOException
	{
		String name = null;
		StringBuilder value = null;
		String line;
		while ((line = readLine(is)) != null && line.length() > 0)
		{
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null)
			{
				value.append(line);
				continue;
			}
			if (name != null)
				addHeader(name, value.toString().trim());
			int colon = line.indexOf(':');
			if (colon <= 0)
			{
				name = null;
				continue;
			}
			name = line.substring(0, colon).trim();
			value = new StringBuilder(line.substring(colon + 1));
		}
		if (name != null)
			addHeader(name, value.toString().trim());
	}

	/**
	 * One line without its CR LF (or LF), or null at the end of the stream.
	 */
	private static String readLine(InputStream is) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = is.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (HeaderEntry e : entries.values())
			for (Object v : e.values)
				sb.append(e.name).append(": ").append(v).append("\r\n");
		return sb.toString();
	}
}
