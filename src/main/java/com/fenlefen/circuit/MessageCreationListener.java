package com.fenlefen.circuit;

/**
 * Invoked by every Message constructor; exceptions escape the constructor.
 */
public interface MessageCreationListener {
    /**
     * Hook allowing the Message to be modified after its creation.
     *
     * @param message The message to augment
     * @param src     The source object which caused the message to be created.
     */
    public void messageCreated(Message message, Object src);
}
