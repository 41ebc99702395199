/*
 * Adapts a Body to JavaMail's MimeMessage so mail code can read or write it. Headers are copied
 * from the body at construction, and content is streamed from the body instead of being held by
 * MimeMessage. The overridden content setters throw UnsupportedOperationException. writeTo emits
 * the body's own headers, then any message headers the body lacks, a blank line, and finally the
 * body bytes.
 */
package com.fenlefen.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class BodyMimeMessage extends MimeMessage
{
	private Body	body;
	
	public BodyMimeMessage(Session session, Body body) 
	{
		super(session);
		this.body       = body;
		try 
		{
			HeaderSet		hs = body.getHeaders();
		    // Each header is re-read through getHeader by name, so the message gets the value
		    // HeaderSet returns for that name.
		    for(Map.Entry<String, HeaderSet.HeaderEntry> entry : hs.entrySet()) {
	            addHeader(entry.getKey(), hs.getHeader(entry.getKey()));
	        }
			// Compound bodies get no encoding from the body; single parts restate theirs with
			// setHeader, which replaces any value addHeader copied.
			if (!(body instanceof CompoundBody)) 
			{
				String	encoding = body.getContentEncoding();
				if (encoding != null)
					setHeader("Content-Transfer-Encoding", encoding);
			}
		} 
		catch (MessagingException me) 
		{
		}
		
	}
	
	@Override
	protected InputStream getContentStream() throws MessagingException 
	{
		try 
		{
			// JavaMail expects the still-encoded bytes from getContentStream, so the body's
			// transfer encoding is kept on read.
			return body.getInputStream(Body.RETAIN_XFER_ENCODING_ON_READ);
		} 
		catch (IOException ioe) 
		{
			throw new MessagingException("failed to get body's input stream", ioe);
		}
	}

	@Override
	public String getContentType() throws MessagingException 
	{
		// Falls back to text/plain when the body has no content type.
		if (body.getContentType() == null)
			return "text/plain";
		else 
			return body.getContentType().getType();
	}

	@Override
	public synchronized DataHandler getDataHandler() throws MessagingException 
	{
		// Returns null; the content is reached only through the stream methods.
		return null;
	}

	@Override
	public int getLineCount() throws MessagingException 
	{
		// -1 is JavaMail's value for an unknown line count, and for an unknown size below.
		return -1;
	}

	@Override
	public int getSize() throws MessagingException
	{
		return -1;
	}

	@Override
	public void setContent(Multipart mp) throws MessagingException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setContent(Object o, String type) throws MessagingException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void setDataHandler(DataHandler dh) 
	throws MessagingException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setText(String text, String charset, String subtype)
	throws MessagingException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setText(String text, String charset)
	throws MessagingException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setText(String text) 
	throws MessagingException
	{
		throw new UnsupportedOperationException();
	}
	
    public InputStream getInputStream() throws IOException, MessagingException
    {
    	// Unlike getContentStream, this call decodes the transfer encoding and buffers the source
    	// before reading.
    	return body.getInputStream(0);
    }
    
    public void writeTo(OutputStream os, String[] list) throws IOException, MessagingException
    {
        // The header filter list is ignored; all headers are written.
        writeTo(os);
    }
    
    public void writeTo(OutputStream os) throws IOException, MessagingException
    {
    	final byte[]	COLONSPACE = ": ".getBytes();
      final byte[]	CRLF = "\r\n".getBytes();
    	HeaderSet		bodyHeaders = body.getHeaders();
        // Body headers come first and take precedence: a message header is written only when the
        // body set has no header of that name.
        bodyHeaders.write(os, 0);
        for(Enumeration<Header> headers = getAllHeaders(); headers.hasMoreElements() ; ) 
        {
        	Header   	header = headers.nextElement();
        	String   	name = header.getName(); 
        	if (!bodyHeaders.containsKey(name)) 
        	{
        		os.write(name.getBytes());
        		os.write(COLONSPACE);
        		os.write(header.getValue().getBytes());
        		os.write(CRLF);
        	}
        }    	
        // The blank line ends the header block before the body bytes.
        os.write("\r\n".getBytes());
        // write reads only CAN_INVALIDATE, PUSH_WRITE and WRITE_NO_CTE, so here it buffers a
        // source and encodes per the body's Content-Transfer-Encoding header.
        body.write(os, Body.RETAIN_XFER_ENCODING_ON_READ);
    }
}
