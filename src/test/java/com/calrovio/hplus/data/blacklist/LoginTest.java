/*
 * Runs the two-step first login of SQLFactory.main against a throwaway database user: the first
 * run with the plain password exits with code 1 and asks for a new login, the second logs in
 * normally, and a wrong password does neither.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LoginTest
{
	private static final String USER = "bltwostep";

	/** Runs SQLFactory.main in a child JVM, since the first login exits; returns its exit code and output. */
	private static String run(String password) throws Exception
	{
		File folder = Files.createTempDirectory("login").toFile();
		Process p = TestProcessor.java(folder, SQLFactory.class.getName(), TestDatabase.CONFIG.getProperty("DB-SERVER"), USER, password);
		int exit = p.waitFor();
		return exit + "\n" + new String(Files.readAllBytes(new File(folder, "out.log").toPath()));
	}

	@Test
	void firstLoginStoresTheEncodedPasswordThenLogsIn() throws Exception
	{
		TestDatabase.login();
		// The user is dropped and recreated so each test run starts from the plain password.
		TestDatabase.update("DROP USER IF EXISTS " + USER);
		TestDatabase.update("CREATE USER " + USER + " IDENTIFIED BY 'plain1'");
		TestDatabase.update("GRANT ALL ON blacklist.* TO " + USER);
		TestDatabase.update("INSERT INTO hPLUSUser VALUES (?, 2, 1)", USER);

		String first = run("plain1");
		// The exit code is the first line of the text that run returns.
		assertTrue(first.startsWith("1\n"), first);
		assertTrue(first.contains("got = true") && first.contains("Please relogin again"), first);

		String second = run("plain1");
		assertTrue(second.contains("got = false") && second.contains("Successfully initialized ...."), second);
		assertFalse(second.contains("Please relogin again"), second);

		String wrong = run("wrong1");
		// A wrong password must print neither message.
		assertFalse(wrong.contains("Successfully initialized") || wrong.contains("Please relogin again"), wrong);
	}
}
