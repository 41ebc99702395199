package com.fenlefen.common.util;

import org.apache.commons.lang3.BooleanUtils;

public class BooleanUtil
{
	/**
	 * True for "true", "yes", "on", "y" or "t" in any case; false otherwise, also for null.
	 */
	public static boolean toBoolean(String s)
	{
		return BooleanUtils.toBoolean(s);
	}
}
