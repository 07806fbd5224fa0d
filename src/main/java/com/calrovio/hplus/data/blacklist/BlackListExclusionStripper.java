/*
 * Strips text matched by exclusion regular expressions from a source string. The first match call
 * checks an enable flag in FMParameter_1, then loads the expressions once into a class-wide list
 * shared by all instances. match tries them longest first, keeps the odd-numbered groups of the
 * first one that finds a hit, and records the hit through the BL_LogExclusionMatch procedure. A
 * disabled flag marks the data dirty, after which every match call throws.
 */
package com.calrovio.hplus.data.blacklist;

import comet.SQL;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlackListExclusionStripper
{
	private static ArrayList<Pattern> exclusionPatterns;
	private static boolean dataDirty;
	private static boolean dataLoaded;
	

	static
	{
		exclusionPatterns = new ArrayList<Pattern>();
		dataDirty = false;
		dataLoaded = false;
	}
	
	private void loadExclusionTokens()
	{
		SQL sql = new SQL();
		synchronized (exclusionPatterns)
		{
			// Rechecked under the lock because match tests dataLoaded without it, so two threads
			// may both get here.
			if(dataLoaded) return;
			
			boolean execStatus = sql.execute("SELECT BLExclusionTextEnabled FROM FMParameter_1");
			if(!execStatus || sql.eoq()) throw new RuntimeException("Could not check status of exclusion data");

			try
			{
				// A flag of 0 or less sets dataDirty, which is never cleared; the exception thrown
				// here is caught below and wrapped again.
				if(sql.getResult().getInt(1) <= 0)
				{
					dataDirty = true;
					throw new RuntimeException("Exclusion data is dirty");
				}
			} 
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}

			// Longest expressions come first, so when several could match, the longer one wins.
			execStatus = sql.execute("SELECT RegularExpression FROM BLExclusionText" +
					" WHERE status = 0 ORDER BY char_length(RegularExpression) DESC");
			if(!execStatus) throw new RuntimeException("Could not load data from exclusions");

			while(!sql.eoq())
			{
				Pattern p = Pattern.compile(sql.getColumn(1).trim());				
				exclusionPatterns.add(p);
				sql.skip();
			}
			dataLoaded = true;
		}
	}
	
	private boolean logMatch(String identifier, String pattern, String source)
	{
		SQL sql = new SQL();
		
		// Apostrophes become backticks so no value can end one of the single-quoted literals in
		// the procedure call early.
		identifier = identifier.replace('\'', '`');
		pattern = pattern.replace('\'','`');
		source = source.replace('\'', '`');
		
		boolean execStatus = sql.execute("EXEC BL_LogExclusionMatch '" + identifier +
				"','" + source + "','" + pattern + "'");
		
		return execStatus;
	}
	
	public String match(String sourceString,String identifier)
	{
		if(dataDirty) throw new RuntimeException("Data dirty while loading exclusion reg expressions");

		if(!dataLoaded) loadExclusionTokens();
		if(exclusionPatterns.size() <=0) throw new RuntimeException("could not load exclusion reg expressions");
		
		if(sourceString == null || sourceString.trim().equals("")) return "";
		
		Pattern p;
		
		for(int i=0;i<exclusionPatterns.size();i++)
		{
			p = exclusionPatterns.get(i);
			Matcher m = p.matcher(sourceString);
			if(m.find())
			{
				// keep only the odd-numbered groups of the first matching pattern
				StringBuilder sb = new StringBuilder();
				for(int j=1;j<=m.groupCount();j+=2)
				{
					sb.append(m.group(j));
				}
				if(!logMatch(identifier,p.toString(),sourceString))
				{
					throw new RuntimeException("could not log match " + p + "," + sourceString + "," + identifier);
				}

				return sb.toString();
			}
		}
		
		return sourceString;
	}
}
