/*
 * Starts the blacklist service from a properties file named by the only argument. It reads the
 * listen port and database credentials, logs in through SQLFactory, and sets up the logic service
 * and transaction manager. It then runs the BlackListProcessor singleton on a new thread and waits
 * for that thread to end. A failed step prints or logs a message and returns without starting the
 * processor.
 */
package com.calrovio.hplus.data.blacklist;

import comet.Application;
import comet.LogicServer;

import hplus.TransactionManager;

import java.io.FileInputStream;
import java.util.Properties;

public class BlackListClientProcess 
{
	public static void main(String[] args)
	{
		if(args.length !=1)
		{
			System.out.println("<Usage> <PropertyFile>");
			return;
		}
		
		Properties p = new Properties();
		
		int listenPort = 0;
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			p.load(in);
		} catch (Exception e) {
			System.out.println("Could not load properties file!!");
			e.printStackTrace();
			return;			
		} 


		try
		{
			// A missing or non-numeric ListenPort leaves the port at 0, which the next check
			// rejects.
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
