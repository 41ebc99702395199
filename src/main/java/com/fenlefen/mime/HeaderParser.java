package com.fenlefen.mime;

import java.text.ParseException;

/**
 * Parses the value of one named header into an object, e.g. ContentType.PARSER for Content-Type.
 * HeaderSet.getParsed looks the header up by getHeaderName().
 */
public interface HeaderParser
{
	String getHeaderName();

	Object parse(String value) throws ParseException;
}
