package com.fenlefen.common.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to an output stream and to a copy. close() only flushes both: each stream
 * stays with its owner.
 */
public class OutputStreamCopy extends OutputStream
{
	private final OutputStream out;
	private final OutputStream copy;

	public OutputStreamCopy(OutputStream out, OutputStream copy)
	{
		this.out = out;
		this.copy = copy;
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		copy.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		copy.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
		copy.flush();
	}

	@Override
	public void close() throws IOException
	{
		flush();
	}
}
