/*
 * Adapts a Body to JavaMail's MimeBodyPart so a body can sit inside a JavaMail multipart. Unlike
 * BodyMimeMessage, no headers are copied from the body at construction. Reading goes through the
 * body's streams, and writing merges headers the same way, with body headers taking precedence.
 * getContent, file attachment and the overridden content setters throw
 * UnsupportedOperationException.
 */
package com.fenlefen.mime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;

public class BodyMimePart extends MimeBodyPart
{
	private Body	body;
	
	public BodyMimePart(Body body) 
	{
		// The part's own header list is not filled from the body; writeTo writes the body's
		// headers directly.
		this.body       = body;
	}
	
	@Override
	public Object getContent() throws IOException, MessagingException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public DataHandler getDataHandler() throws MessagingException
	{
		return null;
	}
	
    public InputStream getInputStream() throws IOException, MessagingException
    {
    	// Flags of 0 decode the transfer encoding and buffer the source before reading.
    	return body.getInputStream(0);
    }

    public void attachFile(File file) throws IOException, MessagingException
    {
    	throw new UnsupportedOperationException();
    }
    
    public void attachFile(String file) throws IOException, MessagingException
    {
    	throw new UnsupportedOperationException();
    }
    
	@Override
	protected InputStream getContentStream() throws MessagingException 
	{
		try 
		{
			// The bytes stay encoded, as JavaMail expects from getContentStream.
			return body.getInputStream(Body.RETAIN_XFER_ENCODING_ON_READ);
		} 
		catch (IOException ioe) 
		{
			throw new MessagingException("failed to get body's part input stream", ioe);
		}
	}

	@Override
	public int getLineCount() throws MessagingException 
	{
		// -1 signals an unknown line count, and an unknown size below, to JavaMail.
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
	public void setContent(Object obj, String type) throws MessagingException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDataHandler(DataHandler dh) throws MessagingException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setText(String text) throws MessagingException
	{
		throw new UnsupportedOperationException();
	}
    
    public void writeTo(OutputStream os) throws IOException, MessagingException
    {
    	final byte[]	COLONSPACE = ": ".getBytes();
        final byte[]	CRLF       = "\r\n".getBytes();
    	HeaderSet		bodyHeaders = body.getHeaders();
        // Body headers first, then part headers whose names the body set lacks, then a blank line
        // and the body encoded per its Content-Transfer-Encoding header.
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
        os.write(CRLF);
        body.write(os, Body.RETAIN_XFER_ENCODING_ON_READ);
    }
}
