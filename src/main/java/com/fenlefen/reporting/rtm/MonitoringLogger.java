/*
 * Forwards log messages to a native runtime-monitoring library that is loaded when the class
 * initialises. The LogMessage overload maps the message level onto a severity code and delegates
 * to the field-based overload, which calls the native log only when the ServiceHelper from the
 * CoreServiceRegistry reports runtime monitoring enabled.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.log.Log;
import com.fenlefen.log.LogMessage;
import com.fenlefen.runtime.interfaces.ServiceHelper;

public class MonitoringLogger {

	public static final int SEVERITY_LEVEL_ERROR = 0;
	public static final int SEVERITY_LEVEL_WARN = 1;
	public static final int SEVERITY_LEVEL_INFO = 2;
	public static final int SEVERITY_LEVEL_FATAL = 3;
	public static final int SEVERITY_LEVEL_FAILURE = 4;
	public static final int SEVERITY_LEVEL_SUCCESS = 5;
	public static final int SEVERITY_LEVEL_LOG = 6;
	
	public static final int LogMessageType_Log = 0;
	public static final int LogMessageType_SLABreach = 1;
	public static final int LogMessageType_Alert = 2;
	
    static {
		// If the library can't be loaded, class initialisation fails with UnsatisfiedLinkError and
		// no method of this class can be used.
		System.loadLibrary("RtMonitoring");
	}
	
	protected native static void log(int logMessageType, int severityLevel, long timeStamp, String message, String filterOrIp, String messageId);
	  
    /**
     * Synchronized on the class, so native log calls never overlap; the enabled check is made anew
     * on every call.
     */
    public static synchronized void logMessage(int logMessageType, int severityLevel, long timeStamp, String message, String filterOrIp, String messageId) {
    	if(getServiceHelper().isRuntimeMonitoringEnabled())
    		log(logMessageType, severityLevel, timeStamp, message, filterOrIp, messageId);
	}
	
	public static void logMessage(int logMessageType, LogMessage msg) {
		int severityLevel;

		// map the log message level onto a monitoring severity level
		switch(msg.getLevel()) {
			case Log.FAILURE_LEVEL:
				severityLevel = SEVERITY_LEVEL_FAILURE;
				break;
			case Log.SUCCESS_LEVEL:
				severityLevel = SEVERITY_LEVEL_SUCCESS;
				break;
			case Log.FATAL_LEVEL:
				severityLevel = SEVERITY_LEVEL_FATAL;
				break;
			default:
				severityLevel = SEVERITY_LEVEL_LOG;
				break;
		}
		
		logMessage(logMessageType, severityLevel, msg.getTimeStamp(), msg.getLogText(), msg.getFilterName(), msg.getMessageID());
	}
	
	private static ServiceHelper getServiceHelper() {
        return (ServiceHelper)CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
	}
}
