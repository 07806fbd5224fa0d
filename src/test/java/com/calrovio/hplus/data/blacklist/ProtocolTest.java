package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(10)
class ProtocolTest
{
	@Test
	void reportsStatus() throws Exception
	{
		TestProcessor.shared();
		assertTrue(BlackListSearch.get().getServerStatus().startsWith("Blacklist processor running since "));
	}

	@Test
	void answersBadRequestsWithErrors() throws Exception
	{
		TestProcessor processor = TestProcessor.shared();
		List<String> replies = processor.exchange("BLR\u001dIDSM", "no frame here", "XYZ\u001dfoo bar");
		assertTrue(replies.get(0).startsWith("BLS\u001dERROR Invalid request not according to protocol"), replies.get(0));
		assertTrue(replies.get(1).startsWith("BLS\u001dERROR Invalid request not according to protocol request to start with BLR"), replies.get(1));
		assertEquals("Unknown blacklist dictionary shortname NOPE", processor.exchange("BLR\u001dnope").get(0));
		assertEquals("Invalid initialization string request, expected is BLR", processor.exchange("XYZ\u001dIDSM").get(0));
	}
}
