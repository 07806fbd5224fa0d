/*
 * Stand-in for the Sybase JDBC driver and the Sybase server, which are not available.
 * It accepts jdbc:sybase:Tds:host:port/db, opens MariaDB Connector/J at jdbc:mariadb://host:port/db,
 * and rewrites the Transact-SQL forms that the project sends into MariaDB SQL before running them.
 */
package com.sybase.jdbc3.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SybDriver implements Driver
{
	private static final String PREFIX = "jdbc:sybase:Tds:";

	/** Words that begin a statement of their own; any other first word names a procedure. */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"SELECT", "INSERT", "DELETE", "UPDATE", "SET", "DECLARE", "IF", "EXEC", "EXECUTE", "CALL"));

	private static final Pattern CONVERT = Pattern.compile("(?i)\\bconvert\\s*\\(\\s*char\\s*\\((\\d+)\\)\\s*,\\s*([^()]+?)\\s*\\)");
	private static final Pattern ISNULL = Pattern.compile("(?i)\\bISNULL\\s*\\(");
	private static final Pattern LIKE_CLASS = Pattern.compile("(?i)\\bLIKE\\s+'([^']*\\[[^']*)'");

	static
	{
		try
		{
			DriverManager.registerDriver(new SybDriver());
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		// Unlike the Sybase jConnect driver, which speaks TDS to a Sybase server, this opens
		// MariaDB at the same host, port and database with allowMultiQueries, so a translated
		// batch can run as several statements.
		Connection real = DriverManager.getConnection("jdbc:mariadb://" + url.substring(PREFIX.length()) + "?allowMultiQueries=true", info);
		return (Connection) Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
			Object result = invoke(real, method, args);
			// Only Statement objects from createStatement get their SQL rewritten. SQL given to
			// prepareStatement or prepareCall reaches MariaDB as written, whereas a Sybase server
			// would accept Transact-SQL there.
			if (result instanceof Statement && method.getName().equals("createStatement"))
				return statement(real, (Statement) result);
			return result;
		});
	}

	private static Statement statement(Connection real, Statement statement)
	{
		return (Statement) Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] {Statement.class}, (proxy, method, args) -> {
			if (method.getName().startsWith("execute") && args != null && args.length > 0 && args[0] instanceof String)
				args[0] = translate(real, (String) args[0]);
			return invoke(statement, method, args);
		});
	}

	private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	/** Rewrites one Transact-SQL batch into MariaDB statements joined by semicolons. */
	private static String translate(Connection connection, String batch) throws SQLException
	{
		List<String> statements = new ArrayList<String>();
		List<String> parts = split(batch);
		for (int i = 0; i < parts.size(); i++)
		{
			String statement = translateStatement(connection, parts.get(i).trim(), i == 0);
			if (statement != null && !statement.isEmpty())
				statements.add(statement);
		}
		// A batch left empty after statements are dropped runs the no-op DO 0.
		return statements.isEmpty() ? "DO 0" : String.join(";\n", statements);
	}

	private static boolean isIdentifier(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$' || c == '.';
	}

	/** A word starts after a non-identifier character, or right after a number, as in 200set. */
	private static boolean wordStart(String sql, int i)
	{
		if (i == 0 || !isIdentifier(sql.charAt(i - 1)))
			return true;
		int j = i - 1;
		while (j >= 0 && Character.isDigit(sql.charAt(j)))
			j--;
		return j < i - 1 && (j < 0 || !isIdentifier(sql.charAt(j)));
	}

	private static int skipQuoted(String sql, int i)
	{
		char quote = sql.charAt(i);
		i++;
		while (i < sql.length())
		{
			if (sql.charAt(i) == quote)
			{
				if (i + 1 < sql.length() && sql.charAt(i + 1) == quote)
					i += 2;
				else
					return i + 1;
			}
			else
				i++;
		}
		return i;
	}

	/**
	 * Splits a batch into statements at the top level, outside quotes and parentheses. A SELECT
	 * that follows INSERT or IF belongs to that statement, and SET belongs to UPDATE.
	 */
	private static List<String> split(String sql)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int depth = 0;
		String first = null;
		boolean selectSeen = false;
		int i = 0;
		while (i < sql.length())
		{
			char c = sql.charAt(i);
			if (c == '\'' || c == '"')
			{
				i = skipQuoted(sql, i);
				continue;
			}
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && (Character.isLetter(c) || c == '_' || c == '@') && wordStart(sql, i))
			{
				int j = i;
				while (j < sql.length() && isIdentifier(sql.charAt(j)))
					j++;
				String word = sql.substring(i, j).toUpperCase();
				if (first == null)
					first = word;
				else if (startsStatement(word, first, selectSeen))
				{
					parts.add(sql.substring(start, i));
					start = i;
					first = word;
					selectSeen = false;
				}
				if (word.equals("SELECT"))
					selectSeen = true;
				i = j;
				continue;
			}
			i++;
		}
		parts.add(sql.substring(start));
		return parts;
	}

	private static boolean startsStatement(String word, String first, boolean selectSeen)
	{
		if (word.equals("SELECT"))
			return !((first.equals("INSERT") || first.equals("IF")) && !selectSeen);
		if (word.equals("SET"))
			return !first.equals("UPDATE");
		return KEYWORDS.contains(word);
	}

	private static String translateStatement(Connection connection, String statement, boolean first) throws SQLException
	{
		if (statement.isEmpty())
			return null;
		String[] words = statement.split("\\s+", 3);
		String keyword = words[0].toUpperCase();
		// DECLARE and set delayed_commit are dropped rather than run as a Sybase server would run
		// them.
		if (keyword.equals("DECLARE") || statement.matches("(?is)set\\s+delayed_commit\\s+(on|off)"))
			return null;
		if (keyword.equals("EXEC") || keyword.equals("EXECUTE"))
			return call(connection, statement.substring(words[0].length()).trim());
		if (first && !KEYWORDS.contains(keyword))
			return call(connection, statement);
		statement = expressions(statement);
		if (keyword.equals("IF"))
		{
			int select = topLevelSelect(statement);
			return "SELECT " + statement.substring(select + 6).trim() + " FROM DUAL WHERE " + statement.substring(2, select).trim();
		}
		if (keyword.equals("DELETE") && !(words.length > 1 && words[1].equalsIgnoreCase("FROM")))
			return "DELETE FROM " + statement.substring(words[0].length()).trim();
		return statement;
	}

	/** The position of the SELECT that ends the condition of an IF statement. */
	private static int topLevelSelect(String statement)
	{
		int depth = 0;
		for (int i = 0; i < statement.length(); i++)
		{
			char c = statement.charAt(i);
			if (c == '\'' || c == '"')
				i = skipQuoted(statement, i) - 1;
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && statement.regionMatches(true, i, "SELECT", 0, 6) && wordStart(statement, i))
				return i;
		}
		return -1;
	}

	/** ISNULL, convert(char(n), x) and LIKE with [..] character classes. */
	private static String expressions(String statement)
	{
		statement = ISNULL.matcher(statement).replaceAll("IFNULL(");
		statement = CONVERT.matcher(statement).replaceAll("CAST($2 AS CHAR($1))");
		Matcher like = LIKE_CLASS.matcher(statement);
		StringBuilder sb = new StringBuilder();
		while (like.find())
		{
			StringBuilder regexp = new StringBuilder("^");
			for (char c : like.group(1).toCharArray())
			{
				if (c == '%')
					regexp.append(".*");
				else if (c == '_')
					regexp.append('.');
				else
					regexp.append(c);
			}
			like.appendReplacement(sb, Matcher.quoteReplacement("REGEXP '" + regexp + "$'"));
		}
		like.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Turns "p a, b", "p @X = v, @Y = w" and "@x = f @P = v" into CALL p(...) or SET @x = f(...),
	 * with named arguments put in the routine's parameter order.
	 */
	private static String call(Connection connection, String text) throws SQLException
	{
		String target = null;
		Matcher status = Pattern.compile("^(@\\w+)\\s*=\\s*(.*)$", Pattern.DOTALL).matcher(text);
		if (status.matches())
		{
			target = status.group(1);
			text = status.group(2);
		}
		String[] nameAndArgs = text.split("\\s+", 2);
		String name = nameAndArgs[0];
		List<String> args = arguments(nameAndArgs.length > 1 ? nameAndArgs[1] : "");
		boolean named = !args.isEmpty() && args.get(0).matches("(?s)@\\w+\\s*=.*");
		List<String> values = new ArrayList<String>();
		if (named)
		{
			List<String> parameters = parameters(connection, name);
			for (int i = 0; i < parameters.size(); i++)
				values.add("NULL");
			for (String arg : args)
			{
				int eq = arg.indexOf('=');
				int position = indexIgnoreCase(parameters, arg.substring(1, eq).trim());
				if (position < 0)
					throw new SQLException("Unknown parameter " + arg + " of " + name);
				values.set(position, value(arg.substring(eq + 1)));
			}
		}
		else
		{
			for (String arg : args)
				values.add(value(arg));
		}
		String invocation = name + "(" + String.join(", ", values) + ")";
		return target == null ? "CALL " + invocation : "SET " + target + " = " + invocation;
	}

	private static String value(String arg)
	{
		return expressions(arg.trim().replaceAll("(?i)\\s+OUT(PUT)?$", ""));
	}

	private static int indexIgnoreCase(List<String> list, String item)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).equalsIgnoreCase(item))
				return i;
		}
		return -1;
	}

	/** Splits an argument list at the top-level commas. */
	private static List<String> arguments(String text)
	{
		List<String> args = new ArrayList<String>();
		int start = 0;
		int depth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\'' || c == '"')
				i = skipQuoted(text, i) - 1;
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0)
			{
				args.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (!text.trim().isEmpty())
			args.add(text.substring(start).trim());
		return args;
	}

	private static List<String> parameters(Connection connection, String routine) throws SQLException
	{
		List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = connection.prepareStatement("SELECT PARAMETER_NAME FROM information_schema.PARAMETERS"
				+ " WHERE SPECIFIC_SCHEMA = DATABASE() AND SPECIFIC_NAME = ? AND ORDINAL_POSITION > 0 ORDER BY ORDINAL_POSITION"))
		{
			ps.setString(1, routine);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				names.add(rs.getString(1));
		}
		return names;
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		return 3;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
