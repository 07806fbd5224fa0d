package com.calrovio.hplus.data.blacklist;

public class StringUtility
{
	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isWhite(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
