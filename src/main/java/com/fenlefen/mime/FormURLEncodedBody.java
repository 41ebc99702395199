package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * Form parameters are held in a QueryStringHeaderSet, parsed from the source on demand. They are
 * written back as name=value pairs joined with '&'.
 */
public class FormURLEncodedBody extends Body {
	public final static String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	public final static ContentType CT_APPLICATION_FORM_URL_ENCODED = new ContentType(ContentType.Authority.MIME, "application/x-www-form-urlencoded");

	private QueryStringHeaderSet qsParams = new QueryStringHeaderSet();
	/**
	 * This only controls URL encoding on output. Parsing through parse(InputStream) always
	 * decodes.
	 */
	private boolean encode = true;
	
	public final static class Factory implements BodyFactory {

		@Override
		public Body createBodypart(HeaderSet headers, ContentType ct) {
			return new FormURLEncodedBody(headers, ct, new QueryStringHeaderSet());
		}
	}

	public static FormURLEncodedBody createBody() {
		HeaderSet headers = new HeaderSet();
		headers.addHeader("Content-Type", APPLICATION_FORM_URL_ENCODED);
		return new FormURLEncodedBody(headers, CT_APPLICATION_FORM_URL_ENCODED, new QueryStringHeaderSet());
	}
	
	public QueryStringHeaderSet getParameters() throws IOException {
		parse();
		return qsParams;
	}

	public static Headers parseParams(String parameters, String encoding) throws IOException {
		return parseParams(parameters, encoding, true);
	}

	public static Headers parseParams(String parameters, String encoding, boolean decode) throws IOException {
		Headers params = new QueryStringHeaderSet();
		if (parameters != null && (parameters.length() > 0)) {
			parseParameters(new StringReader(parameters), params, encoding, decode);
		}
		return params;
	}

	private static void parseParameters(Reader parameters, Headers params, String encoding, boolean decode) throws UnsupportedEncodingException, IOException {
		// A missing charset falls back to utf-8.
		encoding = (encoding == null) ? "utf-8" : encoding;
		Scanner scanner = new Scanner(parameters);
		try {
			scanner.useDelimiter("&");
			while ( scanner.hasNext() ) {
				String pair = scanner.next();
				// The pair is split at the first '=' only, so "a=b=c" gives name "a" and value
				// "b=c". A pair without '=' gets an empty value.
				String[] nameValue = splitParam(pair);
				// URLDecoder turns '+' into a space and %XX into bytes of the given charset. A
				// malformed escape throws IllegalArgumentException.
				String name = decode ? URLDecoder.decode(nameValue[0], encoding) : nameValue[0];
				String value = "";
				if (nameValue.length == 2) {
					value = decode ? URLDecoder.decode(nameValue[1], encoding) : nameValue[1];
				}
				params.addHeader(name, value);
			}
			// Scanner reports a read error as the end of input.
			if (scanner.ioException() != null)
				throw scanner.ioException();
		} finally {
			scanner.close();
		}
	}
	
	public static String[] splitParam(String pair) throws IOException {
		String[] nameValue = pair.split("=", 2);
		if (nameValue.length < 2 && Trace.isDebugEnabled())
			Trace.debug("Non-Pair Querystring parameter found : " + pair);
		return nameValue;
	}
	
	/**
	 * Not suitable for direct use in circuits, see {@link Body#contentAvailable()}.
	 * If the content is not available it has to be parsed.
	 */
	public boolean contentAvailable() {
		// True for a body built in memory with no source, or once parameters exist. A source that
		// yields zero parameters reports no content available.
		return getSource() == null || qsParams.size() > 0;
	}
	
	public static Map<String, QueryStringHeaderSet.QueryStringHeader> getParams(Message m) throws IOException {
    	// Uses the start part of a compound body, otherwise the root. Any other body type becomes
    	// an IOException carrying the ClassCastException.
    	return locate(m).getParameters().getHeaders();
	}
	
