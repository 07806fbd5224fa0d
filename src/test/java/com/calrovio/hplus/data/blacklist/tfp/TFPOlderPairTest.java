/*
 * Points the TFP row of BLDictionary at BlackListSearcherTFP and TFPFileProcessor before the class
 * runs, and back to BlackListSearcherTFPFuzzy and TFPXMLFileProcessor after it. The searcher runs
 * in a processor on port 7713 over token and stop-descriptor rows inserted up front. The loader
 * runs on port 7714 and is fed a zip holding a fixed-width list that record lays out field by
 * field; the staged temp tables are then read for the current login.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The non-fuzzy searcher and the fixed-width loader, named in the TFP row of BLDictionary. */
@Order(30)
class TFPOlderPairTest
{
	private static final String SEARCH_REQUEST = "BLR\u001djohn smith";

	@BeforeAll
	static void olderPair()
	{
		TestDatabase.seed();
		TestDatabase.update("UPDATE BLDictionary SET SearchProcessor = ?, UpdateProcessor = ? WHERE Code = 'TFP'",
				BlackListSearcherTFP.class.getName(), TFPFileProcessor.class.getName());
		TestDatabase.update("INSERT INTO BLTFPToken VALUES ('JOHN', 1), ('SMITH', 2)");
		// The third column lists token values, so JOHN SMITH is 1,2 after JOHN 1 and SMITH 2.
		TestDatabase.update("INSERT INTO BLTFPStopDescriptor VALUES (1, 'JOHN SMITH', '1,2'), (2, 'JOHN JOHN', '-1,1')");
		// Combination 1 belongs to entity 12 and combination 2 to entity 14.
		TestDatabase.update("INSERT INTO BLTFPStopDescriptorEntities VALUES (1, 12), (2, 14)");
		TestDatabase.update("INSERT INTO BLTFPListing VALUES ('SDN', 1)");
	}

	@AfterAll
	static void fuzzyPair()
	{
		TestDatabase.update("UPDATE BLDictionary SET SearchProcessor = ?, UpdateProcessor = ? WHERE Code = 'TFP'",
				BlackListSearcherTFPFuzzy.class.getName(), TFPXMLFileProcessor.class.getName());
	}

	@Test
	void searcherAnswersMatchesAndGuardsUnverifiedExclusions() throws Exception
	{
		TestProcessor processor = TestProcessor.start(7713);
		try
		{
			// The opening BLR TFP message gets no entry in replies, so the first reply answers
			// SEARCH_REQUEST.
			List<String> replies = processor.exchange("BLR\u001dTFP", SEARCH_REQUEST, "BLR\u001dJOHN JOHN SMITH", "BLR\u001dJOHN");
			assertEquals("BLS\u001dJOHN SMITH [JOHN SMITH]\u001e12", replies.get(0));
			// JOHN JOHN SMITH completes both combinations; their order in the reply is not fixed,
			// so each one is looked for separately.
			assertTrue(replies.get(1).contains("JOHN SMITH [JOHN SMITH]\u001e12") && replies.get(1).contains("JOHN JOHN [JOHN JOHN]\u001e14"), replies.get(1));
			// JOHN alone completes no combination.
			assertEquals("BLS\u001dNOMATCH", replies.get(2));
		}
		finally
		{
			processor.stop();
		}

		// With ExclusionDBStatus 1, a freshly started processor refuses a plain search with an
		// error, while the same search carrying the $$EXCLUSIONMATCH$$ field is still answered.
		TestDatabase.update("UPDATE BLParameter SET ExclusionDBStatus = 1");
		processor = TestProcessor.start(7713);
		try
		{
			List<String> replies = processor.exchange("BLR\u001dTFP", SEARCH_REQUEST, SEARCH_REQUEST + "\u001d$$EXCLUSIONMATCH$$");
			assertTrue(replies.get(0).startsWith("BLS\u001dERROR Exclusions not been verified"), replies.get(0));
			assertEquals("BLS\u001dJOHN SMITH [JOHN SMITH]\u001e12", replies.get(1));
		}
		finally
		{
			processor.stop();
			// The parameter is reset even when an assertion fails.
			TestDatabase.update("UPDATE BLParameter SET ExclusionDBStatus = 0");
		}
	}

	/** One record of the type, laid out by the SIZE-type widths of config/tfpproperties. */
	private static String record(String type, String... fields)
	{
		// Widths come from the SIZE-<type> property as a comma list. Entry 0 belongs to the type
		// code, which is written as is, so fields start at entry 1. Each field is left-aligned and
		// padded by %-Ns, but a longer value is not cut. Widths with no field become blanks, and
		// fields beyond the widths are dropped, so record("32", "10", "", "", "01", "500") pads
		// any columns past the five given with spaces.
		String[] sizes = TestDatabase.CONFIG.getProperty("SIZE-" + type).split(",");
		StringBuilder sb = new StringBuilder(type);
		for (int i = 1; i < sizes.length; i++)
			sb.append(String.format("%-" + sizes[i] + "s", i <= fields.length ? fields[i - 1] : ""));
		return sb.append('\n').toString();
	}

