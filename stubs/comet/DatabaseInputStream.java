/*
 * Stand-in for comet.DatabaseInputStream, the maker's stream over a file stored in the database,
 * which is not available. It streams the Data column of the table's row for the file id.
 */
package comet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DatabaseInputStream extends InputStream
{
	private final InputStream data;

	public DatabaseInputStream(String fileId, String table) throws Exception
	{
		try (PreparedStatement ps = new SQL().getConnection().prepareStatement("SELECT Data FROM " + table + " WHERE FileId = ?"))
		{
			ps.setInt(1, Integer.parseInt(fileId.trim()));
			ResultSet rs = ps.executeQuery();
			data = new ByteArrayInputStream(rs.next() ? rs.getBytes(1) : new byte[0]);
		}
	}

	@Override
	public int read() throws IOException
	{
		return data.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return data.read(b, off, len);
	}
}
