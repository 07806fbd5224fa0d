/*
 * Stand-in for hplus.Login, the host system's login, which is not available.
 * It logs the default comet.SQL connection in and reads the user's country from hPLUSUser.
 */
package hplus;

import comet.SQL;

public class Login
{
	private static Login current;
	private int country;

	public Login(String server, String user, String password) throws Exception
	{
		SQL.setDefaultLogin(user, password);
		SQL sql = new SQL();
		if (!sql.execute("SELECT Country FROM hPLUSUser WHERE hPLUSUser = suser_name()") || sql.eoq())
			throw new Exception("No hPLUSUser row for " + user);
		country = sql.getResult().getInt(1);
		current = this;
	}

	public static Login get()
	{
		return current;
	}

	public SQL getSQL()
	{
		return new SQL();
	}

	public int getCountry()
	{
		return country;
	}
}
