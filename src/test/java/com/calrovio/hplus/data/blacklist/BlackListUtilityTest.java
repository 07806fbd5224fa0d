/*
 * Checks that getSplitString breaks text on spaces, commas, semicolons, colons, slashes,
 * parentheses, hyphens and tabs into eight-word windows sliding by one word: ten words give three
 * windows, exactly eight give null, and empty text throws.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BlackListUtilityTest
{
	@Test
	void splitsLongTextIntoOverlappingWindows()
	{
		String[] windows = BlackListUtility.getSplitString("one two,three;four:five/six(seven)eight-nine\tten");
		assertArrayEquals(new String[] {
				"one two three four five six seven eight",
				"two three four five six seven eight nine",
				"three four five six seven eight nine ten"}, windows);
		assertNull(BlackListUtility.getSplitString("one two three four five six seven eight"));
		assertThrows(RuntimeException.class, () -> BlackListUtility.getSplitString(""));
	}
}
