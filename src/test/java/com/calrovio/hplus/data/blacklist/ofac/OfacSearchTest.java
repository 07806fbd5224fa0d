/*
 * Checks OFAC searches two ways: through BlackListSearch on the shared processor, and through a
 * BlackListSearcherOfac serving raw BLR requests, whose replies must be identical before and after
 * markDirty forces a reload.
 */
package com.calrovio.hplus.data.blacklist.ofac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calrovio.hplus.data.blacklist.BlackListSearch;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class OfacSearchTest
{
	@Test
	void findsEntityOfVerifiedFile() throws Exception
	{
		TestProcessor.shared();
		ArrayList<BlackListedEntity> found = BlackListSearch.get().searchFor("OFAC", "pay john smith", 0, false, false);
		assertEquals(1, found.size());
		assertEquals(100, found.get(0).getEntityNumber());
		assertEquals(7, found.get(0).getFileId());
		// The matched text is the stored combination, surname first, not the word order of the
		// input.
		assertEquals("SMITH JOHN", found.get(0).getMatchedText());
		assertEquals("OFAC", found.get(0).getDictionaryShortName());
		// No hit gives null.
		assertNull(BlackListSearch.get().searchFor("OFAC", "nobody", 0, false, false));
	}

	@Test
	void reloadGivesWhatTheFirstLoadGave() throws Exception
	{
		TestDatabase.seed();
		// initialize runs first, so the first replies come from a full load rather than from a
		// reload.
		new BlackListSearcherOfac().initialize();
		List<String> before = TestProcessor.serve(new BlackListSearcherOfac(), "BLR\u001dPAY DOE JANE", "BLR\u001dJON SMYTH");
		// Only the reply to PAY DOE JANE is pinned to entity 101; the reply for JON SMYTH is only
		// compared after the reload.
		assertEquals("BLS\u001dDOE JANE\u001e101", before.get(0));

		// as BlackListProcessor.markDirtyForASearcher("OFAC") does; the next request reloads
		new BlackListSearcherOfac().markDirty();
		assertEquals(before, TestProcessor.serve(new BlackListSearcherOfac(), "BLR\u001dPAY DOE JANE", "BLR\u001dJON SMYTH"));
	}
}
