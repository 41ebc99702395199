/*
 * Keeps the singleton instance and its list of loggers and sends audit entries and payloads to
 * each logger in turn. load records the instance that getInstance returns. configure builds a new
 * list from the enabled Logger children of the entity, swaps it in and closes the old loggers.
 * writeLog tells the monitoring logger first, then goes through a copy of the list so that loggers
 * can be added or removed meanwhile.
 */
package com.fenlefen.log;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.reporting.rtm.MonitoringLogger;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * LogManager loads the configured loggers and passes log messages to them.
 */

public class LogManager implements LoadableModule {

  /**
   * Set by load; it is null until a LogManager has been loaded.
   */
  private static LogManager instance = null;

  private List<Logger> loggers = new ArrayList<Logger>();

  public LogManager() {}

  public static LogManager getInstance() {
    return instance;
  }

  @Override public void configure(ConfigContext pack, Entity obj) throws EntityStoreException { 

    EntityStore es = pack.getStore();
    List<Logger> newLoggers = new ArrayList<Logger>();

    // Only children of the Logger type are read.
    EntityType loggerType = es.getTypeForName("Logger");
    Iterator<ESPK> iter = es.listChildren(obj.getPK(), loggerType).iterator();
    
    Logger logger = null;
    while (iter.hasNext()) {
      Entity loggerConf = es.getEntity(iter.next());
      Trace.debug(TraceEntity.describeEntity(loggerConf));
    
      String loggerClassName = loggerConf.getStringValue("class");
      boolean enabled = loggerConf.getBooleanValue("enabled");

			if (enabled) {
				Trace.debug("LogManager.configure: Loading "+ loggerClassName);
				
				try {
					Class<?> c = Class.forName(loggerClassName);
					
					logger = (Logger)c.newInstance();
					
				} catch (Throwable e) {
					Trace.error(e);
					Trace.error("LogManager.configure: Exception for loggerClassName=" + loggerClassName);
					continue;
				}
				
				// An exception thrown out of a logger's configure leaves this method before the
				// swap, so the old list stays in use.
				logger.configure(es, pack.getCipher(), loggerConf);
				newLoggers.add(logger);
				
			} else  {
				Trace.debug("LogManager.configure: " + loggerClassName + " not enabled");
			}
		}
		
		// The previous loggers are closed once the new list is in place.
		List<Logger> oldLoggers = loggers;
		loggers = newLoggers;
		for (Logger l : oldLoggers)
			l.close();
	}
  
	@Override
	public void load(LoadableModule l, String name) {
		Trace.debug("Loading LogManager");
		instance = this;
	}
  
	/**
	 * Closes the loggers but keeps them in the list.
	 */
	@Override
	public void unload() {
		Trace.debug("unloading log manager");
		for (Logger l : loggers)
			l.close();
	}

  /**
   * Changes the live list, which writeLog and logMessagePayload only read through a copy.
   */
  public void addLogger(Logger logger) {
		loggers.add(logger);
  }
     
  public void removeLogger(Logger logger) {
		loggers.remove(logger);
  }

  /**
   * An exception from one logger's flush stops the rest, and the finally block still balances the
   * Trace indentation.
   */
  public void flushLoggers() {
		Trace.debug("Flushing loggers");
		Trace.indentEnter();
		
		try {
			for (Logger each : loggers) {
				if(Trace.isDebugEnabled()) {
					Trace.debug(each.getClass().getSimpleName());
				}
				each.flush();
			}
		}finally {
			Trace.indentLeave();
		}
	}  
    
  /***************************** Logging functions *****************************/
  
  public void writeLog(LogMessage msg, Message m) throws CircuitAbortException {
		MonitoringLogger.logMessage(0, msg);

    if(Trace.isVerboseEnabled()) {
        Trace.verbose("LogManager logging { "); 
			Trace.indentEnter();
		}
      
		try {
			if(Trace.isVerboseEnabled()) {
				Trace.verbose("Logging at " + msg.getLevelText());
			}
        
			for (Logger l : loggers.toArray(new Logger[loggers.size()])) {
				if(Trace.isVerboseEnabled()) {
					Trace.verbose("Calling write log on " + l.getClass().toString());
				}
            
				// A failing logger keeps the later ones from the entry only when the filter asks
				// to abort on log errors.
				try {
					l.writeLog(msg, m);
				} catch (LoggingException lex) {
					// When the filter asks to abort on log errors, the first failing logger ends
					// the loop and the outer handler turns its error into a CircuitAbortException;
					// otherwise each failure is traced and the next logger still runs.
					if (msg.shouldAbortProcessing())
						throw lex;
					Trace.error("Error logging audit trail: " + lex.getMessage());
				}
			}
		} catch (LoggingException lex) { 
			if (msg.shouldAbortProcessing()) {
				throw new CircuitAbortException("Error logging audit trail: " + lex.getMessage());
			} else {
				//Trace exception
				Trace.error("Error logging audit trail: " + lex.getMessage());
			}
		} finally {
			if(Trace.isVerboseEnabled()) {
				Trace.indentLeave();
				Trace.verbose("}");
			}
		}
	}

	/**
	 * Nothing is caught here, so the first LoggingException stops the remaining loggers and goes
	 * to the caller.
	 */
	public void logMessagePayload(LogMessage msg, Message m, LogFormatter formatter) throws LoggingException {
		for (Logger l : loggers.toArray(new Logger[loggers.size()]))
			l.logMessagePayload(msg, m, formatter);
	}
}
