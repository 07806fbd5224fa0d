/*
 * Runs an OFAC bulletin through the loader of a TestProcessor on port 7711 and checks what is
 * staged for the current login. It then does the host's posting and verification in SQL and
 * expects the still-running processor to find the new entity. A second test calls
 * BlackListUpdateProcessorOfac.parseFile on a bulletin that lists only deletions, once with the
 * flag true and once with it false.
 */
package com.calrovio.hplus.data.blacklist.ofac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(30)
class OfacLoadTest
{
	/**
	 * Two individuals, one with an a.k.a. name, and one entity give three entity rows. The
	 * combinations expected below take surname then first name, and ACME GLOBAL TRADING LLC splits
	 * into ACME GLOBAL and TRADING LLC.
	 */
	private static final String BULLETIN = "A Bulletin from the Office of Foreign Assets Control March 5, 2021\n"
			+ "The following individuals have been added to OFAC's SDN List:\n"
			+ "SMITH, John (a.k.a. SMYTH, Jon); DOB 01 Jan 1960 (individual) [SDGT].\n"
			+ "\n"
			+ "DOE, Jane, Berlin, Germany; DOB 02 Feb 1970 (individual) [SDGT].\n"
			+ "\n"
			+ "The following entities have been added to OFAC's SDN List:\n"
			+ "ACME GLOBAL TRADING LLC, Dubai, United Arab Emirates [SDGT].\n";

	@Test
	void stagesBulletinAndReloadsItOnceVerified() throws Exception
	{
		TestDatabase.seed();
		// Adds active exclusion token 9; after the load it is expected in E_2222245 against the
		// new file with DictionaryId 2.
		TestDatabase.update("INSERT INTO BLExclusionToken VALUES (9, 'ACME GLOBAL CORP', 0, 0)");
		TestProcessor processor = TestProcessor.start(7711);
		// Both ids start at 0, so the cleanup in finally can still run if an upload throws before
		// they are set.
		int refused = 0;
		int loaded = 0;
		try
		{
			// the searcher has loaded the verified file, which does not name ACME
			assertEquals(List.of("BLS\u001dNOMATCH"), processor.exchange("BLR\u001dOFAC", "BLR\u001dACME GLOBAL"));
			// This upload lacks the bulletin heading, so no entity rows are staged for it, yet its
			// file row still ends at Status 2, the same as the accepted one.
			refused = TestDatabase.upload("OFAC", "Some other report\nSMITH, John\n".getBytes());
			loaded = TestDatabase.upload("OFAC", BULLETIN.getBytes());
			// Waits for the E_2222247 row of the loaded file before the staged tables are read.
			TestProcessor.await("SELECT 1 FROM E_2222247 WHERE FileId = ?", loaded);
			assertEquals(List.of("2", "2"), TestDatabase.rows("SELECT Status FROM BLOFACFile WHERE FileId IN (?, ?)", refused, loaded));
			assertTrue(TestDatabase.rows("SELECT 1 FROM BLOfacEntityEntry WHERE FileId = ?", refused).isEmpty());
			assertEquals(3, TestDatabase.rows("SELECT EntityNumber FROM BLOfacEntityEntry WHERE FileId = ? AND SUserId = suser_id()", loaded).size());
			List<String> combinations = TestDatabase.rows("SELECT StopCombination FROM BLOfacStopDescriptorEntry WHERE SUserId = suser_id()");
			assertTrue(combinations.containsAll(List.of("SMITH JOHN", "SMYTH JON", "DOE JANE", "ACME GLOBAL", "TRADING LLC")), combinations.toString());
			assertEquals(1, TestDatabase.rows("SELECT 1 FROM BLOFACFileTemp WHERE FileId = ?", loaded).size());
			assertEquals(1, TestDatabase.rows("SELECT 1 FROM E_2222245 WHERE TokenId = 9 AND FileId = ? AND DictionaryId = 2", loaded).size());

			// the host's part: post the staged rows, and a second user verifies the file
			TestDatabase.update("INSERT INTO BLOFACEntity SELECT EntityNumber, FileId FROM BLOfacEntityEntry WHERE FileId = ?", loaded);
			TestDatabase.update("INSERT INTO BLOFACStopDescriptor SELECT s.EntityNumber, s.StopCombination FROM BLOfacStopDescriptorEntry s"
					+ " JOIN BLOfacEntityEntry e ON e.EntityNumber = s.EntityNumber WHERE e.FileId = ?", loaded);
			// Status 3 with a VerifiedBy user marks the file as verified; the counts repeat the
			// five combinations and three entities staged above.
			TestDatabase.update("UPDATE BLOFACFile SET Status = 3, VerifiedBy = 'CHECKER', StopCombinations = 5, Entities = 3 WHERE FileId = ?", loaded);
			// The ACME entity number is read back from the staged rows and not written into the
			// expected reply by hand.
			String acme = TestDatabase.rows("SELECT EntityNumber FROM BLOfacEntityEntry WHERE FileId = ? AND EntityName LIKE 'ACME%'", loaded).get(0);

			// the same processor, still running, reloads on the next search
			assertEquals(List.of("BLS\u001dACME GLOBAL\u001e" + acme), processor.exchange("BLR\u001dOFAC", "BLR\u001dACME GLOBAL"));
		}
		finally
		{
			processor.stop();
			// Both files are set to Status 4 whatever the outcome of the assertions.
			TestDatabase.update("UPDATE BLOFACFile SET Status = 4 WHERE FileId IN (?, ?)", refused, loaded);
		}
	}

	@Test
	void failsABulletinWithoutEntitiesAndReportsItWhenValidating() throws Exception
	{
		TestDatabase.seed();
		byte[] deletions = ("A Bulletin from the Office of Foreign Assets Control March 5, 2021\n"
				+ "The following deletions have been made to OFAC's SDN List:\n"
				+ "SMITH, John (individual) [SDGT].\n").getBytes();
		BlackListUpdateProcessorOfac loader = new BlackListUpdateProcessorOfac();
		// Each call gets a fresh stream because parsing consumes it. With true, the failure is
		// thrown with a lower-case message ending in two exclamation marks; with false, parseFile
		// returns a report containing the capitalised message instead of throwing.
		Exception failed = assertThrows(Exception.class, () -> loader.parseFile(new ByteArrayInputStream(deletions), true));
		assertEquals("parser failed to extract any entities !!", failed.getMessage());
		assertTrue(loader.parseFile(new ByteArrayInputStream(deletions), false).contains("Parser failed to extract any entities"));
	}
}
