package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Log message whose payload is built lazily from the request line, headers 
 * and body of the message being logged
 */
public class LogMessagePayload extends LogMessage 
{
   private static final byte[] 	CRLF 		= "\r\n".getBytes();
   byte[] payload;
   
   public LogMessagePayload(int level, Message m, MessageProcessor mp, String circuitName) throws FenlefenException 
   {
	   super(level, m, mp, circuitName);
	   payload = null;
   }
   
   /**
    * Layout: request line, CRLF, headers, CRLF, body with flags 0. With no request verb, the
    * result starts with the CRLF.
    */
   public static byte[] getMessageContents(Message m) throws IOException
   {
   	ByteArrayOutputStream os = new ByteArrayOutputStream();
  		LogUtility.getRequestLine(m, os);
  		os.write(CRLF);
  		LogUtility.getHeaders(m, os);
  		os.write(CRLF);
  		LogUtility.getBody(m, os, 0);
  		return os.toByteArray();
   }

   /**
    * @return the log message payload
    */
   @Override
   public byte[] getPayload() 
   {
	   // The payload is built on the first call and cached. If building fails, the IOException is
	   // traced and null is returned, so a later call tries again.
	   if (payload == null)
	   {
		   try 
		   {
			   payload = getMessageContents(m);
		   } 
		   catch (IOException exp)
		   {
			   Trace.error(exp);
		   }
	   }
	   return payload;
   }

   /**
    * Sets the log message payload
    * @param text The log message payload
    */
   @Override
   public void setPayload(byte[] text) 
   {
	   // Passing null makes the next getPayload rebuild the payload from the message.
	   payload = text;	   
   }
}
