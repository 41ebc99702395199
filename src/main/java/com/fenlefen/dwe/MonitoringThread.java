package com.fenlefen.dwe;

/**
 * Base class for threads that carry the correlation ID of the creating
 * thread and make it active while the thread body runs.
 */
public abstract class MonitoringThread extends Thread
{
	/**
	 * Field initialisers run in the constructing thread, so this holds the creator's ID, not this
	 * thread's.
	 */
	private final CorrelationID correlationId = CorrelationID.getForThread();

	protected MonitoringThread()
	{
	}

	/**
	 * The body of this thread.
	 */
	protected abstract void doRun();

	@Override
	public void run()
	{
		try
		{
			if (correlationId != null)
			{
				correlationId.activeInThread();
			}
			doRun();
		}
		finally
		{
			// Reached even when doRun throws.
			if (correlationId != null)
			{
				correlationId.inactive();
			}
		}
	}
}
