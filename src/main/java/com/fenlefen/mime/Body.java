/*
 * Abstract MIME body part that holds either decoded content (contentAvailable is true) or a raw
 * ContentSource with a transfer encoding, and converts between them on read and write. create
 * picks a subclass through factories registered by content-type pattern and attaches the source.
 * parse decodes the source into content. write and getInputStream either relay the source,
 * re-encode it, or serialize the content through a transfer-encoding stream. Every body registers
 * itself with the thread's Disposer, and dispose drops both source and content. Integer flags
 * steer buffering and encoding choices.
 */
package com.fenlefen.mime;

import com.sun.mail.util.QPDecoderStream;
import com.sun.mail.util.QPEncoderStream;
import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.common.util.StringTree;
import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.system.Base64EncodingOutputStream;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Body implements Disposable
{
	
	/**
	 * Output wrapper whose close and flush do nothing, so closing an encoder stacked on it
	 * finishes the encoding without closing or flushing the caller's stream.
	 */
	static class StopperStream extends FilterOutputStream
	{
		@Override
		public void close()
		{
			;
		}
		
		@Override
		public void flush()
		{
			;
		}
		
		/**
		 * Bulk writes are forwarded in one call instead of FilterOutputStream's default, which
		 * writes byte by byte.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
		}
		
		StopperStream(OutputStream os)
		{
			super(os);
		}
	}
	
	/**
	 * Input wrapper whose close does nothing, leaving the wrapped stream open.
	 */
	static class StopperInputStream extends FilterInputStream
	{
		@Override
		public void close()
		{
			;
		}
		
		StopperInputStream(InputStream is)
		{
			super(is);
		}
	}
	
	/**
	 * True when the body holds decoded content that writeContent can serialize; false when it has
	 * at most a source.
	 */
	public abstract boolean contentAvailable();
	
	/**
	 * Buffering applies only to an undecoded source, so a body that already has content raises an
	 * Error.
	 */
	public final void bufferInput() throws IOException
	{
		if (contentAvailable()) 
			throw new Error("attempt to buffer input for decoded body");
		source.buffer();
	}
	
	public final ContentSource getSource()
	{
		return source;
	}
	
	public final InputStream getInputStream(int flags) throws IOException
	{
		// A body with content is serialized with writeContent into a new ContentBuffer, by default
		// on every call. The old source is purged and the buffer becomes the source, so the
		// returned stream reflects the current decoded content.
		if (contentAvailable()) 
		{
			if (shouldGetInputStreamReCreateSource(flags))
			{
				ContentBuffer	content = new ContentBuffer();
				writeContent(content, flags);
				content.close();
				purgeSource();
				source = content.asSource();
			}
			return source.getInputStream();
		}
		// The source is buffered first unless the caller passes CAN_INVALIDATE.
		if ((flags & CAN_INVALIDATE) == 0) source.buffer();
		// RETAIN_XFER_ENCODING_ON_READ returns the raw encoded bytes; otherwise they are decoded
		// with the encoding recorded by initSource.
		return (flags & RETAIN_XFER_ENCODING_ON_READ) != 0 ? source.getInputStream() 
				                                                : inputStreamForXferEncoding(source.getInputStream(), sourceEncoding);
	}
	
	/**
	 * Subclass hook; the default makes getInputStream rebuild the source from content on each
	 * call.
	 */
	protected boolean shouldGetInputStreamReCreateSource(int flags) throws IOException
	{
		return true;
	}
	
	/**
	 * Subclass hook; when it returns true, parse buffers the source before reading it.
	 */
	protected boolean shouldParseBufferedSource() throws IOException
	{
		return false;
	}
	
	public static final byte[]						CRLF 										= "\r\n".getBytes();
	public static final ContentType   		CT_DEFAULT 							= new ContentType(ContentType.Authority.MIME, "application/octet-stream");
	public static final ContentType   		CT_TEXT_PLAIN 					= new ContentType(ContentType.Authority.MIME, "text/plain");
	public static final ContentType   		CT_APP_OCTET_STREAM 		= new ContentType(ContentType.Authority.MIME, "application/octet-stream");
	public static final ContentType   		CT_MULTIPART_RELATED 		= new ContentType(ContentType.Authority.MIME, "multipart/related");
	public static final ContentType   		CT_MULTIPART_FORM_DATA 	= new ContentType(ContentType.Authority.MIME, "multipart/form-data");
	public static final ContentType   		CT_APPLICATION_XML		 	= new ContentType(ContentType.Authority.MIME, "application/xml");
	public static final ContentType   		CT_XOP_APPLICATION_XML	= new ContentType(ContentType.Authority.MIME, "application/xop+xml");
	public static final ContentType   		CT_TEXT_XML_UTF8				= new ContentType(ContentType.Authority.MIME, "text/xml");
	public static final ContentType   		CT_TEXT_XML;
	public static final ContentType   		CT_APPLICATION_SOAP_XML;

	/**
	 * Adds the charset parameter to CT_TEXT_XML_UTF8 after construction; CT_TEXT_XML and
	 * CT_APPLICATION_SOAP_XML stay without parameters.
	 */
	static
	{
		CT_TEXT_XML_UTF8.put("charset", "utf-8");
		CT_TEXT_XML = new ContentType(ContentType.Authority.MIME, "text/xml");
		CT_APPLICATION_SOAP_XML = new ContentType(ContentType.Authority.MIME, "application/soap+xml");
	}

	private final ContentType 						contentType;
	private final HeaderSet     					headers;
	/**
	 * Raw, possibly transfer-encoded bytes; setSource purges the previous source before replacing
	 * it, and purgeSource clears the field.
	 */
	private       ContentSource				 		source;
	private				CompoundBody     				parent;
	/**
	 * Transfer encoding of the source, used to decode it on read and compared with the output
	 * encoding on write.
	 */
	private				String						   		sourceEncoding;

	/**
	 * Factories keyed by content-type pattern; the static block registers RawBody's factory under
	 * the pattern "*".
	 */
	private static StringTree<BodyFactory> 	factories = new StringTree<BodyFactory>(false);
	static
	{
		registerFactory("*", new RawBody.Factory());
	}

	public CompoundBody getParent()
	{
		return parent;
	}
	
	public HeaderSet getHeaders()
	{
		return headers;
	}

	public ContentType getContentType()
	{
		return contentType;
	}
	
	public String getContentId() 
	{
	   return getHeaders().getHeader("Content-Id");
	}
	
	public long getContentLength(int flags) throws IOException
	{
	  // With content, the length is measured by writing the body with the given flags into a byte
	  // counter, so it includes whatever transfer encoding those flags leave in place; otherwise
	  // the source's own length is used.
	  if (contentAvailable())
		{
			ByteCounterOutputStream   os = new ByteCounterOutputStream();
			write(os, flags);
			os.close();
			return os.getByteCount();
		}
		// A body with neither content nor source writes nothing.
		return getSource() == null ? 0 : getSource().getLength();
	}
	
	protected void setParent(CompoundBody parentBody) 
	{
	   parent = parentBody;
	}
	
	public static void registerFactory(String pattern, BodyFactory factory)
	{
		if (Trace.isDebugEnabled()) Trace.debug("Register Mime Body factory of type \"" + factory.getClass() + "\" for bodyparts of type \"" + pattern + "\"");
		factories.add(pattern, factory);
	}
	
	public static void fini()
	{
		factories = null;
	}
	
    public static Body create(HeaderSet headers, ContentType ct, ContentSource source)
    {
    	// A null content type falls back to application/octet-stream, and a null type string to
    	// empty, before the factory lookup. The source's encoding comes from the headers, or is
    	// null when no headers are given.
    	if (ct == null) ct = CT_DEFAULT;
    	String type = ct.getType();
    	if (type == null) type = "";
    	BodyFactory factory = factories.find(type);
    	if (Trace.isDebugEnabled()) Trace.debug("Handle type " + type + " with factory " + factory.getClass());
    	String encoding = (headers == null) ? null : headers.getHeader("Content-Transfer-Encoding");
    	// Trace indentation is entered before body construction and left in finally, so it stays
    	// balanced even when the factory throws.
    	Trace.indentEnter();
    	try
    	{
    		Body body       = factory.createBodypart(headers, ct);
    		if (source != null) body.initSource(source, encoding);
    		return body;
    	}
    	finally
    	{
    		Trace.indentLeave();
    	}
  	}

	protected Body(HeaderSet headerSet, ContentType mimeType)
	{
		// Without a header set, a new one is built that holds only Content-Type; a supplied set is
		// used as given.
		if (headerSet == null)
		{
			headers = new HeaderSet();
			headers.setHeader("Content-Type", mimeType);
		}
		else
		{
			headers = headerSet;
		}

		contentType = mimeType;
		// Each body is registered with the current thread's Disposer.
		Disposer.addDisposableForThread(this);
	}

	protected abstract void parse(InputStream is) throws IOException;
	
	public final void parse() throws IOException
	{
		// Returns at once if content is already available and throws NullPointerException when
		// there is no source. The transfer-decoding stream is closed after the subclass
		// parse(InputStream) finishes.
		if (contentAvailable()) return;
		if (source == null) throw new NullPointerException("No source set to parse " + getClass().getSimpleName());
		if (shouldParseBufferedSource()) source.buffer();
		InputStream sourceIs = source.getInputStream();
		if (sourceIs == null) throw new IOException("No content available to parse body");
		try (InputStream is = inputStreamForXferEncoding(sourceIs, sourceEncoding))
		{
			parse(is);
		}
	}
	
	final void setSource(ContentSource contentSource)
	{
		// The identity check means setting the same source again keeps it; a different source
		// purges the old one first.
		if (source == contentSource) return;
		purgeSource();
		source = contentSource;
	}
	
	public final void initSource(ContentSource contentSource, String encoding)
	{
		// The encoding is recorded only when the source actually changes, so passing the current
		// source with a new encoding leaves the old encoding in place.
		if (source == contentSource) return;
		setSource(contentSource);
		sourceEncoding = encoding;
	}

	public String getContentEncoding()
	{
		return headers.getHeader("Content-Transfer-Encoding");
	}

	private boolean is7bit(ContentType ct, String encoding)
	{
		// 7bit, quoted-printable and base64 count as 7-bit safe; a null encoding or any other
		// name, such as 8bit or binary, does not. The content type is not consulted.
		return (encoding != null) &&
			    (encoding.equalsIgnoreCase("7bit") ||
			     encoding.equalsIgnoreCase("quoted-printable") ||
			     encoding.equalsIgnoreCase("base64"));
	}

	private String get7BitEncodingForContentType(ContentType ct)
	{
		// Non-text types other than those starting with application/xml get base64. Text and XML
		// get 7bit when the charset contains "ascii" (e.g. us-ascii), and quoted-printable
		// otherwise, including when no charset is set.
		if (!ct.getMainType().equals("text") &&
		    !ct.getType().startsWith("application/xml")) return "base64";
		else
		{
			String charset = (String)ct.get("charset");
			if (charset != null && charset.toLowerCase().contains("ascii")) 
				return "7bit";
			else
				return "quoted-printable";
		}
	}

	public void sevenbit() throws IOException
	{
		// Only the Content-Transfer-Encoding header changes; the new encoding takes effect later,
		// when write reads that header.
		if (!is7bit(contentType, getContentEncoding()))
		{
			String newEncoding = get7BitEncodingForContentType(contentType);
			headers.setHeader("Content-Transfer-Encoding", newEncoding);
			if (Trace.isDebugEnabled()) Trace.debug("Added content transfer encoding " + newEncoding + " to " + this);
		}
	}

	public final void willwrite(OutputStream os, int flags) throws IOException
	{
		// Lets a source-only body tell its source which stream it will be written to; does nothing
		// when content exists or os is null.
		if (!contentAvailable() && source != null)
		{
			if (os != null) source.willwrite(os);
		}
	}
	
	public final void write(OutputStream os, int flags) throws IOException
	{
		// WRITE_NO_CTE drops the output encoding, so the bytes go out as raw content or decoded
		// from the source.
		String outputEncoding = (flags & WRITE_NO_CTE) == 0 ? headers.getHeader("Content-Transfer-Encoding") : null;
		if (contentAvailable())
		{
			// When an encoder was added, it is closed afterwards to emit its final bytes; when the
			// encoding needs none, os is returned unwrapped and is not closed.
			OutputStream eos = outputStreamForXferEncoding(os, outputEncoding);
			try
			{
				writeContent(eos, flags);
			}
			finally
			{
				if (eos != os) eos.close();
			}
		}
		else if (source != null)
		{
			if ((flags & CAN_INVALIDATE) == 0) source.buffer();
			// Equal encodings (both null, or equal strings with case mattering) let the source
			// bytes be relayed unchanged. Otherwise the source is decoded and re-encoded: a base64
			// source with a quoted-printable header is base64-decoded, then QP-encoded.
			if (outputEncoding == sourceEncoding || (sourceEncoding != null && outputEncoding != null && sourceEncoding.equals(outputEncoding)))
			{
				source.relay(os, (flags & PUSH_WRITE) != 0);
			}
			else
			{
				try (InputStream is = inputStreamForXferEncoding(source.getInputStream(), sourceEncoding))
				{
					OutputStream eos = outputStreamForXferEncoding(os, outputEncoding);
					try
					{
						Util.relay(is, eos);
					}
					finally
					{
						if (eos != os) eos.close();
					}
				}
			}
		}
	}

	/**
	 * Serializes decoded content with no transfer encoding; write and getInputStream add or omit
	 * the encoding around it.
	 */
	public abstract void writeContent(OutputStream os, int flags) throws IOException;

	/**
	 * Chooses a decoder by encoding name, ignoring case: null, 7bit, 8bit and binary pass through;
	 * base64 and quoted-printable get decoders; unknown names are traced and passed through
	 * undecoded.
	 */
	private InputStream inputStreamForXferEncoding(InputStream is, String encoding) 
	{
		if (encoding == null) 
		{
			return is;
		} 
		else if (encoding.equalsIgnoreCase("7bit") || encoding.equalsIgnoreCase("8bit") || encoding.equalsIgnoreCase("binary")) 
		{
			return is;
		} 
		else if (encoding.equalsIgnoreCase("base64")) 
		{
			return new Base64DecodingInputStream(is);
		} 
		else if (encoding.equalsIgnoreCase("quoted-printable")) 
		{
			return new QPDecoderStream(is);
		} 
		else 
		{
			if (Trace.isDebugEnabled()) Trace.debug("Unrecognized Content-Transfer-Encoding " + encoding);
			return is;
		}
	}
	
	/**
	 * Rewrites line ends as CRLF. For example, "a\rb", "a\nb" and "a\r\nb" all become "a\r\nb": a
	 * '\r' is held back, and '\n' always emits CRLF. A held-back '\r' not followed by '\n' is
	 * written as CRLF at the next byte or at close.
	 */
	static class CRLFNormalOutputStream extends FilterOutputStream
	{
		/**
		 * Previous byte written, -1 before any; the value '\r' means a CRLF is still owed.
		 */
		private int lastbyte=-1;
		private OutputStream down;

		CRLFNormalOutputStream(OutputStream os)
		{
			super(os);
			down = os;
		}

		public void write(int v) throws IOException
		{
			switch (v)
			{
				case '\r': 
					// A second '\r' in a row emits CRLF for the first one and holds the new one.
					if (lastbyte=='\r') 
						down.write(CRLF);
					break; 
				case '\n': 
					// A '\n' after a held '\r' completes that pair, so only one CRLF is written.
					down.write(CRLF); 
					break;
				default  : 
					if (lastbyte=='\r') 
						down.write(CRLF);
					// -1 is never written as a byte; passed to write(int), it only releases a
					// pending '\r'.
					if (v != -1) 
					   down.write(v); 
					break;
			}
			lastbyte=v;
		}

		public void write(byte v[]) throws IOException
		{
			this.write(v, 0, v.length);
		}

		public void write(byte v[], int s, int l) throws IOException
		{
			// Bytes are masked to 0..255 so 0xFF is not taken for -1, and each byte goes through
			// the single-byte state machine.
			for (int i = 0; i < l; i++) 
				this.write(v[i + s] & 0xff);
		}

		public void close() throws IOException
		{
			if (lastbyte=='\r') 
				down.write(CRLF);
			super.close();
		}
	}
	
	private OutputStream outputStreamForXferEncoding(OutputStream os, String encoding) 
	{
		// Binary and null pass through; 7bit and 8bit normalize line ends; base64 encodes on os
		// directly; quoted-printable wraps at 128 bytes per line. The 7bit, 8bit and
		// quoted-printable encoders sit on a StopperStream, so closing them leaves os open. Any
		// other name raises an Error, whereas the decoder passes unknown names through.
		if(encoding == null)
			return os;
		else if(encoding.equalsIgnoreCase("binary"))
			return os;
		else if(encoding.equalsIgnoreCase("7bit") || encoding.equalsIgnoreCase("8bit"))
			return new CRLFNormalOutputStream(new StopperStream(os));
		else if(encoding.equalsIgnoreCase("base64"))
		{
			return new Base64EncodingOutputStream(os);
		}
		else if(encoding.equalsIgnoreCase("quoted-printable"))
		{
			int	bytesPerLine = 128;
			return new QPEncoderStream(new StopperStream(os), bytesPerLine);
		}
		else
		throw new Error("unhandled Content-Transfer-Encoding " + encoding);
	}

	protected abstract void purgeContent();
	
	protected final void purgeSource()
	{
		// A failing purge is ignored so it does not stop dispose or source replacement; the
		// reference is cleared either way.
		if (source != null)
		{
			try
			{
				source.purge();
			}
			catch (Exception e)
			{
				; // purge failures are ignored
			}
			source = null;
		}
	}
	
	public final void dispose()
	{
		// Drops the source first, then the subclass's decoded content.
		purgeSource();
		purgeContent();
	}
	
	/**
	 * Bit flags combined with | and tested with &; each value is a distinct power of two.
	 */
	public static final int CAN_INVALIDATE  										= 4;
	public static final int PUSH_WRITE                          = 8;
	public static final int REMOVE_XFER_ENCODING_ON_WRITE_DEPRECATED      = 16;
	public static final int RETAIN_XFER_ENCODING_ON_READ        = 32;
	public static final int WRITE_NO_CTE                        = 64;
}