	// ACME SHIPPING gives its listing code in lower case
	private static final String LIST = record("01", "1", "CFAC", "TFP LIST", "20240115", "093000")
			+ record("03", "2", "500", "1", "RU", "", "", "", "", "", "11", "IVAN PETROV", "SDN")
			+ record("10", "3", "500", "", "", "", "10", "SDN LISTED")
			+ record("15", "4", "500", "", "", "1", "", "12", "VANYA PETROV")
			+ record("20", "5", "500", "MOSCOW", "RUSSIA")
			+ record("03", "6", "501", "2", "IR", "", "", "", "", "", "13", "ACME SHIPPING", "sdn")
			+ record("10", "7", "501", "", "", "", "11", "SDN VESSELS")
			+ record("20", "8", "501", "TEHRAN", "IRAN", "", "ACMEIRTHXXX")
			+ record("31", "9", "1", "1", "", "11", "IVAN PETROV")
			+ record("32", "10", "", "", "01", "500")
			+ record("31", "11", "1", "1", "", "13", "ACME SHIPPING")
			+ record("32", "12", "", "", "01", "501")
			+ record("51", "13", "11", "11", "4", "IVAN", "11")
			+ record("51", "14", "12", "12", "6", "PETROV", "12")
			+ record("51", "15", "13", "13", "4", "ACME", "13")
			+ record("51", "16", "14", "14", "8", "SHIPPING", "14");

	@Test
	void loaderStagesFixedWidthList() throws Exception
	{
		// an active token that a new combination disables, and one the host has already disabled
		TestDatabase.update("INSERT INTO BLExclusionToken VALUES (23, 'IVAN PETROV', 0, 0), (24, 'OLD TOKEN', 0, 1)");
		// fileId is assigned inside try, so the tokens are removed in finally even if the load
		// fails.
		int fileId;
		try
		{
			fileId = TestProcessor.load(7714, "CFAC", TestDatabase.zip("CFACFILE.DAT", LIST));
			// After the load, only OLD TOKEN appears in BLExclusionTokenMatch; IVAN PETROV, which
			// equals a staged combination, is not listed there.
			assertEquals(List.of("OLD TOKEN"), TestDatabase.rows("SELECT SourceText FROM BLExclusionTokenMatch"));
		}
		finally
		{
			TestDatabase.update("DELETE FROM BLExclusionToken WHERE TokenId IN (23, 24)");
		}
		// Fields are joined by |. The lower-case sdn of entity 501 still gives Listing 1, and 501
		// has no AKA because only 500 has a type 15 record.
		assertEquals(List.of("500|1|IVAN PETROV|SDN LISTED|VANYA PETROV|1", "501|2|ACME SHIPPING|SDN VESSELS||1"),
				TestDatabase.rows("SELECT EntityNumber, EntityType, Name, OFACListing, AKA, Listing FROM BLTFPEntityTemp WHERE SUserId = suser_id() AND FileId = ? ORDER BY EntityNumber", fileId));
		// EncodedString lists the token values of the combination's words: 11 for IVAN and 12 for
		// PETROV, as the type 51 records assign them.
		assertEquals(List.of("11,12|IVAN PETROV|500", "13,14|ACME SHIPPING|501"), TestDatabase.rows("SELECT EncodedString, StopCombination, EntityNumber"
				+ " FROM BLTFPStopDescriptorTemp a, BLTFPStopDescriptorEntityTemp b WHERE a.SUserId = suser_id() AND b.SUserId = a.SUserId AND a.StopId = b.StopId ORDER BY a.StopId"));
		assertEquals(List.of("ACME|13", "IVAN|11", "PETROV|12", "SHIPPING|14"), TestDatabase.rows("SELECT Token, Value FROM BLTFPTokenTemp WHERE SUserId = suser_id() ORDER BY Token"));
		assertEquals(1, TestDatabase.rows("SELECT 1 FROM BLCFACFileTemp WHERE FileId = ?", fileId).size());
		assertEquals(1, TestDatabase.rows("SELECT 1 FROM E_2222249 WHERE FileId = ?", fileId).size());
	}

	@Test
	void loaderRefusesOtherEntry() throws Exception
	{
		// The same list under another entry name stages nothing and writes no E_2222249 row.
		int fileId = TestProcessor.load(7714, "CFAC", TestDatabase.zip("OTHER.DAT", LIST));
		assertTrue(TestDatabase.rows("SELECT 1 FROM BLTFPEntityTemp WHERE FileId = ?", fileId).isEmpty());
		assertTrue(TestDatabase.rows("SELECT 1 FROM E_2222249 WHERE FileId = ?", fileId).isEmpty());
	}
}
