/*
 * Loads zipped XML extracts through a processor on port 7712 under code CFAC and reads back what
 * is staged for the current login: entities, deletions, stop descriptors, synonyms, groups, the
 * file row and the file version. listsAndBanks seeds a list mapping, a source, two existing
 * entities, two bank offices with RMA rows and a name-match override. The tests vary one stop
 * descriptor or leave STOPDESC.XML out, and the last one calls TFPXMLParserStopDesc directly.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(30)
class TFPXMLLoadTest
{
	/**
	 * Entity 200 already exists at version 3 and comes back at version 4 with BIC ACMEIRTH; entity
	 * 400 is new and carries an sdf note.
	 */
	private static final String ENTITY = "<gwl><version>20240115093000</version>"
			+ "<entity id=\"200\" version=\"4\"><name>Acme Trading Co.</name><listId>11</listId><entityType>5</entityType>"
			+ "<source>OFAC</source><countryName>Iran</countryName><bic>ACMEIRTH</bic></entity>"
			+ "<entity id=\"400\" version=\"1\"><name>John Smith</name><listId>11</listId><entityType>1</entityType><source>OFAC</source><sdf>Born 1960</sdf></entity></gwl>";
	private static final String GROUP = "<groups><group id=\"1\"><entityId>200</entityId><entityId>400</entityId></group></groups>";
	private static final String SYNONYMS = "<synonyms><synonym key=\"MOHAMMED\"><word>MOHAMAD</word><word>MUHAMMAD</word></synonym></synonyms>";

	/**
	 * The first combination is a parameter, so one test can make it equal the BIC prefix of office
	 * 51.
	 */
	private static String stopDescriptors(String acmeCombination)
	{
		return "<sds><stopdescriptor text=\"" + acmeCombination + "\"><entityId>200</entityId></stopdescriptor>"
				+ "<stopdescriptor text=\"JOHN SMITH\"><entityId>400</entityId></stopdescriptor></sds>";
	}

	@BeforeAll
	static void listsAndBanks()
	{
		TestDatabase.seed();
		// Maps list 11 in the XML to list 1.
		TestDatabase.update("INSERT INTO BLGWLListId VALUES (1, 11, 'OFAC SDN list')");
		TestDatabase.update("INSERT INTO BLGWLSourceList VALUES ('OFAC', 'Office of Foreign Assets Control')");
		// Entity 300 is absent from the extract, so the load must list it for deletion.
		TestDatabase.update("INSERT INTO BLGWLEntity VALUES (200, 1, 5, 5, 'ACME TRADING CO', '3'), (300, 1, 5, 2, 'OLD NAME LTD', '2')");
		// Office 51's BIC starts with ACMEIRTH; office 50 shares nothing with the extract.
		TestDatabase.update("INSERT INTO FMFIOffice VALUES (50, 'OTHRUS33XXX'), (51, 'ACMEIRTHXXX')");
		TestDatabase.update("INSERT INTO FMFIOfficeRMA VALUES (50, 1, NOW(), NOW(), NOW()), (51, 1, NOW(), NOW(), NOW())");
		// the name check covers two-word match texts only
		TestDatabase.update("INSERT INTO BLGWLNameMatchTextOverride VALUES ('JOHN SMITH JUNIOR', '400', 0)");
	}

	@AfterAll
	static void dropMatchText()
	{
		// The override is removed after all tests, so later classes do not see it.
		TestDatabase.update("DELETE FROM BLGWLNameMatchTextOverride WHERE MatchText = 'JOHN SMITH JUNIOR'");
	}

	@Test
	void stagesChangedEntitiesAndRecordsTheFile() throws Exception
	{
		int fileId = TestProcessor.load(7712, "CFAC", TestDatabase.zip("ENTITY.XML", ENTITY, "STOPDESC.XML", stopDescriptors("ACME TRADING"), "GROUP.XML", GROUP,
				"SYNONYMS.XML", SYNONYMS, "extractsummary.txt", "2 entities"));
		// ListId 11 is staged as 1 through the BLGWLListId row.
		assertEquals(List.of("200|4|1|5", "400|1|1|1"), TestDatabase.rows("SELECT EntityNumber, Version, ListId, EntityType FROM BLGWLEntityTemp WHERE SUserId = suser_id() ORDER BY EntityNumber"));
		String listing = TestDatabase.rows("SELECT OFACListing FROM BLGWLEntityTemp WHERE SUserId = suser_id() AND EntityNumber = 400").get(0);
		// The listing text is built from the upper-cased list description followed by the sdf
		// text.
		assertTrue(listing.contains("List : OFAC SDN LIST Born 1960"), listing);
		// Entities 12 and 13 come from the seed data and 300 from listsAndBanks; all are missing
		// from ENTITY.XML, while 200 is updated, not deleted.
		assertEquals(List.of("12", "13", "300"), TestDatabase.rows("SELECT EntityNumber FROM BLGWLEntityDeleteTemp WHERE SUserId = suser_id() ORDER BY EntityNumber"));
		assertEquals(List.of("ACME TRADING|200", "JOHN SMITH|400"), TestDatabase.rows("SELECT StopCombination, EntityNumber FROM BLGWLStopDescriptorTemp a, BLGWLStopDescriptorEntityTemp b"
				+ " WHERE a.SUserId = suser_id() AND b.SUserId = a.SUserId AND a.StopId = b.StopId ORDER BY a.StopId"));
		// There is one row per synonym word, each under its key.
		assertEquals(List.of("MOHAMMED|MOHAMAD", "MOHAMMED|MUHAMMAD"), TestDatabase.rows("SELECT KeyWord, Synonym FROM BLGWLSynonymTemp WHERE SUserId = suser_id() ORDER BY Synonym"));
		assertEquals(List.of("1|200", "1|400"), TestDatabase.rows("SELECT GroupId, EntityNumber FROM BLGWLEntityGroupTemp WHERE SUserId = suser_id() ORDER BY EntityNumber"));
		// The version is copied from the gwl root into BLParameter.
		assertEquals(List.of("20240115093000"), TestDatabase.rows("SELECT TFPFileVersion FROM BLParameter"));
		// ExtractSummary holds the text of extractsummary.txt, and RMARevoked stays 0 when no bank
		// is hit.
		assertEquals(List.of("2 entities|0"), TestDatabase.rows("SELECT ExtractSummary, RMARevoked FROM BLCFACFileTemp WHERE FileId = ?", fileId));
		assertEquals(1, TestDatabase.rows("SELECT 1 FROM E_2222249 WHERE FileId = ?", fileId).size());
	}

	@Test
	void revokesRmaOfBankWhoseBicIsANewBankCombination() throws Exception
	{
		int fileId = TestProcessor.load(7712, "CFAC", TestDatabase.zip("ENTITY.XML", ENTITY, "STOPDESC.XML", stopDescriptors("ACMEIRTH"), "GROUP.XML", GROUP,
				"SYNONYMS.XML", SYNONYMS, "extractsummary.txt", "2 entities"));
		// With the combination ACMEIRTH, office 51 is appended to RMARevoked.
		assertEquals(List.of("0,51"), TestDatabase.rows("SELECT RMARevoked FROM BLCFACFileTemp WHERE FileId = ?", fileId));
		// There is exactly one E_2222180 row, for head office 51 with Action 2 and Status 0;
		// office 50 gets none.
		assertEquals(List.of("51|2|0"), TestDatabase.rows("SELECT HeadOffice, Action, Status FROM E_2222180"));
	}

	@Test
	void refusesZipWithoutStopDescriptors() throws Exception
	{
		// Without STOPDESC.XML, no file row and no E_2222249 row are written.
		int fileId = TestProcessor.load(7712, "CFAC", TestDatabase.zip("ENTITY.XML", ENTITY, "GROUP.XML", GROUP, "SYNONYMS.XML", SYNONYMS, "extractsummary.txt", "no sds"));
		assertTrue(TestDatabase.rows("SELECT 1 FROM BLCFACFileTemp WHERE FileId = ?", fileId).isEmpty());
		assertTrue(TestDatabase.rows("SELECT 1 FROM E_2222249 WHERE FileId = ?", fileId).isEmpty());
	}

	@Test
	void stopDescriptorParserJoinsTextChunksAndFailsOnBrokenXml() throws Exception
	{
		StringBuilder sds = new StringBuilder("<sds>");
		// 2000 copies make a long document, and each descriptor must keep the full nine-digit id.
		for (int i = 0; i < 2000; i++)
			sds.append("<stopdescriptor text=\"JOHN SMITH\"><entityId>123456789</entityId></stopdescriptor>");
		TFPXMLParserStopDesc parser = new TFPXMLParserStopDesc(new ByteArrayInputStream(sds.append("</sds>").toString().getBytes()));
		assertEquals(2000, parser.getStopDescriptors().size());
		for (TFPXMLStopDescriptor sd : parser.getStopDescriptors())
			assertEquals(List.of(123456789), sd.getEntitiesAssociated());
		// Truncated XML makes the constructor throw.
		assertThrows(Exception.class, () -> new TFPXMLParserStopDesc(new ByteArrayInputStream("<sds><stopdescriptor text=\"A\">".getBytes())));
	}
}
