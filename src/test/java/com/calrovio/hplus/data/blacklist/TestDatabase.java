/*
 * Loads config/tfpproperties, relative to the working directory, once when the class is
 * initialised, and shares one cached connection among all statements. Every helper goes through
 * login, so the first call of any of them logs in, and statement failures are rethrown unchecked
 * with the query text as message.
 */
package com.calrovio.hplus.data.blacklist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import comet.SQL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: logs in through SQLFactory as the program does, runs parameterised statements on
 * that login, and seeds the rows that the dictionaries are searched against.
 */
public class TestDatabase
{
	public static final Properties CONFIG = new Properties();
	private static Connection connection;
	private static boolean seeded;

	static
	{
		try (FileInputStream in = new FileInputStream("config/tfpproperties"))
		{
			CONFIG.load(in);
		}
		catch (Exception e)
		{
			// A missing or unreadable file makes class initialisation fail, so every test using
			// this class fails.
			throw new RuntimeException(e);
		}
	}

	public static synchronized Connection login()
	{
		if (connection == null)
		{
			// The login must succeed, or the calling test fails right here.
			assertTrue(SQLFactory.login(CONFIG.getProperty("DB-SERVER"), CONFIG.getProperty("DB-USER"), CONFIG.getProperty("DB-PASSWORD")));
			SQL sql = new SQL();
			sql.execute("SELECT 1");
			try
			{
				// The connection behind this query's statement is kept and reused by every later
				// update and rows call.
				connection = sql.getStatement().getConnection();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return connection;
	}

	public static int update(String query, Object... params)
	{
		try (PreparedStatement ps = login().prepareStatement(query))
		{
			// Parameters bind in order from position 1.
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
		catch (Exception e)
		{
			throw new RuntimeException(query, e);
		}
	}

	/** The rows of a query, each as its columns' text joined by '|'. */
	public static List<String> rows(String query, Object... params)
	{
		List<String> rows = new ArrayList<String>();
		try (PreparedStatement ps = login().prepareStatement(query))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				StringBuilder row = new StringBuilder();
				// Null columns show as the text null, so a row (5, NULL) reads 5|null.
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					row.append(c > 1 ? "|" : "").append(rs.getString(c));
				rows.add(row.toString());
			}
			return rows;
		}
		catch (Exception e)
		{
			throw new RuntimeException(query, e);
		}
	}

	/** A zip of name, content pairs. */
	public static byte[] zip(String... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// An odd count of arguments throws ArrayIndexOutOfBoundsException at the last name;
			// content is encoded with the platform default charset.
			for (int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
			}
		}
		// The bytes are read only after the try has closed the stream, which writes the end of the
		// zip.
		return bytes.toByteArray();
	}

	/** Stores a list file and its row as uploaded, as stubs/upload.sh does; returns its FileId. */
	public static int upload(String type, byte[] data)
	{
		update("INSERT INTO BL" + type + "File (Status) VALUES (1)");
		// The new row is found as the largest FileId, so nothing else may insert into that table
		// between the two statements; for type OFAC the tables are BLOFACFile and BLOFACFileData.
		int fileId = Integer.parseInt(rows("SELECT MAX(FileId) FROM BL" + type + "File").get(0));
		update("INSERT INTO BL" + type + "FileData (FileId, Data) VALUES (?, ?)", fileId, data);
		return fileId;
	}

	/** The lists the searches run against, loaded once per test run. */
	public static synchronized void seed()
	{
		if (seeded)
			return;
		// The flag is set before the inserts, so a failed seed is not retried by later callers.
		seeded = true;
		update("INSERT INTO BLCFACFile (FileId, Status, VerifiedBy, StopCombinations, Entities, Tokens) VALUES (5, 3, 'CHECKER', 2, 2, 2)");
		update("INSERT INTO BLGWLEntity VALUES (12, 7, 5, 1, 'JOHN SMITH', '1'), (13, 7, 5, 1, 'OSAMA MOHAMMED', '1')");
		update("INSERT INTO BLGWLStopDescriptor VALUES (1, 'JOHN SMITH'), (2, 'OSAMA MOHAMMED')");
		update("INSERT INTO BLGWLStopDescriptorEntity VALUES (1, 12), (2, 13)");
		update("INSERT INTO BLGWLSynonym VALUES ('MOHAMMED', 'MOHAMAD')");
		// OFAC file 7 claims three stop combinations and two entities, matching the three
		// descriptor rows of entities 100 and 101 below.
		update("INSERT INTO BLOFACFile (FileId, Status, Date, VerifiedBy, StopCombinations, Entities) VALUES (7, 3, '2021-03-05', 'CHECKER', 3, 2)");
		update("INSERT INTO BLOFACEntity VALUES (100, 7), (101, 7)");
		update("INSERT INTO BLOFACStopDescriptor VALUES (100, 'SMITH JOHN'), (100, 'SMYTH JON'), (101, 'DOE JANE')");
		update("INSERT INTO BLInternalEntity VALUES (42, 0), (43, 0)");
		update("INSERT INTO BLInternalStopDescription VALUES (42, 'FOO BAR'), (43, 'BAZ')");
		update("INSERT INTO BLInhouseEntity VALUES (7, 'Acme detail', 0)");
		update("INSERT INTO BLInhouseStopDescription VALUES (7, 'JOHN SMITH'), (7, 'ACME')");
		update("INSERT INTO BLCONTEXT VALUES (5, 'Beneficiary bank')");
		// Token 22 belongs to context 5 and token 11 to context 0; ExclusionSearchTest finds 11
		// from context 5 too.
		update("INSERT INTO BLExclusionToken VALUES (22, 'ACME BANK', 5, 0), (11, 'NEW YORK', 0, 0)");
	}
}
