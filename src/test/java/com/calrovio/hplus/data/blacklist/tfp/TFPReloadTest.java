/*
 * Checks that BlackListSearcherTFPFuzzy answers identically after markDirty and initialize. It
 * also checks that a stop descriptor still finds its entity when thousands of other descriptors
 * are loaded alongside it.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.List;

import org.junit.jupiter.api.Test;

class TFPReloadTest
{
	/**
	 * The first request is an exact name; the second reaches MOHAMMED only through a synonym.
	 */
	private static final String[] REQUESTS = {"BLR\u001dPAY JOHN SMITH", "BLR\u001dOSAMA MOHAMAD"};

	@Test
	void reloadGivesTheSameMatches() throws Exception
	{
		TestDatabase.seed();
		new BlackListSearcherTFPFuzzy().initialize();
		List<String> before = TestProcessor.serve(new BlackListSearcherTFPFuzzy(), REQUESTS);
		assertTrue(before.get(0).startsWith("BLS\u001dJOHN SMITH\u001cJOHN SMITH\u001c12\u001e1\u001e7\u001e5"), before.get(0));

		// as BlackListProcessor.markDirtyForASearcher("TFP") does, then the next initialize
		new BlackListSearcherTFPFuzzy().markDirty();
		new BlackListSearcherTFPFuzzy().initialize();
		assertEquals(before, TestProcessor.serve(new BlackListSearcherTFPFuzzy(), REQUESTS));
	}

	@Test
	void aWordPushedOutOfTheNodeCacheKeepsItsNode() throws Exception
	{
		TestDatabase.seed();
		// 2600 words sort between JOHN SMITH and SMITH ZETA, more than the cache of recent nodes holds
		TestDatabase.update("INSERT INTO BLGWLStopDescriptor SELECT 1000 + seq, CONCAT('K', seq) FROM seq_1_to_2600");
		TestDatabase.update("INSERT INTO BLGWLStopDescriptor VALUES (999, 'SMITH ZETA')");
		// SMITH ZETA (StopId 999) and all the K rows point to entity 12.
		TestDatabase.update("INSERT INTO BLGWLStopDescriptorEntity SELECT StopId, 12 FROM BLGWLStopDescriptor WHERE StopId >= 999");
		try
		{
			// markDirty is followed by initialize, so the added rows are loaded before the search.
			new BlackListSearcherTFPFuzzy().markDirty();
			new BlackListSearcherTFPFuzzy().initialize();
			String reply = TestProcessor.serve(new BlackListSearcherTFPFuzzy(), "BLR\u001dPAY SMITH ZETA").get(0);
			assertTrue(reply.contains("SMITH ZETA\u001c12\u001e"), reply);
		}
		finally
		{
			TestDatabase.update("DELETE FROM BLGWLStopDescriptorEntity WHERE StopId >= 999");
			TestDatabase.update("DELETE FROM BLGWLStopDescriptor WHERE StopId >= 999");
			// The searcher is marked dirty after the rows are removed, so the next initialize
			// drops them.
			new BlackListSearcherTFPFuzzy().markDirty();
		}
	}
}
