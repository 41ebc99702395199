/*
 * Checked failure raised while running a circuit, carrying a classification from the CLASS_
 * constants. Every constructor funnels into the three-argument one, and those without an explicit
 * classification use CLASS_SERVFAIL.
 */
package com.fenlefen.circuit;

public class CircuitAbortException extends Exception {

    static final long serialVersionUID = 628654868325960293L;

    /**
     * Public and left unset by these constructors; callers may attach the processor that aborted.
     */
    public MessageProcessor node;

    public static final int CLASS_SERVFAIL = 1;
    public static final int CLASS_AUTHORIZATION = 2;
    public static final int CLASS_AUTHENTICATION = 3;
    public static final int CLASS_REMOTE = 4;
    public static final int CLASS_SERVTIMEOUT = 5;

    private final int classification;

    public int getClassification() {
        return classification;
    }

    public CircuitAbortException(String msg) {
        this(msg, null, CLASS_SERVFAIL);
    }

    public CircuitAbortException(Throwable cause) {
        this("nested fault: " + cause.getMessage(), cause, CLASS_SERVFAIL);
    }

    public CircuitAbortException(String msg, Throwable t) {
        this(msg, t, CLASS_SERVFAIL);
    }

    public CircuitAbortException(Throwable throwable, int classification) {
        this(null, throwable, classification);
    }

    /**
     * The message falls back to the cause's message, then to fixed text. For example, (null, null,
     * 2) yields "Circuit abort exception" with CLASS_AUTHORIZATION.
     */
    public CircuitAbortException(String msg, Throwable throwable, int classification) {
        super((msg == null) ? ((throwable == null) ? "Circuit abort exception" : throwable.getMessage()) : msg, throwable);
        this.classification = classification;
    }
}
