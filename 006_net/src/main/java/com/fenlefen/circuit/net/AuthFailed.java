package com.fenlefen.circuit.net;

import com.fenlefen.trace.Trace;

class AuthFailed extends Exception{
   private static final long serialVersionUID = 1L;
   
   /**
    * Logs the reason at debug level when the failure is created.
    */
   AuthFailed(String reason) {
      Trace.debug("authentication failed: "+reason);
   }
}
