/*
 * Starts the shared processor once and checks its log for the start-up messages of each
 * dictionary; the IDSM size of 2 matches the two internal entities that TestDatabase.seed inserts.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class ProcessorStartTest
{
	@Test
	void startsEveryDictionaryAndListens() throws Exception
	{
		TestProcessor processor = TestProcessor.shared();
		assertTrue(processor.accepts());
		String log = processor.log();
		assertTrue(log.contains("Successfully initialized"), log);
		assertTrue(log.contains("TFP table has been initialized"), log);
		assertTrue(log.contains("Running the parse thread"), log);
		assertTrue(log.contains("IDSM table has been initialized: size = 2"), log);
		assertTrue(log.contains("blacklist processor started at"), log);
	}
}
