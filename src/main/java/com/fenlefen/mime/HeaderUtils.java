/*
 * Static helpers for multi-valued Headers such as query string parameters or HTTP headers. They
 * read and check values, copy headers, publish form parameters and headers as message attributes,
 * and encode download file names. get returns the first value stored under a name, and the
 * presence and value checks are built on it. The message-level helpers read the "content.body" and
 * "http.headers" attributes. setQueryString writes a form body into "http.raw.querystring" and
 * stores its parameters and the body itself under "http.querystring" and "form.body".
 */
package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.mail.internet.MimeUtility;

public class HeaderUtils
{
  /**
   * The constant name, "Q" or "B", is passed as the encoding argument to MimeUtility.encodeText,
   * selecting the RFC 2047 Q or B encoding.
   */
  public enum EncoderType
  {
    Q,
    B;
    
    @Override
    public String toString()
    {
      return super.toString().toUpperCase();
    }
  }
  
	/**
	 * Stops at the first name that has no value, logs it and returns false; an empty string counts
	 * as supplied, and an empty names list gives true.
	 */
	public static boolean containsRequiredFields(Headers queryString, String...names)
	{
		for (String name : names)
		{
			String value = get(queryString, name);
			
			if (value == null)
			{
				Trace.error("the required parameter '" + name + "' has not been supplied");
				return false;
			}
		}
		
		return true;
	}

	public static boolean containsRequiredFieldWithValue(Headers queryString, String name, String requiredValue)
	{
		String value = get(queryString, name);
		
		if (value == null)
		{
			Trace.error("the required parameter '" + name + "' has not been supplied");
			return false;
		}
		
		if (requiredValue.equals(value))
			return true;
		
		Trace.error("the  parameter '" + name + "' has value '" + value + "' and not the required value '" + requiredValue + "'");
		return false;
	}
	
	/**
	 * A missing value or an empty requiredValues list falls through to false, and a missing value
	 * shows as "null" in the log.
	 */
	public static boolean containsRequiredFieldWithValues(Headers queryString, String name, String...requiredValues)
	{
		String value = get(queryString, name);
		
		if (value != null)
		{
			for (String requiredValue : requiredValues)
			{
				if (requiredValue.equals(value))
					return true;
			}
		}
		
		Trace.error("the  parameter '" + name + "' has value '" + value + "' and not the required values '" + Arrays.toString(requiredValues) + "'");
		return false;
	}
	
	/**
	 * The match ignores case, unlike the required-value checks above, and a null expected value
	 * gives false.
	 */
	public static boolean containsHeaderWithValue(Headers queryString, String name, String value)
	{
		String actualValue = get(queryString, name);
		
		if (actualValue == null)
			return false;
		
		return actualValue.equalsIgnoreCase(value);
	}
	
	public static boolean containsHeader(Headers queryString, String name)
	{
		String actualValue = get(queryString, name);
		
		if (actualValue == null)
			return false;

		// Unlike containsRequiredFields, an empty first value counts as absent here.
		return (actualValue != null) && (actualValue.length() != 0);
	}
	
	public static String get(Headers queryString, String name)
	{
		if (queryString == null)
			return null;
		
		// Only the first of several values is returned; a null Headers or a null iterator gives
		// null.
		Iterator<String> values = queryString.getHeaders(name);
		
		if (values != null && values.hasNext())
			return values.next();
		
		return null;
	}
	
	public static String get(Headers queryString, String name, String defaultValue)
	{
		String value = HeaderUtils.get(queryString, name);
		
		if (value == null)
			return defaultValue;
		else
			return value;
	}
	
	public static String getRawQueryString(Headers qsParams)
	{
		StringBuffer rawQs = new StringBuffer();
		Iterator<String> names = qsParams.getHeaderNames();
		
		while (names.hasNext())
		{
			String name = names.next();
			
			Iterator<String> values = qsParams.getHeaders(name);
			
			while (values.hasNext())
			{
				// Nothing is URL encoded here, and "&" is appended unless this is the last value
				// of the last name, so names a=[1,2] and b=[3] give "a=1&a=2&b=3".
				rawQs.append(name + "=" + values.next() + ((names.hasNext() || values.hasNext()) ? "&" : ""));
			}
		}
		
		return rawQs.toString();
	}
	
	/**
	 * Values are added to destination, not replaced, so repeated names collect every value, and a
	 * null source changes nothing.
	 */
	public static void addAllHeaders(Headers source, Headers destination)
	{
		if (source != null)
		{
			Iterator<String> names = source.getHeaderNames();
			
			while (names.hasNext())
			{
				String name = names.next();
				
				Iterator<String> values = source.getHeaders(name);
				
				while (values.hasNext())
				{
					String value = values.next();
					
					destination.addHeader(name, value);
				}
			}
		}
	}

