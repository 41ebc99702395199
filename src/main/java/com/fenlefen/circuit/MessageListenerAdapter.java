/*
 * Implements every MessageListener callback as an empty method, so a subclass overrides only the
 * events it needs. Each call that InvocationEngine or Message makes to such a subclass does
 * nothing for callbacks it leaves as they are.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

/**
 * A convenient abstract super-class for MessageListeners who need to override only
 * some methods. It provides a no-op implementation.
 */
public abstract class MessageListenerAdapter implements MessageListener {

    @Override
    public void preCircuitProcessing(Circuit circuit, Message message, Object context) {
    }

    @Override
    public void postCircuitProcessing(Message message, int result) {
    }

    @Override
    public void preCircuitInvocation(Circuit circuit, Message message, Object context) {
    }

    @Override
    public void postCircuitInvocation(Circuit circuit, Message message, boolean result, Object context) {
    }

    @Override
    public void preFaultHandlerInvocation(Circuit circuit, MessageProcessor faultHandler, Message message, CircuitAbortException reason) {
    }

    @Override
    public void abortedCircuitInvocation(Circuit circuit, Message message, CircuitAbortException reason) {
    }
    
    @Override
    public void preFilterInvocation(Circuit circuit, MessageProcessor processor, Message message, MessageProcessor caller, Object context) {
    }

    @Override
    public void postFilterInvocation(Circuit circuit, MessageProcessor processor, Message message, int resultType, MessageProcessor caller, Object context) {
    }

    /**
     * Message.complete calls this once per registration, in reverse order of registration.
     */
    @Override
    public void onMessageCompletion(Message message) {
    }
    
}
