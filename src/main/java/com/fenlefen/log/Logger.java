package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/** Receives log messages and writes them to a log destination.
 */
public interface Logger 
{      
   /**
    * Writes the message to the log writer 
    * @param logMessage The log message
    * @param m The message being logged
    * @throws LoggingException  When an error occurs in the logging
    */
   public void writeLog(LogMessage logMessage, Message m) throws LoggingException;

   /**
    * Writes the message to the log writer with the provided message formatter 
	 * @param logMessage The log message
	 * @param m The message being logged
	 * @param logFormatter The formatter that should be used on the message contents
	 * @throws LoggingException  When an error occurs in the logging
	 */
	public void logMessagePayload( LogMessage logMessage, Message m, LogFormatter logFormatter) throws LoggingException;

   /**
    * Closes the log related streams and other resources
    */
   public void close();
   
   /**
    * Configures the logger from its entity.
    * 
    * @param es The entity store in use
    * @param cipher A cipher that can unscramble "secure" information in the entity store. 
    * @param loggerToConfigure The entity describing this logger
    */
   public void configure(EntityStore es, PasswordCipher cipher, Entity loggerToConfigure) throws EntityStoreException;

   /**
 * Flushes the buffers
 */
void flush();

}
