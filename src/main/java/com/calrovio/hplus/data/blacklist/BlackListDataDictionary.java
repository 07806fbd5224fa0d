package com.calrovio.hplus.data.blacklist;

import comet.SQL;

import java.util.ArrayList;

public class BlackListDataDictionary 
{
	public static String[] getDictionaryNames()
	{
		SQL sql = new SQL();
		ArrayList<String> names = new ArrayList<String>();
		
		// TODO : stub.

		String [] nameArray = new String[0];
		return names.toArray(nameArray);
	}
	
	public static String[] getActiveDictionaryNames()
	{
		SQL sql = new SQL();
		ArrayList<String> names = new ArrayList<String>();
		
		// TODO : stub.

		String [] nameArray = new String[0];
		return names.toArray(nameArray);
	}
}
