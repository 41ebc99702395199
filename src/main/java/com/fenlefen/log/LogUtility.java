/*
 * Writes the parts of a circuit message to an output stream for logging. getRequestLine emits the
 * HTTP request line, getHeaders emits the HTTP headers followed by the body's MIME headers, and
 * getBody emits the body content. Each method reads named attributes from the message, prefers the
 * outgoing variant of headers and body over the incoming one, and writes nothing for a part that
 * is absent.
 */
package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.io.OutputStream;

public class LogUtility 
{
   public static final String HTTP_MISSING_HEADERS = "HTTP HEADERS UNAVAILABLE";
   
	public static void getRequestLine(Message m, OutputStream os) throws IOException
	{
		String 				httpRequestVerb;
		String 				httpRequestURI; 
		String 				httpRequestVersion;

		// The request line is written only when a verb is present, and it ends without a line end.
		// Example: verb "GET", URI "/a" and version "1.1" give "GET /a HTTP/1.1".
		if( (httpRequestVerb = (String) m.get( "http.request.verb" )) != null ) {
			os.write( httpRequestVerb.getBytes() );
			os.write( " ".getBytes() );
			httpRequestURI = (String)m.get("http.request.rawURI");
			os.write( httpRequestURI.getBytes() );
			os.write( " HTTP/".getBytes() );
			httpRequestVersion = (String) m.get( "http.request.version" );
			os.write( httpRequestVersion.getBytes() );
		}
	}
	
	public static void getHeaders(Message m, OutputStream headerOS) throws IOException
	{
		HeaderSet				headers;

   	// Outgoing headers take precedence; the incoming "http.headers" set is used only when no
   	// outgoing set is stored.
   	if((headers = (HeaderSet) m.get( "outgoing.http.headers" )) == null)
   		headers = (HeaderSet) m.get( "http.headers" );

   	if (headers != null) headers.write(headerOS, 0);

   	Body						body;
   	
   	if((body = (Body)m.get("outgoing.content.body")) == null)
   		body = (Body)m.get("content.body");
   		
   	// The body's own MIME headers follow the HTTP headers in the same stream, so both appear as
   	// one header block.
   	if (body != null) 
   		body.getHeaders().write(headerOS, 0);
	}

	public static void getBody(Message m, OutputStream bodyOS, int flags) throws IOException
	{
		Body						body;
		
   	if((body = (Body)m.get("outgoing.content.body")) == null)
   		body = (Body)m.get("content.body");
   		
   	// The flags are passed straight to Body.write, so flags of 0 apply the transfer encoding named
   	// in the body's Content-Transfer-Encoding header.
   	if (body != null) 
   		body.write(bodyOS, flags);
	}
}
