package com.calrovio.hplus.data.blacklist.tfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrovio.hplus.data.blacklist.TestDatabase;
import com.calrovio.hplus.data.blacklist.TestProcessor;

import java.util.List;

import org.junit.jupiter.api.Test;

class TFPReloadTest
{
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
}
