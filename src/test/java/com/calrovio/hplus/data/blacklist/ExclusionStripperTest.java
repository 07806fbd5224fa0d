/*
 * Checks exclusion-text stripping against a regular expression stored as exclusion text 5: a match
 * removes the middle capture group from the upper-cased source and is logged with its identifier,
 * and with the feature disabled a fresh JVM fails the match instead.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExclusionStripperTest
{
	@BeforeAll
	static void exclusionText()
	{
		TestDatabase.seed();
		TestDatabase.update("INSERT INTO BLExclusionText VALUES (5, ?, 0)", "(.*)(ACME BANK)(.*)");
	}

	@Test
	void clientStripsTheTfpSourceAndGivesTheTokenId() throws Exception
	{
		StringBuilder stripped = new StringBuilder();
		// The returned 5 is the exclusion text id; the double space in the result is where the
		// middle group was cut out.
		assertEquals(5, BlackListSearch.get().stripSourceWithExcludedText("Pay ACME Bank Ltd", stripped, "TFP"));
		assertEquals("PAY  LTD", stripped.toString());
		StringBuilder kept = new StringBuilder();
		// No match returns 0 and still writes the upper-cased source into the builder.
		assertEquals(0, BlackListSearch.get().stripSourceWithExcludedText("Pay Acme Trust", kept, "TFP"));
		assertEquals("PAY ACME TRUST", kept.toString());
	}

	@Test
	void stripperStripsAndLogsOnlyWhileEnabled() throws Exception
	{
		assertEquals("PAY  LTD", new BlackListExclusionStripper().match("PAY ACME BANK LTD", "ID1"));
		assertEquals(1, TestDatabase.rows("SELECT 1 FROM BLExclusionTextMatchLog WHERE Identifier = 'ID1' AND SourceText = ?", "PAY ACME BANK LTD").size());

		// the disabled flag is read once per JVM, so a fresh one sees it
		TestDatabase.update("UPDATE FMParameter_1 SET BLExclusionTextEnabled = 0");
		try
		{
			File folder = Files.createTempDirectory("stripper").toFile();
			// The child runs this class's main, whose printed message lands in out.log of the temp
			// folder.
			TestProcessor.java(folder, ExclusionStripperTest.class.getName(), TestDatabase.CONFIG.getProperty("DB-SERVER"),
					TestDatabase.CONFIG.getProperty("DB-USER"), TestDatabase.CONFIG.getProperty("DB-PASSWORD"), "PAY ACME BANK LTD").waitFor();
			String out = new String(Files.readAllBytes(new File(folder, "out.log").toPath()));
			assertTrue(out.contains("failed: java.lang.RuntimeException: Exclusion data is dirty"), out);
		}
		finally
		{
			// The flag is restored in finally because the parameter row is shared with every later
			// test.
			TestDatabase.update("UPDATE FMParameter_1 SET BLExclusionTextEnabled = 1");
		}
	}

	/** Child JVM: <db-server> <user> <password> <source>, logs in and runs one match of BlackListExclusionStripper. */
	public static void main(String[] args) throws Exception
	{
		SQLFactory.login(args[0], args[1], args[2]);
		try
		{
			System.out.println("stripped: " + new BlackListExclusionStripper().match(args[3], "ID2"));
		}
		catch (RuntimeException e)
		{
			System.out.println("failed: " + e.getMessage());
		}
	}
}
