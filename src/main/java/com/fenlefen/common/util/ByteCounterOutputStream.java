package com.fenlefen.common.util;

import java.io.OutputStream;

/**
 * Discards what is written and counts the bytes.
 */
public class ByteCounterOutputStream extends OutputStream
{
	private long count;

	@Override
	public void write(int b)
	{
		count++;
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		count += len;
	}

	public long getByteCount()
	{
		return count;
	}
}
