/*
 * Starts the blacklist service the same way as the client launcher, but reads config/tfpproperties
 * under the working directory instead of a path argument. After reading the listen port and
 * database credentials and logging in through SQLFactory, it runs a trial query. It then sets up
 * the logic service and transaction manager and runs the BlackListProcessor singleton on a new
 * thread until that thread ends.
 */
package com.calrovio.hplus.data.blacklist;

import comet.Application;
import comet.LogicServer;
import comet.SQL;

import hplus.TransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class BlackListProcess 
{
	public static void main(String[] args)
	{
		System.out.println("Start of BlackListProcess");
		Properties p = new Properties();
		
		int listenPort = 0;
		System.out.println("Trying to load default file >>" + "config" + File.separator + "tfpproperties");
		try (FileInputStream in = new FileInputStream(new File("config" + File.separator + "tfpproperties")))
		{
			p.load(in);
		}
		catch (Exception e) 
		{
			BlackListProcessor.log("Could not load properties file!!");
			e.printStackTrace();
			return;			
		}

		try
		{
			// A missing or unparsable ListenPort leaves 0, which is rejected below;
			// BlackListProcessor later also requires a port above 1024.
			listenPort = Integer.parseInt(p.getProperty("ListenPort").trim());
		}
		catch (Exception e) {e.printStackTrace();}
		
		if(listenPort <= 0)
		{
			BlackListProcessor.log("Invalid listen port !!");
			return;
		}
		
		String dbServer = p.getProperty("DB-SERVER");
		String user = p.getProperty("DB-USER");
		String password = p.getProperty("DB-PASSWORD");
		
		if(!SQLFactory.login(dbServer, user, password))
		{
			BlackListProcessor.log("Could not initialize db connection");
			return;
		}
		
		SQL sql = new SQL();
		// A failing trial query is only logged, and startup goes on.
		if(!sql.execute("Select 1 ")) BlackListProcessor.log("error executing query select 1");

		Application.setLogicService(new LogicServer());
		new TransactionManager();
		TransactionManager tm = TransactionManager.get();
		
		try
		{
			BlackListProcessor processor = BlackListProcessor.getBlackListProcessor(p,tm);
			if(processor == null)
			{
				BlackListProcessor.log("Could not instantiate processor!!");
				return;
			}
			Thread t = new Thread(processor);
			t.start();
			t.join();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			BlackListProcessor.log("Black list processor not running !!");
		}
	}
}
