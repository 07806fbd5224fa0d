/*
 * Unit checks of TFPExactMatchRule: & joins parts that must each occur as whole words, a part led
 * by ! vetoes the match, and the constructor given true reads synonyms from BLGWLSynonym.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;

import org.junit.jupiter.api.Test;

class TFPExactMatchRuleTest
{
	@Test
	void matchesEveryPartAsWholeWords()
	{
		// The rule text is in lower case yet matches upper-case text; both parts must occur, in
		// either order.
		TFPExactMatchRule rule = new TFPExactMatchRule("John Smith&Acme");
		assertTrue(rule.checkForExactMatchWordToken("MR JOHN SMITH OF ACME"));
		assertTrue(rule.checkForExactMatchWordToken("ACME PAYS JOHN SMITH"));
		assertFalse(rule.checkForExactMatchWordToken("MR JOHN SMITH"));
		// JOHNSON, SMITHERS and ACMEX contain the words only as prefixes, so they do not count.
		assertFalse(rule.checkForExactMatchWordToken("JOHNSON SMITH OF ACME"));
		assertFalse(rule.checkForExactMatchWordToken("JOHN SMITHERS OF ACMEX"));
	}

	@Test
	void synonymsWidenAndNegativeRuleVetoes()
	{
		TestDatabase.seed();
		TFPExactMatchRule rule = new TFPExactMatchRule("Osama Mohammed&!Bin Laden", true, "1");
		assertTrue(rule.checkForExactMatchToken("OSAMA MOHAMMED"));
		// MOHAMAD is accepted for MOHAMMED through the synonym rows, even among other words.
		assertTrue(rule.checkForExactMatchToken("PAY OSAMA MOHAMAD NOW"));
		assertFalse(rule.checkForExactMatchToken("OSAMA MOHAMMEDI"));
		// The veto needs the whole BIN LADEN part; BIN alone does not block the match.
		assertFalse(rule.checkForExactMatchToken("OSAMA MOHAMMED BIN LADEN"));
		assertTrue(rule.checkForExactMatchToken("OSAMA MOHAMMED BIN"));
	}

	@Test
	void synonymsLoadAgainAfterAFailedLoadAndMayNameTheirKeyword()
	{
		TestDatabase.seed();
		TestDatabase.update("DELETE FROM BLGWLSynonym");
		try
		{
			// Building a synonym rule while the synonym table is empty throws. The rule built
			// after the rows return must load them again rather than keep the failed result.
			assertThrows(RuntimeException.class, () -> new TFPExactMatchRule("Osama Mohammed", true, "2"));
		}
		finally
		{
			// SMITH is also listed as its own synonym, and the rule still builds with it; the
			// SMITH rows are removed again afterwards.
			TestDatabase.update("INSERT INTO BLGWLSynonym VALUES ('MOHAMMED', 'MOHAMAD'), ('SMITH', 'SMITH'), ('SMITH', 'SMYTH')");
		}
		try
		{
			assertTrue(new TFPExactMatchRule("Osama Mohammed", true, "2").checkForExactMatchToken("PAY OSAMA MOHAMAD"));
		}
		finally
		{
			TestDatabase.update("DELETE FROM BLGWLSynonym WHERE KeyWord = 'SMITH'");
		}
	}
}
