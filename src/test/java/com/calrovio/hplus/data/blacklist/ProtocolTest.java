/*
 * Talks to the shared processor over raw sockets: status replies, error replies for malformed init
 * lines and requests, a silent client that must not stall others, and a shutdown request from a
 * non-loopback address that must be refused.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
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
		// After a valid init line, a request with no group separator and one with a wrong prefix
		// each get an error reply.
		List<String> replies = processor.exchange("BLR\u001dIDSM", "no frame here", "XYZ\u001dfoo bar");
		assertTrue(replies.get(0).startsWith("BLS\u001dERROR Invalid request not according to protocol"), replies.get(0));
		assertTrue(replies.get(1).startsWith("BLS\u001dERROR Invalid request not according to protocol request to start with BLR"), replies.get(1));
		// The unknown dictionary name is echoed back upper-cased.
		assertEquals("Unknown blacklist dictionary shortname NOPE", processor.exchange("BLR\u001dnope").get(0));
		assertEquals("Invalid initialization string request, expected is BLR", processor.exchange("XYZ\u001dIDSM").get(0));
	}

	@Test
	void answersOthersWhileAClientSendsNothing() throws Exception
	{
		TestProcessor processor = TestProcessor.shared();
		// The silent socket stays open through the status call, so a processor that waited on it
		// would trip the 30-second limit.
		try (Socket silent = new Socket("127.0.0.1", processor.port))
		{
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> BlackListSearch.get().getServerStatus());
		}
	}

	@Test
	void refusesShutdownFromAnotherMachine() throws Exception
	{
		TestProcessor processor = TestProcessor.shared();
		InetAddress address = null;
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(network.getInetAddresses()))
				if (network.isUp() && !a.isLoopbackAddress() && a instanceof Inet4Address)
					address = a;
		// Machines with loopback only skip the test instead of failing it.
		assumeTrue(address != null, "no address but loopback");
		try (Socket s = new Socket(address, processor.port))
		{
			s.getOutputStream().write("BLR\u001d&&@@@$%SHUTDOWN&&@@@$%\n".getBytes());
			assertEquals("Shutdown refused, request not from this machine", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		assertTrue(BlackListSearch.get().getServerStatus().startsWith("Blacklist processor running since "));
	}
}
