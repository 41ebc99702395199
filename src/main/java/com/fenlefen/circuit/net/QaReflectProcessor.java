/*
 * Test reflector that answers a request with a snapshot of its own processing state. It builds a
 * JSON body through JSONErrorProcessor.prepareFaultBody with status 200 and attaches it,
 * base64-encoded, as the X-TransactionDetails header. It then closes the request body stream,
 * sends a continue on the server transaction and sets status 200 "OK". The response is sent
 * immediately only when the system property sendResponseInReflect is "true" and no response has
 * started.
 */
package com.fenlefen.circuit.net;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.faulthandlers.json.JSONErrorProcessor;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class QaReflectProcessor extends MessageProcessor 
{
	
	@Override
	public void filterAttached(ConfigContext ctx, Entity e) throws EntityStoreException  
	{	
		super.filterAttached(ctx, e);
		
	}

	public boolean invoke(final Circuit c,  Message m) throws CircuitAbortException 
	{            
	        
	        // add the current transaction details as a base64 encoded JSON header
			m.forceGenerateAttributes();
	        boolean showStack = false;
	        boolean showPath = true;
	        boolean showAttributes = true;
	        String faultString = "qa-reflect";
	        boolean showDetailedReason = false;
	        JSONErrorProcessor jsonErrorProcessor = new JSONErrorProcessor();
	        // The snapshot includes path and attributes but not the stack or detailed reason, and
	        // carries "qa-reflect" as its fault string.
	        ObjectNode node = jsonErrorProcessor.prepareFaultBody(c, m, 200, showStack, showPath, showAttributes,faultString, showDetailedReason);
	        try
	        {
	                String encodedContent = base64Encode(node);
	                HeaderSet headers = (HeaderSet)m.get("http.headers");
	                if(null == headers){
	                        headers = new HeaderSet();
	                        m.put("http.headers", headers);
	                }
	                // Any existing X-TransactionDetails value is removed first, so the header
	                // carries exactly one snapshot; a HeaderSet is created and stored on the
	                // message if none exists.
	                if(headers.containsKey("X-TransactionDetails"))
	                        headers.remove("X-TransactionDetails");
	                headers.addHeader("X-TransactionDetails",encodedContent);
	        }
	        catch(IOException io)
	        {
	                // An encoding failure is only logged, and the request is still reflected
	                // without the header.
	                Trace.error(io);
	        }
			Trace.debug("qa reflecting request");
			ServerTransaction txn = (ServerTransaction) m.get("http.client");
			Body root = (Body) m.get("content.body");
			if (root != null)
			{
				try 
				{
					// I/O errors while closing the body stream abort the circuit.
					root.getInputStream(0).close();
				}
				catch (IOException e) 
				{
					throw new CircuitAbortException("I/O error communicating with remote", e);
				}
			} else {
				Trace.debug("There is no content.body");
			}
			
			if (txn != null)
			{
				try
				{
					txn.sendContinue();
				} catch (IOException ioe) {
					throw new CircuitAbortException("I/O error communicating with remote", ioe);
				}
			}
			
			m.put("http.response.status",  new Integer(200));
			m.put("http.response.info",  "OK");
			if (txn != null)
			{
				try 
				{
					boolean sendResponseInReflect = false;
					String value = System.getProperty("sendResponseInReflect", "false");
					if (value != null)
						sendResponseInReflect = Boolean.valueOf(value);
					
					Trace.debug("sendResponseInReflect: " + sendResponseInReflect);
					if (sendResponseInReflect)
					{
						// If "http.response.started" is already present, an error is logged
						// instead of sending a second response.
						if (!m.containsKey("http.response.started"))
						{
							HTTPPlugin.sendResponse(txn, m);
						} else {
							Trace.error("Reflect filter failed to send multiple responses.");
						}
					}
					
				} catch (IOException ex) {
					throw new CircuitAbortException("I/O error sending response", ex);
				}
			}
			return true;
	}
    /**
     * Serializes the tree as pretty-printed JSON through a writer using the platform default
     * charset, then base64-encodes it without line breaks so it fits in a single header value.
     * flush and close must run before toByteArray so the writer's buffered characters reach the
     * byte stream.
     */
    private String base64Encode(JsonNode n) throws IOException
    {
    	JsonFactory fac = new JsonFactory();
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	Writer out  = new OutputStreamWriter(os);
    	
    	JsonGenerator gen = fac.createGenerator(out);
        gen.useDefaultPrettyPrinter();
        ObjectMapper mapper = new ObjectMapper();
        mapper.writeTree(gen, n);
        gen.flush();
        gen.close();
        return Encoder.encodeNoLineBreaks(os.toByteArray());
    }
}
