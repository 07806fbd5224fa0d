/*
 * Reads dictionary codes from the BLDictionary table as trimmed, upper-cased strings sorted by
 * code, either all of them or only those with status 0.
 */
package com.calrovio.hplus.data.blacklist;

import comet.SQL;

import java.util.ArrayList;

public class BlackListDataDictionary 
{
	public static String[] getDictionaryNames()
	{
		SQL sql = new SQL();
		ArrayList<String> names = new ArrayList<String>();
		
		readCodes(sql, "SELECT Code FROM BLDictionary ORDER BY Code", names);

		return names.toArray(new String[0]);
	}
	
	public static String[] getActiveDictionaryNames()
	{
		SQL sql = new SQL();
		ArrayList<String> names = new ArrayList<String>();
		
		readCodes(sql, "SELECT Code FROM BLDictionary WHERE status = 0 ORDER BY Code", names);

		return names.toArray(new String[0]);
	}
	
	/**
	 * Appends column 1 of each row to names; a failed query is only logged, not thrown, so the
	 * caller still gets an array.
	 */
	private static void readCodes(SQL sql, String query, ArrayList<String> names)
	{
		if(!sql.execute(query)) BlackListProcessor.log("Could not load dictionary names !!");
		while(!sql.eoq())
		{
			names.add(sql.getColumn(1).trim().toUpperCase());
			sql.skip();
		}
	}
}
