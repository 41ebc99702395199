package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

/**
 * Callbacks from InvocationEngine; any exception thrown here is logged and ignored, so it never
 * alters processing.
 */
public interface MessageListener {
    /**
     * Called before any circuit processing occurs.
     * @param circuit         The circuit to be called
     * @param message         The current Message
     * @param context         The context passed to the invocation engine
     */
    public void preCircuitProcessing(Circuit circuit, Message message, Object context);
    
    /**
     * Called when the Message has finished processing.
     * @param message         The current Message 
     * @param result          The result of processing the message
     */
    public void postCircuitProcessing(Message message, int result);
    
    /**
     * Called immediately before a circuit is called
     * @param circuit         The circuit to be called
     * @param message         The current Message
     * @param context         The context passed to the invocation engine
     */
    public void preCircuitInvocation(Circuit circuit, Message message, Object context);
    
    /**
     * Called after a circuit is called (whether a success or not)
     * @param circuit         The circuit to be called
     * @param message         The current Message
     * @param result          The result of the Circuit invocation
     * @param context         The context passed to the invocation engine
     */
    public void postCircuitInvocation(Circuit circuit, Message message, boolean result, Object context);
    
    /**
     * Called when a CircuitAbortException stops processing.
     * @param circuit         The circuit to be called
     * @param message         The current Message
     * @param reason          The exception that stopped processing
     */
    public void abortedCircuitInvocation(Circuit circuit, Message message, CircuitAbortException reason);

    public void preFaultHandlerInvocation(Circuit circuit, MessageProcessor faultHandler, Message message, CircuitAbortException reason);
    
    /**
     * caller is null when the filter runs from the circuit loop or as a fault handler.
     */
    public void preFilterInvocation(Circuit circuit, MessageProcessor processor, Message message, MessageProcessor caller, Object context);

    /**
     * resultType is 1 for success, 0 for failure, and 2 when the filter threw.
     */
    public void postFilterInvocation(Circuit circuit, MessageProcessor processor, Message message, int resultType, MessageProcessor caller, Object context);

    /**
     * Sent by Message.complete, in reverse order of registration.
     */
    public void onMessageCompletion(Message message);
}
