package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Runs after every test of the shared processor, since it ends it. */
@Order(20)
class ShutdownTest
{
	@Test
	void shutsTheProcessorDown() throws Exception
	{
		TestProcessor processor = TestProcessor.shared();
		BlackListSearch.get().shutdownService();
		assertTrue(processor.process.waitFor(30, TimeUnit.SECONDS));
		assertTrue(processor.log().contains("Shutdown done"), processor.log());
	}
}
