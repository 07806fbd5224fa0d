/*
 * Tests the search client against processors faked in this JVM. One test serves the ListenPort
 * with a socket loop that drops a single request, to show that the client repeats the lost request
 * and still returns results of both text passes. The other connects a pool to a socket that never
 * writes, to show that read timeouts survive connection renewal.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.calrovio.hplus.data.blacklist.idsm.BlackListSearchClientIDSM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Runs after the shared processor's shutdown, so that a fake processor can take its port. */
@Order(30)
class ClientConnectionTest
{
	@Test
	void retriesASearchFromItsFirstPass() throws Exception
	{
		TestDatabase.seed();
		AtomicBoolean dropped = new AtomicBoolean();
		try (ServerSocket server = new ServerSocket(Integer.parseInt(TestDatabase.CONFIG.getProperty("ListenPort"))))
		{
			// The accept loop ends only when closing the server socket at the end of the try makes
			// accept throw.
			new Thread(() -> {
				try
				{
					while (true)
					{
						Socket s = server.accept();
						new Thread(() -> answer(s, dropped)).start();
					}
				}
				catch (Exception e)
				{
				}
			}).start();
			BlackListSearchClientIDSM client = new BlackListSearchClientIDSM() {};
			client.initialize();
			// a newline makes the second pass, ACMEGLOBAL, differ from the first, ACME GLOBAL; its first try is dropped
			ArrayList<BlackListedEntity> found = client.searchFor("IDSM", "acme\nglobal", 0, false, false);
			TreeSet<Integer> numbers = new TreeSet<Integer>();
			for (BlackListedEntity entity : found)
				numbers.add(entity.getEntityNumber());
			// The spaced pass is 11 characters and the joined pass 10, so both numbers must appear
			// even though the 10-character request was dropped once.
			assertEquals("[10, 11]", numbers.toString());
		}
	}

	/** Answers each request with an entity numbered by the request's length, and drops the connection at the first ACMEGLOBAL. */
	private static void answer(Socket s, AtomicBoolean dropped)
	{
		try (Socket socket = s)
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The first line is the client's init line and gets no reply.
			reader.readLine();
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Drops the four-character request prefix, the letters BLR and the group
				// separator.
				String text = line.substring(4);
				if (text.equals("ACMEGLOBAL") && dropped.compareAndSet(false, true))
					return;
				// Reply framing: BLS, group separator, the entity number, record separator, then
				// the matched text.
				socket.getOutputStream().write(("BLS\u001d" + text.length() + "\u001e" + text + "\n").getBytes());
			}
		}
		catch (Exception e)
		{
		}
	}

	@Test
	void renewedConnectionsKeepThePoolTimeout() throws Exception
	{
		TestDatabase.seed();
		try (ServerSocket server = new ServerSocket(0))
		{
			ServiceConnectionPool pool = new ServiceConnectionPool("127.0.0.1", server.getLocalPort(), new BlackListSearchClientIDSM(), 1, 500);
			// The preemptive limit turns a read without a timeout into a failure rather than a
			// hung build, since nothing is ever written back on this socket.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				ServiceConnection renewed = pool.initializeConnection(pool.getService());
				assertThrows(SocketTimeoutException.class, () -> renewed.getReader().readLine());
				renewed.markForReinitiation();
				ServiceConnection replaced = pool.getService();
				assertThrows(SocketTimeoutException.class, () -> replaced.getReader().readLine());
			});
		}
	}
}
