/*
 * Holds one filter run: the processor, its start and end times, an outcome code, log text, and the
 * call records of circuits started during that run.
 */
package com.fenlefen.circuit;

import java.util.ArrayList;

public class FilterInvocation
{
    public static final int RESULT_FAILURE = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_EXCEPTION = 2;

    public final MessageProcessor processor;
    public long startTimestamp;
    public long completionTimestamp;
    /**
     * Defaults to 0, which is RESULT_FAILURE, until complete is called.
     */
    public int result;
    public ArrayList<CircuitCallRecord> subPath = new ArrayList<CircuitCallRecord>();
    public ArrayList<Integer> messageBodyVersions = new ArrayList<Integer>();
    public String logText =  null;

    public FilterInvocation(MessageProcessor processor) {
        this.processor = processor;
    }

    public void complete(int result, String logText) {
        completionTimestamp = System.currentTimeMillis();
        this.result = result;
        this.logText = logText;
   }

    /**
     * Every code other than 0 or 1 reads as Error.
     */
    public String getStatus() {
        return result == RESULT_FAILURE ? "Fail" :
            result == RESULT_SUCCESS ? "Pass":"Error";
    }

    /**
     * startTimestamp is not set in this class; if it is left at 0, the result is the whole
     * completion time in epoch milliseconds.
     */
    public long getExecTime() {
    	return completionTimestamp - startTimestamp;
    }
    
    public boolean addPath(CircuitCallRecord cip) {
    	return subPath.add(cip);
    }
    
    public boolean removePath(CircuitCallRecord cip) {
    	return subPath.remove(cip);
    }
    
}
