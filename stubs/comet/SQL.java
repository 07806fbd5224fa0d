/*
 * Stand-in for comet.SQL, the maker's JDBC wrapper, which is not available.
 * A plain JDBC wrapper: it loads the driver class named by setDefaultServer and runs one batch at a
 * time, positioned on the first row of the first result set.
 */
package comet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQL
{
	private static String defaultURL;
	private static String defaultUser;
	private static String defaultPassword;
	private static Connection defaultConnection;

	private Connection connection;
	private String user = defaultUser;
	private String password = defaultPassword;
	private String query;
	private Statement statement;
	private ResultSet result;
	private boolean onRow;

	public SQL()
	{
		connection = defaultConnection;
	}

	public static void setDefaultServer(String driverClass, String url)
	{
		try
		{
			Class.forName(driverClass);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Driver not found " + driverClass, e);
		}
		defaultURL = url;
	}

	/** Logs the default connection in, the one that new SQL() objects share. Used by hplus.Login. */
	public static void setDefaultLogin(String user, String password) throws SQLException
	{
		defaultConnection = DriverManager.getConnection(defaultURL, user, password);
		defaultUser = user;
		defaultPassword = password;
	}

	public static String getDefaultURL()
	{
		return defaultURL;
	}

	/** The host part of the default URL, as in jdbc:sybase:Tds:host:port/db. */
	public static String getIPAddress()
	{
		if (defaultURL == null)
			return null;
		String hostPart = defaultURL.substring(defaultURL.lastIndexOf(':', defaultURL.lastIndexOf(':') - 1) + 1);
		return hostPart.substring(0, hostPart.indexOf(':'));
	}

	public boolean login(String user, String password)
	{
		try
		{
			connection = DriverManager.getConnection(defaultURL, user, password);
			this.user = user;
			this.password = password;
			return true;
		}
		catch (SQLException e)
		{
			System.out.println("SQL login failed: " + e.getMessage());
			connection = null;
			return false;
		}
	}

	/** Opens a new connection with the other's credentials. */
	public boolean login(SQL other, boolean newConnection)
	{
		return login(other.user, other.password);
	}

	public void setSQL(String query)
	{
		this.query = query;
	}

	public boolean execute()
	{
		return execute(query);
	}

	public boolean execute(String query)
	{
		close();
		try
		{
			if (connection == null)
				throw new SQLException("Not logged in");
			statement = connection.createStatement();
			position(statement.execute(query));
			return true;
		}
		catch (SQLException e)
		{
			System.out.println("SQL error: " + e.getMessage() + " in " + query);
			return false;
		}
	}

	/** Skips update counts to the next result set, if any, and positions on its first row. */
	private void position(boolean isResult) throws SQLException
	{
		while (!isResult && statement.getUpdateCount() != -1)
			isResult = statement.getMoreResults();
		result = isResult ? statement.getResultSet() : null;
		onRow = result != null && result.next();
	}

	/** Moves to the next result set of the batch, skipping update counts. */
	public boolean next()
	{
		try
		{
			position(statement.getMoreResults());
			return onRow;
		}
		catch (SQLException e)
		{
			System.out.println("SQL error: " + e.getMessage());
			onRow = false;
			return false;
		}
	}

	public boolean eoq()
	{
		return !onRow;
	}

	public void skip()
	{
		try
		{
			onRow = onRow && result.next();
		}
		catch (SQLException e)
		{
			onRow = false;
		}
	}

	public String getColumn(int index)
	{
		if (!onRow)
			throw new RuntimeException("No current row");
		try
		{
			return result.getString(index);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public ResultSet getResult()
	{
		return result;
	}

	/** The connection of this object's login, for DatabaseInputStream. */
	Connection getConnection()
	{
		return connection;
	}

	public Statement getStatement()
	{
		return statement;
	}

	public void close()
	{
		try
		{
			if (statement != null)
				statement.close();
		}
		catch (SQLException e)
		{
		}
		statement = null;
		result = null;
		onRow = false;
	}
}
