/*
 * Checks in-house (INHS) dictionary matching in three ways: through BlackListSearch on the shared
 * processor, through a BlackListSearcherInhouse that answers raw BLR requests via
 * TestProcessor.serve, and through an Entity matched against a token set. Entity 7 carries the
 * combinations JOHN SMITH and ACME, and a text matches when a combination's words appear in it as
 * whole words.
 */
package com.calrovio.hplus.data.blacklist.inhouse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.BlackListSearch;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;
import com.calrovio.hplus.data.blacklist.tfp.TFPExactMatchRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class InhouseSearchTest
{
	@Test
	void findsEntityWhoseCombinationsAreWholeWordsOfTheText() throws Exception
	{
		TestProcessor.shared();
		ArrayList<BlackListedEntity> found = BlackListSearch.get().searchFor("INHS", "Mr John Smith of Acme", 0, false, false);
		assertEquals(1, found.size());
		assertEquals(7, found.get(0).getEntityNumber());
		// getMatchedText puts each matched combination on its own line, so trimming and splitting
		// on spaces before a newline yields JOHN SMITH and then ACME.
		assertArrayEquals(new String[] {"JOHN SMITH", "ACME"}, found.get(0).getMatchedText().trim().split(" *\n"));
		// JOHN and SMITH occur here only inside longer words, and a search with no hit gives null
		// rather than an empty list.
		assertNull(BlackListSearch.get().searchFor("INHS", "Johnson Smithers", 0, false, false));
		// A hyphen, a comma, extra words and upper case do not stop the match.
		assertEquals(7, BlackListSearch.get().searchFor("INHS", "John-Smith, of ACME Ltd", 0, false, false).get(0).getEntityNumber());
	}

	@Test
	void reloadDropsEntitiesThatAreNoLongerActive() throws Exception
	{
		TestDatabase.seed();
		assertTrue(TestProcessor.serve(new BlackListSearcherInhouse(), "BLR\u001dacme").get(0).startsWith("BLS\u001d7\u001e"));
		// Status 1 on every row leaves no active entity, and markDirty makes the searcher reload
		// on the next request, so acme gives NOMATCH.
		TestDatabase.update("UPDATE BLInhouseEntity SET Status = 1");
		try
		{
			new BlackListSearcherInhouse().markDirty();
			assertEquals("BLS\u001dNOMATCH", TestProcessor.serve(new BlackListSearcherInhouse(), "BLR\u001dacme").get(0));
		}
		finally
		{
			// Status 0 is restored and the searcher marked dirty again even when the assertion
			// fails, so later searches find entity 7 again.
			TestDatabase.update("UPDATE BLInhouseEntity SET Status = 0");
			new BlackListSearcherInhouse().markDirty();
		}
	}

	@Test
	void entityMatchesATokenSetHoldingAllWordsOfACombination()
	{
		ArrayList<TFPExactMatchRule> rules = new ArrayList<TFPExactMatchRule>(Arrays.asList(new TFPExactMatchRule("JOHN SMITH"), new TFPExactMatchRule("ACME")));
		Entity entity = new Entity(7, "Acme detail", rules);
		// ACME is absent from the tokens, yet JOHN SMITH alone is enough for a match, and it is
		// the only combination reported.
		assertTrue(entity.match(new TreeSet<String>(Arrays.asList("MR", "JOHN", "SMITH"))));
		assertEquals("JOHN SMITH", entity.getMatchedCombinations().trim());
	}
}