    public static FormURLEncodedBody locate(Message m) throws IOException {
	    Body root = (Body) m.get("content.body");
	    if (root == null)
	    	throw new IOException("no HTTP content in message");
	    try {
	    	FormURLEncodedBody form;
	    	if (root instanceof CompoundBody) {
	    		CompoundBody compound = (CompoundBody) root;
	    		form = (FormURLEncodedBody) compound.getStartPart();
	    		if (form == null)
	    			throw new IOException("No form body");
	    	} else {
	    		form = (FormURLEncodedBody) root;
	    	}
	    	return form;
	    } catch (ClassCastException cce) {
	      IOException ex = new IOException("No form body"); 
	      ex.initCause(cce);
	      throw ex;
	    }
    }	
    
    /**
     * Creates an x-www-form-urlencoded request with parameters.
     * @param headers - the http header set
     * @param contentType - the content type, could be copied from the original message
     * @param params - a parsed map of query string parameters.
     */
    public FormURLEncodedBody(HeaderSet headers, ContentType contentType, QueryStringHeaderSet params) {
		super(headers, contentType);
		if (params != null)
			this.qsParams = params;
	}
    
    /**
     * Creates an x-www-form-urlencoded request with parameters.
     * @param headers - the http header set
     * @param contentType - the content type, could be copied from the original message
     * @param params - a parsed map of query string parameters.
     * @param encodeFlag - whether or not the key/values should be url encoded before transmission in to the output stream
     */
    public FormURLEncodedBody(HeaderSet headers, ContentType contentType, QueryStringHeaderSet params, boolean encodeFlag) {
    	super(headers, contentType);
    	this.encode = encodeFlag;
    	if (params != null)
    			this.qsParams = params;
    }
    
    
    @Override
    public void writeContent(OutputStream os, int flags) throws IOException {
    	formEncode(os, getEncoding());
    }
    
    /**
     * Takes the charset parameter of the Content-Type header, otherwise utf-8.
     */
    private String getEncoding() {
    	ContentType ct = null;
    	if (this.getHeaders() != null) {
	    	ct = (ContentType)this.getHeaders().getParsed(ContentType.PARSER);
	    	if (ct != null) {
	    		String encoding = (String)ct.get("charset");
	    		if (encoding != null) {
	    			return encoding;
	    		}
	    	}
    	}
    	return "utf-8";
    }
    /**
	 * Writes this part's parameters into the given output stream, encoding
	 * them using the given encoding.
	 * @param into
	 * @param encoding the encoding to use for URL encoding names and values
	 * @throws IOException
	 */
    public void formEncode(OutputStream into, String encoding) throws IOException {
    	if (qsParams == null) 
    		return;
		
		boolean first = true;
		// '&' goes before every name except the first, and between values of the same name. So
		// {a:[1,2], b:[3]} becomes "a=1&a=2&b=3".
		Iterator<String> it = qsParams.getHeaders().keySet().iterator();
		while ( it.hasNext() ) {
			if (first) 
				first = false;
			else 
				into.write('&');
			String name = it.next();
			Iterator<String> values = qsParams.getHeaders(name);
			while (values.hasNext()) {
				into.write(encode ? URLEncoder.encode(name, encoding).getBytes() : name.getBytes());
				into.write('=');
				into.write(encode ? URLEncoder.encode(values.next(), encoding).getBytes() : values.next().getBytes());
				if (values.hasNext()) 
					into.write('&');
			}
		}
	}

	@Override
	protected void parse(InputStream is) throws IOException {
		// Percent escapes are decoded with the charset from the Content-Type header.
		parseParameters(new InputStreamReader(is), qsParams, getEncoding(), true);
	}

	@Override
	protected void purgeContent() {
		qsParams.purgeContent();
	}
	
	public static void main(String [] args) {
		String test = "name=select+name+from+vs_users+where+password%3D'fred'++%3b++insErt+into+vs_users(username,password)+values('hacker','pass')%3b";
		try {
			Headers params = new QueryStringHeaderSet();
			FormURLEncodedBody.parseParameters(new StringReader(test), params, null, true);
			
			Iterator<String> names = params.getHeaderNames();
			while (names.hasNext()) {
				String name = names.next();
				Iterator<String> values = params.getHeaders(name);
				while (values.hasNext()) {
					String value = values.next();
					System.out.println(name + " === " + value);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
