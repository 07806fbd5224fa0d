/*
 * Checks EXD searches against the seeded exclusion tokens, and one match of ExclusionText.
 */
package com.calrovio.hplus.data.blacklist.ex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.BlackListSearch;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.ArrayList;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class ExclusionSearchTest
{
	@Test
	void findsTokenOfTheContextOrOfTheGlobalContext() throws Exception
	{
		TestProcessor.shared();
		ArrayList<BlackListedEntity> found = BlackListSearch.get().searchFor("EXD", "acme bank", 5, false, false);
		assertEquals(1, found.size());
		assertEquals(22, found.get(0).getEntityNumber());
		assertEquals("EXD", found.get(0).getDictionaryShortName());
		// Token 11 lies in context 0 yet is found from context 5, and the run-together NewYork
		// still matches its spaced text.
		assertEquals(11, BlackListSearch.get().searchFor("EXD", "NewYork", 5, false, false).get(0).getEntityNumber());
		// Token 22 lies in context 5 only, so context 7 finds nothing and gets null.
		assertNull(BlackListSearch.get().searchFor("EXD", "ACME BANK", 7, false, false));
	}

	@Test
	void exclusionTextMatchesASourceThatStartsWithASeparator()
	{
		ExclusionText text = new ExclusionText();
		text.setExclusionText("ACME TRADING CO");
		// Case, the comma and the leading space are all ignored, and the source need not contain
		// every word of the exclusion text.
		assertTrue(text.matches(" acme, co"));
	}
}
