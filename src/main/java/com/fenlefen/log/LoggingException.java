/*
 * Exception for failures while writing a log; both constructors prefix the message with "Error
 * writing log".
 */
package com.fenlefen.log;

import com.fenlefen.common.FenlefenException;

public class LoggingException extends FenlefenException
{
	public LoggingException(String msg,
						          Throwable cause)
	{
		// The cause appears only as its string form inside the message text.
		super("Error writing log: " +
			   "Message: " + msg + 
			   "Original Exception: " + cause);
	}
	
	public LoggingException(String msg)
	{
		super("Error writing log: " +
			   "Message: " + msg); 
	}
}
