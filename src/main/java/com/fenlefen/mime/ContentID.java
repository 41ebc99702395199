package com.fenlefen.mime;

import java.text.ParseException;

/**
 * A Content-ID: the id without its angle brackets. toString() gives the header form "<id>".
 */
public class ContentID
{
	/** Parses a Content-ID header; the brackets are optional, an empty id is a ParseException. */
	public static final HeaderParser headerParser = new HeaderParser()
	{
		public String getHeaderName()
		{
			return "Content-ID";
		}

		public Object parse(String value) throws ParseException
		{
			String id = value.trim();
			if (containsAngleBrackets(id))
				id = id.substring(id.indexOf('<') + 1, id.lastIndexOf('>'));
			if (id.isEmpty())
				throw new ParseException("empty Content-ID", 0);
			return new ContentID(id);
		}
	};

	private final String id;

	public ContentID(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * True when a '<' comes before a later '>'.
	 */
	public static boolean containsAngleBrackets(String s)
	{
		int open = s.indexOf('<');
		return open >= 0 && s.lastIndexOf('>') > open;
	}

	@Override
	public String toString()
	{
		return "<" + id + ">";
	}
}
