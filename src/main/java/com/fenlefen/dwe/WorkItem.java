package com.fenlefen.dwe;

/**
 * A piece of work handed to the gateway to run later.
 */
public abstract class WorkItem implements Runnable {
}
