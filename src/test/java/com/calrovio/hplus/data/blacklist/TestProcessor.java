package com.calrovio.hplus.data.blacklist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: runs the real processor, BlackListProcess.main, as a child JVM in a temp folder
 * holding config/tfpproperties, and reads its output.
 */
public class TestProcessor
{
	private static TestProcessor shared;

	public final int port;
	public final File folder;
	public final Process process;

	private TestProcessor(int port) throws Exception
	{
		this.port = port;
		folder = Files.createTempDirectory("blacklist").toFile();
		new File(folder, "config").mkdir();
		Properties config = new Properties();
		config.putAll(TestDatabase.CONFIG);
		config.setProperty("ListenPort", "" + port);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "config/tfpproperties")))
		{
			config.store(out, null);
		}
		process = java(folder, BlackListProcess.class.getName());
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!accepts())
		{
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("processor did not start:\n" + log());
			Thread.sleep(200);
		}
	}

	/** A child JVM on the build's classes, test classes and libraries, its output going to out.log in the folder. */
	public static Process java(File folder, String... mainAndArgs) throws Exception
	{
		String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath()
				+ File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
		String[] command = new String[mainAndArgs.length + 3];
		command[0] = "java";
		command[1] = "-cp";
		command[2] = classpath;
		System.arraycopy(mainAndArgs, 0, command, 3, mainAndArgs.length);
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(new File(folder, "out.log")).start();
	}

	/** The processor on the ListenPort of config/tfpproperties, where the clients look for it. */
	public static synchronized TestProcessor shared() throws Exception
	{
		if (shared == null)
		{
			TestDatabase.seed();
			shared = new TestProcessor(Integer.parseInt(TestDatabase.CONFIG.getProperty("ListenPort")));
		}
		return shared;
	}

	/** A processor of its own, on another port. */
	public static TestProcessor start(int port) throws Exception
	{
		TestDatabase.seed();
		return new TestProcessor(port);
	}

	public boolean accepts()
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Sends the init line, then each request, and returns the reply to each request; with no
	 * request, the one reply to the init line.
	 */
	public List<String> exchange(String init, String... requests) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.getOutputStream().write((init + "\n").getBytes());
			return ask(s, requests.length == 0 ? new String[] {null} : requests);
		}
	}

	/**
	 * Serves one connection with the searcher in this JVM, as BlackListProcessor.makeASearcherThread
	 * does, and returns its reply to each request.
	 */
	public static List<String> serve(BlackListSearcher searcher, String... requests) throws Exception
	{
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort()); Socket accepted = server.accept())
		{
			searcher.setSocket(accepted);
			searcher.setReader(new BufferedReader(new InputStreamReader(accepted.getInputStream())));
			new Thread(searcher).start();
			return ask(client, requests);
		}
	}

	/** Writes each request that is not null and reads one reply line after each. */
	private static List<String> ask(Socket socket, String... requests) throws Exception
	{
		socket.setSoTimeout(30000);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		List<String> replies = new ArrayList<String>();
		for (String request : requests)
		{
			if (request != null)
			{
				writer.write(request);
				writer.newLine();
				writer.flush();
			}
			replies.add(reader.readLine());
		}
		return replies;
	}

	/** Starts a processor of its own, uploads the list file and returns its FileId once the processor has exited. */
	public static int load(int port, String type, byte[] data) throws Exception
	{
		TestProcessor processor = start(port);
		int fileId = TestDatabase.upload(type, data);
		try
		{
			if (!processor.awaitExit())
				throw new IllegalStateException("processor did not exit:\n" + processor.log());
			return fileId;
		}
		finally
		{
			processor.process.destroy();
			TestDatabase.update("UPDATE BL" + type + "File SET Status = 4 WHERE FileId = ?", fileId);
		}
	}

	/** Asks the processor to shut down and waits until it has exited. */
	public void stop() throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.getOutputStream().write("BLR\u001d&&@@@$%SHUTDOWN&&@@@$%\n".getBytes());
			s.getOutputStream().flush();
			process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
		}
		process.destroy();
	}

	/**
	 * Waits up to a minute for the processor to exit of its own accord, connecting now and then
	 * to wake its accept loop, which otherwise waits for a minute before it sees a shutdown.
	 */
	public boolean awaitExit() throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (process.isAlive() && System.currentTimeMillis() < end)
		{
			accepts();
			Thread.sleep(500);
		}
		return !process.isAlive();
	}

	/** Waits up to a minute until the query returns a row. */
	public static void await(String query, Object... params) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (TestDatabase.rows(query, params).isEmpty())
		{
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("no row for " + query);
			Thread.sleep(500);
		}
	}

	public String log() throws Exception
	{
		return new String(Files.readAllBytes(new File(folder, "out.log").toPath()));
	}
}
