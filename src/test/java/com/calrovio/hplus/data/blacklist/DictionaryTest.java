/*
 * Checks dictionary listing and GWL entity type descriptions against the seeded database.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DictionaryTest
{
	@Test
	void listsAllAndActiveDictionaries()
	{
		TestDatabase.login();
		// A status-1 row must show in the full list but not in the active one; the finally block
		// removes it so later tests see the table unchanged.
		TestDatabase.update("INSERT INTO BLDictionary (Code, Status) VALUES ('OLDL', 1)");
		try
		{
			List<String> all = Arrays.asList(BlackListDataDictionary.getDictionaryNames());
			List<String> active = Arrays.asList(BlackListDataDictionary.getActiveDictionaryNames());
			assertTrue(all.containsAll(Arrays.asList("OLDL", "TFP", "OFAC", "EXD", "IDSM", "INHS")), all.toString());
			assertFalse(active.contains("OLDL"), active.toString());
			assertTrue(active.containsAll(Arrays.asList("TFP", "OFAC", "EXD", "IDSM", "INHS")), active.toString());
		}
		finally
		{
			TestDatabase.update("DELETE FROM BLDictionary WHERE Code = 'OLDL'");
		}
	}

	@Test
	void describesGwlEntityTypes()
	{
		TestDatabase.seed();
		assertEquals("Individual", BlackListedEntity.getGWLEntityTypeDescription(1));
		// A type code with no description gives null rather than throwing.
		assertNull(BlackListedEntity.getGWLEntityTypeDescription(99));
	}
}
