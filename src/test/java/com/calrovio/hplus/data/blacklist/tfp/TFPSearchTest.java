/*
 * Searches the TFP dictionary through BlackListSearch against the processor from
 * TestProcessor.shared, set up once before all tests. It checks the entity details, synonym
 * matching, the fuzzy flag and the searcher returned by getSearcherForTFP.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.BlackListSearch;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class TFPSearchTest
{
	@BeforeAll
	static void processor() throws Exception
	{
		TestProcessor.shared();
	}

	/**
	 * Fails, showing the list, unless there is exactly one hit; a null result gives a
	 * NullPointerException rather than an assertion failure.
	 */
	private static BlackListedEntity only(ArrayList<BlackListedEntity> found)
	{
		assertEquals(1, found.size(), found.toString());
		return found.get(0);
	}

	@Test
	void findsExactMatchWithItsEntityDetails() throws Exception
	{
		BlackListedEntity entity = only(BlackListSearch.get().searchFor("TFP", "pay john smith", 0, false, false));
		assertEquals(12, entity.getEntityNumber());
		assertEquals(1, entity.getEntityType());
		assertEquals(7, entity.getListId());
		assertEquals(5, entity.getFileId());
		assertEquals("TFP", entity.getDictionaryShortName());
		assertFalse(entity.isFuzzyMatch());
		// The synonym spelling MOHAMAD reaches entity 13.
		assertEquals(13, only(BlackListSearch.get().searchFor("TFP", "osama mohamad", 0, false, false)).getEntityNumber());
		// With the fifth argument true, a text holding a $^` sequence and the name in reverse
		// order still finds entity 12.
		assertEquals(12, only(BlackListSearch.get().searchFor("TFP", "payment ref 1$^`SMITH JOHN", 0, false, true)).getEntityNumber());
		// getSearcherForTFP answers the same search with the same entity.
		assertEquals(12, only(BlackListSearch.get().getSearcherForTFP().searchFor("TFP", "pay john smith", 0, false, false)).getEntityNumber());
	}

	@Test
	void misspellingMatchesOnlyWhenFuzzyIsAsked() throws Exception
	{
		// JOHNN is one letter off JOHN; with the fourth argument true it still finds entity 12,
		// flagged as a fuzzy match.
		BlackListedEntity entity = only(BlackListSearch.get().searchFor("TFP", "pay johnn smith", 0, true, false));
		assertEquals(12, entity.getEntityNumber());
		assertTrue(entity.isFuzzyMatch());
		// Without fuzzy matching there is no hit, and no hit gives null, while the fuzzy search
		// below gives an empty list.
		assertNull(BlackListSearch.get().searchFor("TFP", "pay johnn smith", 0, false, false));
		// within the edit distance, but its double-metaphone code is too far off; the name search adds nothing either
		assertTrue(BlackListSearch.get().searchFor("TFP", "pay johk smith", 0, true, false).isEmpty());
	}
}
