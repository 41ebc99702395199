package com.fenlefen.common.util;

public class FileUtil
{
	/**
	 * The extension of the last path segment, without the dot: "docs/a.xml" gives "xml". A name
	 * without one gives "".
	 */
	public static String getExtension(String fileName)
	{
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		return dot > slash ? fileName.substring(dot + 1) : "";
	}
}
