package com.fenlefen.mime;

import com.fenlefen.common.util.StringTree;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A Content-Type value: a lower-case "type/subtype" and its parameters, whose names are
 * lower-case and keep their order. toString() gives the header form, e.g.
 * multipart/related; type="application/xop+xml"; boundary=b1.
 */
public class ContentType
{
	/**
	 * The specification the type is written under; MIME is the only one.
	 */
	public enum Authority
	{
		MIME
	}

	/** Parses a Content-Type header value; a value without "type/subtype" is a ParseException. */
	public static final HeaderParser PARSER = new HeaderParser()
	{
		public String getHeaderName()
		{
			return "Content-Type";
		}

		public Object parse(String value) throws ParseException
		{
			ContentType ct = new ContentType(Authority.MIME, value);
			String t = ct.type;
			int slash = t == null ? -1 : t.indexOf('/');
			if (slash <= 0 || slash == t.length() - 1 || t.indexOf('/', slash + 1) >= 0)
				throw new ParseException("invalid content type: " + value, 0);
			return ct;
		}
	};

	/** The same parser as PARSER. */
	public static final HeaderParser parser = PARSER;

	private static final String TSPECIALS = "()<>@,;:\\\"/[]?= \t";

	private final String type;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * Reads a header value leniently: the text before the first ';' is the type, and each later
	 * name=value (value plain or quoted) a parameter. A null value gives a null type.
	 */
	public ContentType(Authority authority, String value)
	{
		if (value == null)
		{
			type = null;
			return;
		}
		int semi = value.indexOf(';');
		type = (semi < 0 ? value : value.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
		int i = semi;
		while (i >= 0 && i < value.length())
		{
			// i is at a ';'
			int eq = value.indexOf('=', i + 1);
			int next = value.indexOf(';', i + 1);
			if (eq < 0 || (next >= 0 && next < eq))
			{
				i = next;
				continue;
			}
			String name = value.substring(i + 1, eq).trim().toLowerCase(Locale.ROOT);
			int v = eq + 1;
			while (v < value.length() && Character.isWhitespace(value.charAt(v)))
				v++;
			StringBuilder val = new StringBuilder();
			if (v < value.length() && value.charAt(v) == '"')
			{
				for (v++; v < value.length() && value.charAt(v) != '"'; v++)
				{
					if (value.charAt(v) == '\\' && v + 1 < value.length())
						v++;
					val.append(value.charAt(v));
				}
				i = value.indexOf(';', v);
			}
			else
			{
				i = value.indexOf(';', v);
				val.append(value.substring(v, i < 0 ? value.length() : i).trim());
			}
			if (name.length() > 0)
				params.put(name, val.toString());
		}
	}

	/**
	 * "type/subtype" without parameters.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * The part before the '/', e.g. "text" for text/xml.
	 */
	public String getMainType()
	{
		if (type == null)
			return null;
		int slash = type.indexOf('/');
		return slash < 0 ? type : type.substring(0, slash);
	}

	public Object get(String name)
	{
		return params.get(name.toLowerCase(Locale.ROOT));
	}

	public Object getOrDefault(String name, String defaultValue)
	{
		Object v = get(name);
		return v == null ? defaultValue : v;
	}

	public void put(String name, String value)
	{
		params.put(name.toLowerCase(Locale.ROOT), value);
	}

	/**
	 * Whether the type has an entry in the tree, directly or through a wildcard.
	 */
	public boolean matches(StringTree<String> types)
	{
		return types.find(type == null ? "" : type) != null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(type == null ? "" : type);
		for (Map.Entry<String, String> p : params.entrySet())
		{
			sb.append("; ").append(p.getKey()).append('=');
			String v = p.getValue();
			boolean quote = v.isEmpty();
			for (int i = 0; i < v.length() && !quote; i++)
				quote = TSPECIALS.indexOf(v.charAt(i)) >= 0 || v.charAt(i) < 32;
			if (quote)
				sb.append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			else
				sb.append(v);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ContentType && toString().equals(o.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
