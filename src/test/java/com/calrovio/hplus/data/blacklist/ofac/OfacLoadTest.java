package com.calrovio.hplus.data.blacklist.ofac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(30)
class OfacLoadTest
{
	private static final String BULLETIN = "A Bulletin from the Office of Foreign Assets Control March 5, 2021\n"
			+ "The following individuals have been added to OFAC's SDN List:\n"
			+ "SMITH, John (a.k.a. SMYTH, Jon); DOB 01 Jan 1960 (individual) [SDGT].\n"
			+ "\n"
			+ "DOE, Jane, Berlin, Germany; DOB 02 Feb 1970 (individual) [SDGT].\n"
			+ "\n"
			+ "The following entities have been added to OFAC's SDN List:\n"
			+ "ACME GLOBAL TRADING LLC, Dubai, United Arab Emirates [SDGT].\n";

	@Test
	void stagesBulletinEntriesAndRefusesOtherFiles() throws Exception
	{
		TestDatabase.seed();
		TestDatabase.update("INSERT INTO BLExclusionToken VALUES (9, 'ACME GLOBAL CORP', 0, 0)");
		int refused = TestDatabase.upload("OFAC", "Some other report\nSMITH, John\n".getBytes());
		try
		{
			// the processor refuses the other file, loads the bulletin uploaded after its start, and exits
			int loaded = TestProcessor.load(7711, "OFAC", BULLETIN.getBytes());
			assertEquals(List.of("2"), TestDatabase.rows("SELECT Status FROM BLOFACFile WHERE FileId = ?", refused));
			assertTrue(TestDatabase.rows("SELECT 1 FROM BLOfacEntityEntry WHERE FileId = ?", refused).isEmpty());
			assertEquals(3, TestDatabase.rows("SELECT EntityNumber FROM BLOfacEntityEntry WHERE FileId = ? AND SUserId = suser_id()", loaded).size());
			List<String> combinations = TestDatabase.rows("SELECT StopCombination FROM BLOfacStopDescriptorEntry WHERE SUserId = suser_id()");
			assertTrue(combinations.containsAll(List.of("SMITH JOHN", "SMYTH JON", "DOE JANE", "ACME GLOBAL", "TRADING LLC")), combinations.toString());
			assertEquals(1, TestDatabase.rows("SELECT 1 FROM BLOFACFileTemp WHERE FileId = ?", loaded).size());
			assertEquals(1, TestDatabase.rows("SELECT 1 FROM E_2222247 WHERE FileId = ?", loaded).size());
			assertEquals(1, TestDatabase.rows("SELECT 1 FROM E_2222245 WHERE TokenId = 9 AND FileId = ? AND DictionaryId = 2", loaded).size());
		}
		finally
		{
			TestDatabase.update("UPDATE BLOFACFile SET Status = 4 WHERE FileId = ?", refused);
		}
	}
}
