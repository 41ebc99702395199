/*
 * Static entry points for writing an audit entry at fatal, failure or success level and for
 * logging a message's payload. Each builds a LogMessage from the message, its processor and the
 * circuit name and passes it to the LogManager singleton, so LogManager must have been loaded
 * first.
 */
package com.fenlefen.log;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class Log {
  /**
   * Bit flags kept separate from the level numbers below; the logging methods in this class pass
   * the level numbers.
   */
  public final static int FATAL = 0x0001;
  public final static int FAILURE = 0x0002;
  public final static int SUCCESS = 0x0004;

  /**
   * These are the levels LogMessage.getLevelText turns into text, where unknown levels read as
   * success.
   */
  public final static int FATAL_LEVEL = 2;
  public final static int FAILURE_LEVEL = 0;
	public final static int SUCCESS_LEVEL = 1;
	
  static ResourceBase resourceBase = new ResourceBase(Log.class);
  public static String getResourceString(String key) {
    return resourceBase.getResourceString(key);
  }

  /****************** Fatal error ******************/

  public static void fatal(Message m, MessageProcessor proc, String circuitName) throws CircuitAbortException {
    logMessage(m, proc, circuitName, FATAL_LEVEL);
  }

  /****************** Failure error ******************/
  public static void failure(Message m, MessageProcessor proc, String circuitName) throws CircuitAbortException {
    logMessage(m, proc, circuitName, FAILURE_LEVEL);
  }

  /****************** Success ******************/

  public static void success(Message m, MessageProcessor proc, String circuitName) throws CircuitAbortException {
    logMessage(m, proc, circuitName, SUCCESS_LEVEL);
  }

  /**
   * The CircuitAbortException from LogManager.writeLog is declared so it can reach the caller and
   * stop the circuit.
   */
  private static void logMessage(Message m, MessageProcessor proc, String circuitName, int levelInt) throws CircuitAbortException {
    try {
			LogMessage logMessage = new LogMessage(levelInt, m, proc, circuitName);
			LogManager.getInstance().writeLog(logMessage, m );
    } catch (FenlefenException exp) {
      /* Exceptions while building the log message are not rethrown */
      Trace.error("Problem generating log message: " + exp.getMessage());
      Trace.debug(exp);
    }
  }

  /****************** message payload  ******************/

  public static void logMessagePayload(Message m, MessageProcessor proc, String circuitName, LogFormatter formatter)  throws IOException, LoggingException {
    try {
      String filterName = proc.getFilter().getName();
      // Fills in the filter's name as the argument of the resource text for payload entries.
      String logText = resourceBase.getResourceString("LOGGING_MESSAGE_PAYLOAD_FILTER_TEXT", new Object[] {filterName});

      // Payload entries always carry the success level, and the text set on the next line replaces
      // the one the constructor chose.
      LogMessage logMessage = new LogMessagePayload(SUCCESS_LEVEL, m, proc, circuitName);
      logMessage.setLogText(logText);

      LogManager.getInstance().logMessagePayload(logMessage, m, formatter);
    } catch (LoggingException lex) {
      // Caught before FenlefenException so logger failures reach the caller instead of being
      // swallowed.
      throw new LoggingException("", lex);
    } catch (FenlefenException exp) {
      /* Exceptions while building the log message are not rethrown */
      Trace.error("Problem logging payload: " + exp.getMessage());
      Trace.debug(exp);
    }
  }
}
