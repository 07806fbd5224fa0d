/*
 * Runs IDSM searches against the shared processor and the seeded internal entities, checks the
 * command-line example of BlackListSearch in a child JVM, and checks that a load fails on an
 * internal entity without a stop description.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.idsm.BlackListSearcherIDSM;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class IdsmSearchTest
{
	@BeforeAll
	static void processor() throws Exception
	{
		TestProcessor.shared();
	}

	@Test
	void findsInternalEntityByStopCombination() throws Exception
	{
		// Entity 42 is stored with the stop description FOO BAR, so the lower-case words inside
		// longer text match and come back upper-cased.
		ArrayList<BlackListedEntity> found = BlackListSearch.get().searchFor("IDSM", "xx foo bar yy", 0, false, false);
		assertEquals(1, found.size());
		assertEquals(42, found.get(0).getEntityNumber());
		assertEquals("FOO BAR", found.get(0).getMatchedText());
		assertEquals("IDSM", found.get(0).getDictionaryShortName());
		// No match gives null, not an empty list.
		assertNull(BlackListSearch.get().searchFor("IDSM", "nothing here", 0, false, false));
	}

	@Test
	void exampleMainPrintsTheEntities() throws Exception
	{
		File folder = Files.createTempDirectory("example").toFile();
		Process example = TestProcessor.java(folder, BlackListSearch.class.getName(), TestDatabase.CONFIG.getProperty("DB-SERVER"),
				TestDatabase.CONFIG.getProperty("DB-USER"), TestDatabase.CONFIG.getProperty("DB-PASSWORD"), "IDSM", "xx foo bar yy");
		example.waitFor();
		String out = new String(Files.readAllBytes(new File(folder, "out.log").toPath()));
		assertTrue(out.contains("Dictionary = IDSM , EntityNo = 42 , Matched Text = FOO BAR"), out);
	}

	@Test
	void loadFailsOnAnEntityWithoutStopCombination() throws Exception
	{
		TestDatabase.update("INSERT INTO BLInternalEntity VALUES (44, 0)");
		try
		{
			BlackListSearcherIDSM searcher = new BlackListSearcherIDSM();
			// markDirty makes initialize read the tables again, so it sees entity 44.
			searcher.markDirty();
			assertThrows(BlackListProcessingException.class, searcher::initialize);
		}
		finally
		{
			// Removing the row lets later loads succeed again.
			TestDatabase.update("DELETE FROM BLInternalEntity WHERE EntityNumber = 44");
		}
	}
}