	public static void setQueryString(Message m, FormURLEncodedBody formBody)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			formBody.write(baos, 0);
			// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
			String raw = baos.toString();
			m.put("http.raw.querystring", raw);
			Trace.debug("Set the raw query string to: " + raw);
			
			m.put("http.querystring", formBody.getParameters());
			m.put("form.body", formBody);
			Trace.debug("Set the query string parameters.");
		}
		catch (IOException e)
		{
			Trace.error("Failed to write query string to output stream.");
			Trace.error(e.getMessage());
		}
	}
	
	public static void setQueryString(Message m, QueryStringHeaderSet queryString)
	{
		HeaderSet headers = (HeaderSet) m.get("http.headers");
		String ct = getContentType(m);
		ContentType contentType = new ContentType(ContentType.Authority.MIME, ct);
		
		// The flag false makes the body write names and values as stored, without URL encoding
		// them again.
		FormURLEncodedBody formBody = new FormURLEncodedBody(headers, contentType, queryString, false);
		
		setQueryString(m, formBody);
	}
	
	public static String getContentType(Message m)
	{
		// prefer the content type of the body, fall back to the headers
		Body root = (Body) m.get("content.body");
		
		if (root != null)
		{
			return root.getContentType().toString();
		}
		
		// With no body, only the "http.headers" attribute is copied, so this returns its
		// Content-Type header.
		HeaderSet headers = HeaderUtils.getHeaders(m, false);
		
		return headers.getHeader("Content-Type");
	}
	
	public static HeaderSet getHeaders(Message m, boolean ignoreBodyHeaders)
	{
		HeaderSet headers = new HeaderSet();
		
		// HTTP headers are copied first and body headers are added after them, so a name present
		// in both keeps both values.
		HeaderUtils.addAllHeaders((Headers)m.get("http.headers"), headers);
		
		if (!ignoreBodyHeaders)
		{
			Body root = (Body) m.get("content.body");
			
			if (root != null)
			{
				HeaderUtils.addAllHeaders(root.getHeaders(), headers);
			}
		}
		
		return headers;
	}
	
	public static void extractHeaderAttributes(Message m, Headers headers, String attrName)
	{
		Iterator<String> names = headers.getHeaderNames();
		
		while (names.hasNext())
		{
			String name = names.next();
			
			if (name != null && !name.equals(""))
			{
				Iterator<String> values = headers.getHeaders(name);
				
				// A name with several values becomes numbered attributes, so X=[a,b] under
				// attrName "h" gives "h.X.1"=a and "h.X.2"=b, while a single value gives plain
				// "h.X".
				if (headers.getHeadersSize(name) > 1)
				{
					int i = 1;
					
					while (values.hasNext())
					{
						String value = values.next();
						
						m.put(attrName + "." + name + "." + i, value);
						Trace.debug(attrName + "." + name + "." + i + " = " + value);
						i++;
					}
				}
				else
				{
					String value = values.next();
					m.put(attrName + "." + name, value);
					Trace.debug(attrName + "." + name + " = " + value);
				}
			}
		}
	}
	
	/**
	 * Encodes a file name for setting as a filename response header.
	 * 
	 * Internet Explorer user agents get the file name URL encoded,
	 * all other user agents get it MIME encoded with the default encoder.
	 */
	public static String encodeHeaderFileName(String fileName, String userAgent)
	{
		try
		{
			if (userAgent.indexOf("MSIE") >= 0)
			{
				return URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
			}
			else
			{
				// A null encoding lets MimeUtility choose between Q and B itself.
				return MimeUtility.encodeText(fileName, StandardCharsets.UTF_8.name(), null);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Trace.error("utf-8 encoding failed for filename '" + fileName + "'");
		}
		
		// If encoding fails, the file name is returned unchanged.
		return fileName;
	}
	
  /**
   * Encodes a file name for setting as a filename response header.
   * 
   * Internet Explorer user agents get the file name URL encoded.
   * 
   * Other user agents get it MIME encoded with the specified EncoderType
   * instead of the default encoder.
   */
  public static String encodeHeaderFileName(String fileName, String userAgent, EncoderType encoderType)
  {
    try
    {
      if (userAgent.indexOf("MSIE") >= 0)
      {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
      }
      else
      {
        // encoderType.toString() gives "Q" or "B", forcing that encoding instead of the one
        // MimeUtility would choose.
        return MimeUtility.encodeText(fileName, StandardCharsets.UTF_8.name(), encoderType.toString());
      }
    }
    catch (UnsupportedEncodingException e)
    {
      Trace.error("utf-8 encoding failed for filename '" + fileName + "'");
    }
    
    return fileName;
  }
}
