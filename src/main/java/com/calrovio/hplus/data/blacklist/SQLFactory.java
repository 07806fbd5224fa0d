/*
 * Sets up the single static database Login used by the blacklist code and hands out SQL objects.
 * login() first probes the server with the password as given. If that works, it changes the server
 * password to its encoded form and exits, asking for a new login. Otherwise it passes the encoded
 * password to Login. Once initialized is true, later login calls return false without connecting,
 * and setLogin can install an existing Login instead.
 */
package com.calrovio.hplus.data.blacklist;

import comet.SQL;

import hplus.Login;

public class SQLFactory {
	
	SQL sql;
	
	private static boolean initialized = false;
	private static Login login;
	public static boolean login(String server, String user, String password){
		if(initialized)
			return false;
		boolean isChangePasswordReqd = false;
		if (checkPassword(user, password, server)) {
			isChangePasswordReqd = true;
		} else {
			password = encrypt(password);
		}
    	try {
    		System.out.println("Just creating login");
			login =  new Login(server, user, password);
			if(isChangePasswordReqd){
				changePassword(password);
				System.out.println("Please relogin again");
				// Exits so that the next run's probe with the plain password fails, and the
				// encoded password is then used for the Login.
				System.exit(1);
			}
			// initialized becomes true only if a trivial "select 1" succeeds on the Login's SQL.
			initialized = checkLogin();
			if(initialized)
				System.out.println("Successfully initialized ....");
			return initialized;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	
	private static boolean checkLogin(){
		if(login == null )
			return false;
		SQL sql = login.getSQL();
		if(sql == null )
			return false;
		try {
			return sql.execute("select 1");
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void setLogin(Login myLogin) {
		if (myLogin != null) {
			login = myLogin;
			initialized = true;
		}
	}

	private static String decrypt(String password) {
		if (password == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(password);
		StringBuilder buff = new StringBuilder();
		sb = sb.reverse();
		for (int i = 0; i < sb.length(); i++) {
			buff.append((char) (sb.charAt(i) - 3));
		}
		return buff.toString();
	}

	/**
	 * Reverses the string and shifts every character up by 3, so "ab" becomes "ed". decrypt undoes
	 * this by reversing and shifting down by 3.
	 */
	private static String encrypt(String password) {
		if (password == null)
			return null;
		StringBuilder sb = new StringBuilder(password);
		StringBuilder buff = new StringBuilder();
		sb = sb.reverse();
		for (int i = 0; i < sb.length(); i++) {
			buff.append((char) (sb.charAt(i) + 3));
		}
		return buff.toString();
	}

	public static SQL getSQL() {
		return getSQL(false);
	}

	public static SQL getSQL(boolean newLogin) {
		SQL sql = new SQL();
		if (newLogin) {
			sql.login(new SQL(), true);
		}

		return sql;
	}
	
	private static boolean checkPassword(String user, String passwd, String server) {
		System.out.println("Establishing connect to " + server + " for " + user);
		// The default server is set both before the probe and again after its connection is
		// closed, so that later new SQL() calls target this server.
		SQL.setDefaultServer("com.sybase.jdbc3.jdbc.SybDriver", "jdbc:sybase:Tds:" + server);
		SQL sql = new SQL();
		sql.login(user, passwd);
		boolean execStatus = sql.execute("select 1");
		try{
			if(sql != null){
				sql.getStatement().getConnection().close();
				sql.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		SQL.setDefaultServer("com.sybase.jdbc3.jdbc.SybDriver", "jdbc:sybase:Tds:" + server);
		return execStatus;
	}

	private static boolean changePassword(String password) {
		SQL sql = new SQL();
		// single quotes are doubled so the values stay inside their literals
		return sql.execute("EXEC sp_password '" + password.replace("'", "''") + "','" + encrypt(password).replace("'", "''") + "'");
	}

	public static Login getLogin() {
		return login;
	}
	
	public static void main(String[] args) {
		String server = args[0];
		String login = args[1];
		String passwd = args[2];
		System.out.println("got = "+checkPassword(login, passwd, server));
		login(server, login, passwd);
	}
	

}
