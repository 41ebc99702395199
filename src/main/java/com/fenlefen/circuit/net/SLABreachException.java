package com.fenlefen.circuit.net;

import com.fenlefen.trace.Trace;

/**
 * Exception for when an SLA has been breached
 */
class SLABreachException extends Exception
{
  
  private static final long serialVersionUID = 1L;

  /**
   * The reason is only traced. The exception itself carries no message.
   */
  SLABreachException( String reason )
  {
	super();
    Trace.debug( "SLA breach encountered: " + reason );
  }

}
