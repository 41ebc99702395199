package com.fenlefen.circuit.net;

import com.fenlefen.trace.Trace;

class AuthFailed extends Exception{
   private static final long serialVersionUID = 1L;
   
   /**
    * Keeps the reason as the message and logs it at debug level when the failure is created.
    */
   AuthFailed(String reason) {
      super(reason);
      Trace.debug("authentication failed: "+reason);
   }
}
