/*
 * Maps a source string to an exclusion token id using regular expressions from BLExclusionText
 * that carry a positive TokenId. The expressions load once into class-wide state, longest first,
 * along with a table from each expression's text to its id. match upper-cases the source and finds
 * the first expression that hits. It writes that expression's odd-numbered groups into the
 * caller's buffer and returns its id; if nothing hits, it writes the whole upper-cased source and
 * returns 0.
 */
package com.calrovio.hplus.data.blacklist;

import comet.SQL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlackListExclusionStripperClient
{
	private static ArrayList<Pattern> exclusionPatterns;
	private static boolean dataDirty;
	private static boolean dataLoaded;
	private static HashMap<String,Integer> tokenIdTable;
	

	static
	{
		exclusionPatterns = new ArrayList<Pattern>();
		dataDirty = false;
		dataLoaded = false;
		tokenIdTable = new HashMap<String,Integer>();
	}
	
	private void loadExclusionTokens()
	{
		SQL sql = new SQL();
		synchronized (exclusionPatterns)
		{
			if(dataLoaded) return;			

			boolean execStatus = sql.execute("SELECT RegularExpression, TokenId" +
					" FROM BLExclusionText" +
					" WHERE status = 0 AND TokenId > 0 ORDER BY char_length(RegularExpression) DESC");
			if(!execStatus) throw new RuntimeException("Could not load data from exclusions");

			while(!sql.eoq())
			{
				try
				{
				String s = sql.getColumn(1).trim();
				Pattern p = Pattern.compile(s);				
				exclusionPatterns.add(p);
				// Keyed by the same trimmed text the pattern was compiled from, so p.pattern()
				// finds it in match; a repeated expression keeps the id of its last row.
				tokenIdTable.put(s, sql.getResult().getInt(2));
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					throw new RuntimeException("Could not parse data for exclusions");
				}
				sql.skip();
			}
			dataLoaded = true;
		}
	}
	
	private static void setDataDirty()
	{
		dataDirty = true;
	}

	public int match(String sourceString, StringBuilder result)
	{
		if(dataDirty) throw new RuntimeException("Data dirty while loading exclusion reg expressions");
		
		// The caller must pass an empty or whitespace-only buffer, since the result is appended to
		// it.
		if(result == null || result.toString().trim().length() > 0) throw new RuntimeException("result is non empty");

		if(!dataLoaded) loadExclusionTokens();
		if(exclusionPatterns.size() <=0) throw new RuntimeException("could not load exclusion reg expressions");
		
		if(sourceString == null || sourceString.trim().equals("")) throw new RuntimeException("invalid source string") ;
		
		sourceString = sourceString.toUpperCase();
		StringBuilder temp = new StringBuilder();
		
		Pattern p;
		
		for(int i=0;i<exclusionPatterns.size();i++)
		{
			p = exclusionPatterns.get(i);
			Matcher m = p.matcher(sourceString);
			if(m.find())
			{
				Integer tokenId = tokenIdTable.get(p.pattern());
				
				if(tokenId==null || tokenId <= 0) throw new RuntimeException("could not find token id for "  + p.pattern());

				// For pattern (A)(B)(C) on ABC, groups 1 and 3 give AC.
				for(int j=1;j<=m.groupCount();j+=2)
				{
					temp.append(m.group(j));
				}
				result.append(temp);
				return tokenId;
			}
		}
		
		result.append(sourceString);
		return 0;
	}
}
