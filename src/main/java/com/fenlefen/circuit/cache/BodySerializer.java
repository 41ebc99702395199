/*
 * Turns a MIME body into one byte array holding its headers, a CRLF separator and its content, so
 * that a body can be stored as a serializable object. The constructor captures the bytes once.
 * getAsBody parses the headers back off the front of the same array and reads the rest as content.
 */
package com.fenlefen.circuit.cache;

import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class BodySerializer implements Serializable
{
	private final byte[] 	bodyContent;

	public BodySerializer(Body body) throws IOException
	{
		try (ByteArrayOutputStream out = new ByteArrayOutputStream())  //auto-closeable
		{
			writeBody(body, out);
			this.bodyContent = out.toByteArray();
		}
	}
	private void writeBody(Body body, OutputStream out) throws IOException {
		body.getHeaders().write(out, 0);
		
		// The blank line after the headers marks where they end, so parseMIME in getAsBody stops
		// there and leaves the stream at the first content byte.
		byte[] crlf = "\r\n".getBytes();
		out.write(crlf);
		
		body.write(out, 0);
	}
	public Body getAsBody() throws IOException {
		
		ByteArrayInputStream in = new ByteArrayInputStream(bodyContent);
		HeaderSet headers = new HeaderSet();
		
		headers.parseMIME(in);
		
		//try to recreate the content-type that was originally set
		//If no content-type is specified, default to XML UTF-8
		ContentType ct = (ContentType)headers.getParsed(ContentType.PARSER);
		// When the stored headers held no content type, text/xml in UTF-8 is used.
		if(ct == null)
			ct = Body.CT_TEXT_XML_UTF8;
		
		ContentSource cs = new InputStreamContentSource(in);
		return Body.create(headers, ct, cs);
	}
 
	public byte[] getBodyContent() {
		return bodyContent;
	}
}
