/*
 * Stand-in for com.calrovio.core.StringUtility, the maker's core string helpers, which are not
 * available. doubleMetaphoneMatch compares the two words' double-metaphone codes, computed with
 * commons-codec.
 */
package com.calrovio.core;

import org.apache.commons.codec.language.DoubleMetaphone;

public class StringUtility
{
	private static final DoubleMetaphone doubleMetaphone = new DoubleMetaphone();

	/**
	 * Returns 0 to 100: the share of code positions that agree, for the best pair of the words'
	 * primary and alternate codes.
	 */
	public static int doubleMetaphoneMatch(String first, String second)
	{
		int best = 0;
		for (boolean alternateFirst : new boolean[] {false, true})
		{
			for (boolean alternateSecond : new boolean[] {false, true})
			{
				String a = doubleMetaphone.doubleMetaphone(first, alternateFirst);
				String b = doubleMetaphone.doubleMetaphone(second, alternateSecond);
				if (a == null || b == null || a.isEmpty() || b.isEmpty())
					continue;
				int same = 0;
				for (int i = 0; i < Math.min(a.length(), b.length()); i++)
				{
					if (a.charAt(i) == b.charAt(i))
						same++;
				}
				best = Math.max(best, same * 100 / Math.max(a.length(), b.length()));
			}
		}
		return best;
	}
}
