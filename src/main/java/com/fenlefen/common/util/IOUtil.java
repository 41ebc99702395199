package com.fenlefen.common.util;

import java.io.Closeable;

public class IOUtil
{
	/**
	 * Closes c, ignoring null and any exception.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (Exception e)
		{
			; // ignored
		}
	}
}
