package com.fenlefen.circuit;

import com.fenlefen.log.LogMessage;

import java.util.ArrayList;

public class FilterInvocation {
  public static final int RESULT_FAILURE = 0;
  public static final int RESULT_SUCCESS = 1;
  public static final int RESULT_EXCEPTION = 2;

  public final MessageProcessor processor; // holds reference to filter and
                                           // message processor
  public long startTimestamp;
  public long completionTimestamp;
  public int result;

  // For filters that are Circuits, they call other Circuits. This is
  // the list of all such call records from this filter
  public ArrayList<CircuitCallRecord> subPath = new ArrayList<CircuitCallRecord>();

  public LogMessage loggedMessage = null;
  
  public ArrayList<Integer> messageBodyVersions = new ArrayList<Integer>();
  
  public String logText=null;
    
  public FilterInvocation(MessageProcessor processor) {
    this.processor = processor;
  }

  /**
   * result should be one of the RESULT_ constants.
   */
  public void complete(int result, String logText) {
    this.completionTimestamp = System.currentTimeMillis();
    this.result = result;
    this.logText = logText;
  }

  public String getStatus() {
    // Any value other than RESULT_FAILURE or RESULT_SUCCESS reports "Error".
    return (result == RESULT_FAILURE) ? "Fail"
        : (result == RESULT_SUCCESS) ? "Pass" : "Error";
  }

  public long getExecTime() {
    return (completionTimestamp - startTimestamp);
  }

  public boolean addPath(CircuitCallRecord cip) {
    return subPath.add(cip);
  }

  /**
   * Removes the first equal record. Returns false if none was found.
   */
  public boolean removePath(CircuitCallRecord cip) {
    return subPath.remove(cip);
  }
}
