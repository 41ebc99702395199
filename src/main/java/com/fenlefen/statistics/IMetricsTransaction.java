package com.fenlefen.statistics;

/**
 * Provides basic metrics information such as time and bytes sent / received.
 */
public interface IMetricsTransaction {

    /**
     * Values passed as the index to getTime; START and RECEIVED share 0.
     */
    static final int START = 0;
    static final int END = 1;

    static final int RECEIVED = 0;
    static final int SENT = 2;

    static final int LIFETIME = 4;

	public long getBytesSent();
	public long getBytesReceived();
    public long getTime(int ndx);
}
