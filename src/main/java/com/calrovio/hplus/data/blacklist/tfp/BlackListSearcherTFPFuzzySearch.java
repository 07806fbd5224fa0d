package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.core.StringUtility;
import com.calrovio.hplus.data.blacklist.BlackListFileProcessor;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import comet.SQL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.language.RefinedSoundex;

public class BlackListSearcherTFPFuzzySearch 
{
	// this is the tree of all the stop combinations. These are sorted in lexicographical order
	private TreeSet<StopWordNode> stopCombinationsWordTree = null;
	// this is the list/tree of all the source words. These are sorted in lexicographical order
	private ConcurrentSkipListSet<SourceWordNode> sourceWords = new ConcurrentSkipListSet<SourceWordNode>();
	// this is a array list of all the stop combinations
	private ArrayList<TFPStopCombination> stopCombinationList = null;
	
	private static final TreeSet<String> exclusionTokens;
	
	// refined soundex encoder used for the phonetic similarity
	private static RefinedSoundex refinedSoundex = new RefinedSoundex();
	
	// generates the id of every search; used when removing the matches
	private AtomicLong matchIdGenerator = new AtomicLong();
	
	// minimum number of stop word nodes expected
	private static final int 	MIN_STOP_SIZE_EXPECTED = 100000;
	// minimum number of synonyms expected
	private static final int	MIN_SYNONYMS_EXPECTED = 1750;
	
	// if already initialized
	private boolean initialized = false;
	
	// this is used to trigger gc every 100 runs
	private int searchCount = 0;
	
	// so that we can keep cleaning-up in a separate thread...don't keep the main thread waiting
	private LinkedBlockingDeque<Long> removalQueue = new LinkedBlockingDeque<Long>(10000);
	
	// to keep track of all the match id that we have to treat as non-fuzzy
	private static ArrayList<Long> nonFuzzyMatchId = new ArrayList<Long>(25);
	
	// source tokens mapped to the stop tokens they must never be matched against
	private static final HashMap<String,ArrayList<String>> unEqualWordsMap = new HashMap<String,ArrayList<String>>();

	// the thread that can remove the matches
	private MatchRemovalThread removalThread;
	
	// fuzzy algorithms and the limits for various tests
	public static boolean ENABLED_DOUBLE_METAPHONE;
	public static boolean ENABLED_SOUNDEX;
	public static boolean ENABLED_REVERSE_SOUNDEX;
	
	// min required
	public static int GLOBAL_MIN_LEVENSHTEIN;
	public static int FUZZY_LEVENSHTEIN;
	public static int FUZZY_DOUBLE_METAPHONE;
	public static int COMBO_DOUBLE_LEVEN;
	
	public static int FUZZY_SOUNDEX;
	public static int COMBO_SOUNDEX_LEVEN;
	
	public static int COMBO_REVERSE_LEVEN;
	
	static
	{
		
		SQL sql = new SQL();
		if (sql.execute("SELECT DoubleMetaphone,RefinedSoundex,ReverseSoundex,LeveshteinMin,LeveshteinFuzzy,DoubleMetaphoneFuzzy,DoubleMetaphoneLevenshteinCombo,RefinedSoundexFuzzy,RefinedSoundexLevenshteinCombo,ReverseSoundexLevenshteinCombo " +
				"FROM BLFuzzyParameter") == false || sql.eoq() == true) 
		{
			BlackListProcessor.log("BlackListSearcher :: could not execute query.. check connectivity" + sql.eoq());
			throw new RuntimeException("BLFuzzyParameter");
		}
		
		ENABLED_DOUBLE_METAPHONE = Integer.parseInt(sql.getColumn(1).trim()) == 1;
		ENABLED_SOUNDEX = Integer.parseInt(sql.getColumn(2).trim()) == 1;
		ENABLED_REVERSE_SOUNDEX = Integer.parseInt(sql.getColumn(3).trim()) == 1;
		
		GLOBAL_MIN_LEVENSHTEIN = Integer.parseInt(sql.getColumn(4).trim());
		FUZZY_LEVENSHTEIN = Integer.parseInt(sql.getColumn(5).trim());
		FUZZY_DOUBLE_METAPHONE = Integer.parseInt(sql.getColumn(6).trim());
		COMBO_DOUBLE_LEVEN = Integer.parseInt(sql.getColumn(7).trim());
		
		FUZZY_SOUNDEX = Integer.parseInt(sql.getColumn(8).trim());
		COMBO_SOUNDEX_LEVEN = Integer.parseInt(sql.getColumn(9).trim());
		
		COMBO_REVERSE_LEVEN = Integer.parseInt(sql.getColumn(10).trim());
		
		if(sql.execute("SELECT Token,UnequalToken FROM BlacklistFuzzyUnequalToken ORDER BY Token") == false || sql.eoq() == true)
		{
			BlackListFileProcessor.fileUploadComments.append("No unequal tokens loaded");
			BlackListProcessor.log("BlackListSearcher :: could not execute query.. no unequal tokens loaded" + sql.eoq());
		}
		while(sql.eoq() == false)
		{
			String token = sql.getColumn(1).toUpperCase().trim();//word
			ArrayList<String> arr = unEqualWordsMap.get(token);
			if(arr == null)
			{
				arr = new ArrayList<String>();
				unEqualWordsMap.put(token, arr);
			}
			arr.add(sql.getColumn(2).toUpperCase().trim());

			sql.skip();
		}
		
		
		if(sql.execute("SELECT Token FROM BLacklistFuzzyExclusionToken WHERE Status&1=1") == false)
		{
			throw new RuntimeException("Could not load fuzzy exclusion tokens for searching !!! ");
		}
		
		exclusionTokens = new TreeSet<String>();
		
		while(sql.eoq() == false)
		{
			exclusionTokens.add(sql.getColumn(1).toUpperCase().trim());
			sql.skip();
		}
		
		BlackListProcessor.log("Exclusion Tokens loaded ");
	}
	
	public BlackListSearcherTFPFuzzySearch(TreeSet<StopWordNode> stopWordNodes, ArrayList<TFPStopCombination> stopCombinationList, HashMap<String,HashSet<String>> synonymTable) 
	{				
		if ( synonymTable.size() < MIN_SYNONYMS_EXPECTED )
		{
			BlackListProcessor.log("Trying shutdown... synonymTable is empty/not of expected size " + synonymTable.size());
		}
		if ( stopWordNodes.size() < MIN_STOP_SIZE_EXPECTED )
		{
			BlackListProcessor.log("2 Trying shutdown... Stop combinations is empty/not of expected size " + stopWordNodes.size());
		}
				
		this.stopCombinationsWordTree = stopWordNodes;
		this.stopCombinationList = stopCombinationList;
		this.initialized = true;
		
		// start the removal thread
		this.removalThread = new MatchRemovalThread(this, this.removalQueue);
		this.removalThread.start();				
	}
	
	public static boolean IsFuzzyMatchId(Long matchId)
	{
		return !nonFuzzyMatchId.contains(matchId);
	}
	
	/**
	 * gets the similarity between 2 strings via Refined Soundex
	 * 
	 * @param s			string
	 * @param t			string
	 * @return			similarity
	 */
	private static float computeSimilarity(String s,String t)
	{
		ArrayList<String> lst2 = new ArrayList<String>();

		lst2.add( refinedSoundex.encode(s) );
		lst2.add( refinedSoundex.encode(t) );
		
		int lowest = 0;
		
		lowest = lst2.get(0).length();
		if ( lst2.get(1).length() < lowest )
			lowest = lst2.get(1).length();
		
		try
		{
			int i = refinedSoundex.difference(s, t);
			return ((float)i/lowest)*100;
		}
		catch(EncoderException ee)
		{
			throw new RuntimeException("Exception while encoding " + s + " , " + t);
		}
	}
	
	/**
	 * removes the matches registered for this match id
	 * 
	 * @param matchId 	id of the search whose matches have to be removed
	 */
	public void removePreviousMatches(Long matchId)
	{		
		for ( TFPStopCombination st : stopCombinationList )
		{
			st.removeMatches(matchId);
		}
	}
	
	/**
	 * compute's the levein similarity
	 * @param leven		levenshtein distance
	 * @param size1		length of the first word
	 * @param size2		length of the second word
	 */
	public static float getLeveinSimilarity(float leven, int size1, int size2)
	{
		int shorterOne;
		// shorter one
		shorterOne = size1;
		
		if ( size2 < shorterOne )
		{
			shorterOne = size2;
		}
		
		return (shorterOne-leven)/shorterOne*100;
	}
	
	private boolean checkFuzzyMatch(String word, String stopWord)
	{
		if(word!=null && stopWord!=null)
		{
			if(word.equals(stopWord))
				return true;
		}
		return checkFuzzyWithNoCheck(word,stopWord,true);
	}
	
	private static boolean checkIfWordHasNonAlphabets(String word) 
	{
		for (int i=0;i<word.length();++i) 
		{
			if (!Character.isLetter(word.charAt(i))) 
			{
				return true;
			}
		}
		return false;
	}
	
	private static String getWordWithAlphabetsOnly(String word) 
	{
		StringBuilder newWord = new StringBuilder();
		
		for (int i=0;i<word.length();++i) 
		{
			Character c = word.charAt(i);
			if (Character.isLetter(c)) 
			{
				newWord.append(c);
			}
		}
		
		return newWord.toString();
	}
	
	private static boolean checkFuzzyWithNoCheck(String word, String stopWord,boolean firstTime)  
	{
		word = word.toUpperCase();
		
		int wordLength = word.length();
		int stopLength = stopWord.length();
		
		// length less than 4 does not match
		if ( wordLength < 4 || word.matches("[0-9]+") == true || stopWord.matches("[0-9]+") == true ||  exclusionTokens.contains(word) || word.matches("") )
		{
			return false;
		}
		
		if ( !firstTime )
		{
			if(checkIfWordHasNonAlphabets(word)==false) 
			{
				return false; // if both the words dont have non-alphabets and they matched exactly, we cannot make them fuzzy
			}
			else 
			{
				word =getWordWithAlphabetsOnly(word);
				wordLength=word.length();
				if(checkIfWordHasNonAlphabets(stopWord)==true) 
				{
					stopWord = getWordWithAlphabetsOnly(stopWord);
					stopLength=stopWord.length();
				}
				if(word.equals(stopWord)) 
				{
					return true;
				}
			}
		}
		
	
		// length less than 4 does not match
		if ( stopLength < 4 || exclusionTokens.contains(word))
		{
			if ( firstTime )
			{
				return checkFuzzyWithNoCheck(word,stopWord,false);
			}
			else
			{
				return false;
			}
		}
		
		int shorterOne;
		// shorter one
		shorterOne = wordLength;
		
		if ( stopLength < shorterOne )
		{
			shorterOne = stopLength;
		}
		
		int leven = StringMatcher.computeLevenshteinDistance(stopWord, word);
		float levein = (float)(shorterOne-leven)/shorterOne*100;
		
		int minLeveinSimilarity=75;
		if(shorterOne  ==4) 
		{
			minLeveinSimilarity=60;
		}	
		else if(shorterOne<=6) 
		{
			minLeveinSimilarity=65;
		}	
		else if(shorterOne==7) 
		{
			minLeveinSimilarity=70;
		}
		
		if ( levein < (float)GLOBAL_MIN_LEVENSHTEIN )
		{
			if ( firstTime )
			{
				return checkFuzzyWithNoCheck(word,stopWord,false);
			}
			else
			{
				return false;
			}
		}
		
		if ( !ENABLED_DOUBLE_METAPHONE && !ENABLED_SOUNDEX && levein >= minLeveinSimilarity)
		{
			return true;
		}
		
		float metaSimilarity = 0;
		// double metaphone 
		if ( ENABLED_DOUBLE_METAPHONE )
		{
			metaSimilarity = StringUtility.doubleMetaphoneMatch(stopWord, word);
			if ( levein >= minLeveinSimilarity && metaSimilarity >= COMBO_DOUBLE_LEVEN )
			{
				return true;
			}
		}
		try
		{
			if ( ENABLED_SOUNDEX )
			{
				float sim = computeSimilarity(stopWord,word);
				
				metaSimilarity += sim;
				
				if(shorterOne>5) 
				{
					minLeveinSimilarity+=5;
					if ( levein >= minLeveinSimilarity && sim >= COMBO_SOUNDEX_LEVEN )
					{
						return true;
					}
					if ( levein > 65 && metaSimilarity >= 175) 
					{
						return true;
					}
				}
				else 
				{
					// words containing digits are left out of the short-word phonetic match
					if ( levein > 50 && metaSimilarity >= 175 && !wordHasDigit(stopWord) && !wordHasDigit(word))
					{
						return true;
					}	
				}
			}
			if ( ENABLED_REVERSE_SOUNDEX )
			{
				if ( levein >= 80 )
				{
					String reversedWord = new StringBuilder(word).reverse().toString();
					String reversedStopWord = new StringBuilder(stopWord).reverse().toString();
					
					float sim = computeSimilarity(reversedStopWord,reversedWord);
					if (sim > COMBO_REVERSE_LEVEN )
					{
						return true;
					}
				}
			}
		}catch(Exception ex) 
		{
			ex.printStackTrace();
			return true;
		}
		
		if ( firstTime )
		{
			return checkFuzzyWithNoCheck(word,stopWord,false);
		}
		else
		{
			return false;
		}
	}
	
	public static boolean wordHasDigit( String s )
	{
		for ( int i = 0; i < s.length(); i++ )
		{
			if ( Character.isDigit( s.charAt(i)) )
			{
				return true;
			}
		}
		return false;
	}
	
	public static boolean checkFuzzyMatchLimited(String word, String stopWord)
	{
		word = word.toUpperCase();
		
		int wordLength = word.length();
		
		// length less than 4 does not match
		if ( word.matches("[0-9]+") == true || stopWord.matches("[0-9]+") == true ||  wordLength < 4 || word.matches("") )
		{
			return false;
		}
	
		return checkFuzzyWithNoCheck(word,stopWord,true);
	}
	
	// 0 = no match, 1=fuzzy match, 2=same word match
	private int getMatch(String word, StopWordNode stopWordNode,SourceWordNode swn)
	{
		String stopWord = stopWordNode.getStopCombinationWord();
		
		if (stopWordNode.checkExactMatch(word) )
		{
			return 2;
		}
		
		int myMatch = getWordsMatch(word, stopWord,swn, true);
		
		if ( myMatch != 0 )
		{
			return myMatch;
		}

		// lets see what are the synonyms
		HashSet<String> synonyms = BlackListSearcherTFPFuzzy.getStopWordSynonym(stopWord);
		
		if ( synonyms != null )
		{
			for ( String s : synonyms )
			{				
				int temp = getWordsMatch(word, s,swn,true);
				
				if ( temp == 2 )
				{
					return temp;
				}
				if ( temp > myMatch )
				{
					myMatch = temp;
				}
			}
		}
		
		return myMatch;
	}
	
	private boolean checkEqualWords(String word, String stopWord)
	{
		if ( word.isEmpty() || stopWord.isEmpty())
		{
			return false;
		}
		if ( word.equals(stopWord) )
		{
			return true;
		}
		
		HashSet<String> synonyms = BlackListSearcherTFPFuzzy.getStopWordSynonym(stopWord);
		
		if ( synonyms != null )
		{
			for ( String s : synonyms )
			{				
				if ( word.equals(s) )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// 0 = no match, 1=fuzzy match, 2=same word match
	private int getWordsMatch( String word, String stopWord,SourceWordNode swn,boolean firstTime)
	{

		
		if ( checkEqualWords( word , stopWord ) )
		{
			return 2;
		}
		
		if ( !firstTime )
		{
			if(checkIfWordHasNonAlphabets(word)==false) 
			{
				return 0; // if both the words dont have non-alphabets and they matched exactly, we cannot make them fuzzy
			}
			else 
			{
				word =getWordWithAlphabetsOnly(word);
				if(checkIfWordHasNonAlphabets(stopWord)==true) 
				{
					stopWord = getWordWithAlphabetsOnly(stopWord);
					if(stopWord.length()<4) 
						return 0;
				}
				if(checkEqualWords(word , stopWord)) 
				{
					return 2;
				}
			}
		}
		
		int wordLength = word.length();
		int stopLength = stopWord.length();
		
		// length less than 4 does not match
		if ( wordLength < 4 || word.matches("[0-9]+") == true || stopWord.matches("[0-9]+") == true ||  exclusionTokens.contains(word) || word.matches("") )
		{
			// a short word may still match once its non-alphabetic characters are stripped
			if ( firstTime && wordLength < 4 && !exclusionTokens.contains(word) && !checkIfWordHasNonAlphabets(stopWord) )
			{
				return getWordsMatch(word, stopWord, swn, false);
			}
			return 0;
		}
		
		
		// length less than 4 does not match
		if ( stopLength < 4 )
		{
			if ( firstTime )
			{
				return getWordsMatch(word, stopWord, swn,false);
			}
			return 0;
		}
		else
		{
			// do not match UnequalWordsList	
			if(unEqualWordsMap.get(word)!=null && unEqualWordsMap.get(word).indexOf(stopWord)!=-1) 
			{
				return 0;
			}
		}
		
		int shorterOne;
		// shorter one
		shorterOne = wordLength;
		
		if ( stopLength < shorterOne )
		{
			shorterOne = stopLength;
		}
		
		int leven = StringMatcher.computeLevenshteinDistance(stopWord, word);
		float levein = (float)(shorterOne-leven)/shorterOne*100;
		
		float result = (float)(levein*0.5); // this is how much we are going to contribute to the result in fuzziness
		
		// record the fuzzy level straight away
		swn.setFuzzyLevel(result);		
		
		int minLeveinSimilarity=75;
		if(shorterOne  ==4) 
		{
			minLeveinSimilarity=60;
		}	
		else if(shorterOne<=6) 
		{
			minLeveinSimilarity=65;
		}	
		else if(shorterOne==7) 
		{
			minLeveinSimilarity=70;
		}
		
		if ( levein < (float)GLOBAL_MIN_LEVENSHTEIN )
		{
			if ( firstTime )
			{
				return getWordsMatch(word, stopWord, swn, false);
			}
			return 0;
		}
		
		if ( !ENABLED_DOUBLE_METAPHONE && !ENABLED_SOUNDEX )
		{
			if ( levein >= minLeveinSimilarity )
			{
				return 1;
			}	
		}
		
		boolean temp;
		float metaSimilarity = 0;
		// double metaphone 
		if ( ENABLED_DOUBLE_METAPHONE )
		{
			metaSimilarity = StringUtility.doubleMetaphoneMatch(stopWord, word);
			if ( levein >= minLeveinSimilarity && metaSimilarity >= COMBO_DOUBLE_LEVEN )
			{
				result = (float)( result + (0.25*metaSimilarity) ); // 0.25
				swn.setFuzzyLevel(result);
				return 1;
			}
		}
		
		if ( ENABLED_SOUNDEX )
		{
			float sim = computeSimilarity(stopWord,word);
			
			temp = false;
			
			metaSimilarity += sim;
			
			if(shorterOne>5) 
			{
				minLeveinSimilarity+=5;
				if ( levein >= minLeveinSimilarity && sim >= COMBO_SOUNDEX_LEVEN )
				{
					temp = true;
				}
				else if ( levein > 65 && metaSimilarity >= 175) 
				{
					temp = true;
				}
			}
			else 
			{
				// words containing digits are left out of the short-word phonetic match
				if ( levein > 50 && metaSimilarity >= 175 && !wordHasDigit(stopWord) && !wordHasDigit(word))
				{
					temp = true;
				}	
			}
			
			if ( temp )
			{
				result = (float)(result + ( 0.15*sim) ); // 0.15
				swn.setFuzzyLevel(result);
				return 1;				
			}
		}
		if ( ENABLED_REVERSE_SOUNDEX )
		{
			if ( levein >= 80 )
			{
				String reversedWord = new StringBuilder(word).reverse().toString();
				String reversedStopWord = new StringBuilder(stopWord).reverse().toString();
				
				float sim = computeSimilarity(reversedStopWord,reversedWord);
				if (sim > COMBO_REVERSE_LEVEN )
				{
					result = (float)(result + ( 0.1*sim) ); // 0.1
					swn.setFuzzyLevel(result);
					return 1;
				}
			}
		}
		
		if ( firstTime )
		{
			return getWordsMatch(word, stopWord, swn, false);
		}
		else
		{
			return 0;
		}
	}
	
	private void registerMatch( String word ) throws Exception
	{
		
		SourceWordNode swn = new SourceWordNode(word);
		
		for ( StopWordNode swn1 : stopCombinationsWordTree )
		{
			int matchType = this.getMatch(word, swn1,swn);
			
			if ( matchType > 0 )
			{
				ArrayList<TFPStopCombination> list = swn1.getStopCombinationSet();
				
				for ( TFPStopCombination tfpsc : list )
				{
					swn.add(tfpsc, swn1.getStopCombinationWord(), matchType, swn.getFuzzyLevel() );
				}				
			}
		}
		//inserting sourceword in tree with all its correct referring data
		synchronized (sourceWords) 
		{
			sourceWords.add(swn);
		}
	}
	
	public Collection<TFPStopCombinationSourceWord> matchAWord(String word, long matchId) throws Exception
	{
		SourceWordNode swn = new SourceWordNode(word);
		
		if ( ! sourceWords.contains(swn) )
		{
			this.registerMatch(word);
			
			if ( ! sourceWords.contains(swn) )
			{
				throw new RuntimeException("Register for " + word + ", failed ");
			}
		}
		
		// get the matches from the list
		Collection<TFPStopCombinationSourceWord> matches = sourceWords.tailSet(swn, true).first().getStopCombinationSet();
		
		// register the matchIds
		for ( TFPStopCombinationSourceWord m : matches )
		{
			m.registerMatch(matchId);
		}
		
		return matches;
	}	

	/**
	 * matches the source String with the stop list
	 * 
	 * @param source			source String
	 * @return					returns all the matches in a format
	 * 
	 * @throws Exception
	 */
	public String matchSource(String source) throws Exception
	{
		if ( initialized == false )
		{
			throw new Exception("Invalid table, table not initialized ");
		}
		
		Long matchId = matchIdGenerator.getAndIncrement();
		
		// a source carrying the trailing marker has it stripped; any other source is recorded as non-fuzzy
		if(source.endsWith(BlackListProcessor.REQUEST_FUZZY_CHECK))
		{
			// remove this 
			source = source.substring(0, source.length() - BlackListProcessor.REQUEST_FUZZY_CHECK.length());
		}
		else
		{
			nonFuzzyMatchId.add(matchId);
		}

		// normalize the case and trim
		source = source.toUpperCase().trim();
		
		String sources[] = source.split(STOP_COMBINATION_SPLIT);
		
		// to keep track of the matches
		HashMap<String,Collection<TFPStopCombinationSourceWord>> matchList = new HashMap<String,Collection<TFPStopCombinationSourceWord>>();
		// this will store information for consolidated search
		ArrayList<SearcherThread> searchThreads = new ArrayList<SearcherThread>();
		
		HashMap<String,Integer> sourceWordCount = new HashMap<String,Integer>(sources.length);
		
		// finding out if there are any words that might be matchable by some stop combinations
		for ( String s : sources )
		{
			
			s = s.trim();
			
			if ( s.length() > 0 )
			{
				if ( sourceWordCount.containsKey(s) == true )
				{
					sourceWordCount.put(s, sourceWordCount.get(s) + 1);
				}
				else
				{
					sourceWordCount.put(s,1);
					
					// search each distinct word in its own thread
					SearcherThread thread = new SearcherThread(s, this, matchId);
					searchThreads.add(thread);
					thread.start();
				}
			}
		}
		
		// wait for all the searches and collect their results
		for ( int i = 0; i < searchThreads.size(); i++ )
		{
			SearcherThread thread = searchThreads.get(i);
			
			thread.join();
			
			if ( thread.getSearchState() == -1 )
			{
				throw new RuntimeException("Could not complete search for word " + thread.getSearchWord());
			}
			
			String s = thread.getSearchWord();
			matchList.put(s, thread.getMatchResult() );
			searchThreads.set(i, null);
			thread = null;
		}
		
		String returnValue = this.matchASourceText(matchId,sources, matchList, sourceWordCount);
		
		// by now all the threads should've died
		matchList = null;
		searchThreads = null;
		sources = null;
		
		if (++searchCount % 100 == 0 )
		{
			System.gc();
		}
		
		return returnValue;
	}
	
	/**
	 * @param matchId			id of this search
	 * @param sourceWords		all the source words
	 * @param wordMatches		words and their individual match
	 * @param sourceWordCount	number of times each source word occurs
	 */
	private String matchASourceText(Long matchId, String[] sourceWords,HashMap<String, Collection<TFPStopCombinationSourceWord>> wordMatches, HashMap<String, Integer> sourceWordCount)
	{
		// matched stop tokens and the token containing them
		// This is to produce the output
		HashMap<TFPStopCombination, StringBuilder> stopCombinationMatchText = new HashMap<TFPStopCombination, StringBuilder>(5);
		
		// all fuzzy stop combinations that are matched
		HashMap<TFPStopCombination,Integer> fuzzyStopCombinations = new HashMap<TFPStopCombination,Integer>();
		
		// all stop combinations that are being considered unqualified.
		ArrayList<TFPStopCombination> unqualifiedStopCombinations = new ArrayList<TFPStopCombination>();
		
		// per source word: how often a multi-word stop combination was hit, and the fuzzy level of the first hit
		HashMap<TFPStopCombination,Integer> sourcePresentMultipleTokenSC = new HashMap<TFPStopCombination,Integer>(5);
		HashMap<TFPStopCombination,Float> sourcePresentMultipleTokenSCMatch = new HashMap<TFPStopCombination,Float>(5);
		
		for ( String sourceWord : sourceWords )
		{
			if ( sourceWord == null || sourceWord.trim().length() <= 0 )
			{
				continue;
			}
			
			sourcePresentMultipleTokenSC.clear();
			sourcePresentMultipleTokenSCMatch.clear();

			// lets go find the match Word					
			Collection<TFPStopCombinationSourceWord> matches = wordMatches.get(sourceWord);
			
			if ( matches == null )
			{
				BlackListProcessor.log(" no matches for word " + sourceWord + ". This should not happen if match is fuzzy ");
				throw new RuntimeException("no matches for word " + sourceWord + ". This should not happen if match is fuzzy ");
			}
			
			// this can contain multiple combinations
			for ( TFPStopCombinationSourceWord combinationSourceWord : matches )
			{
				int matchCount=0;
				
				TFPStopCombination stopCombination = combinationSourceWord.getTFPStopCombination();
				
				ArrayList<String> stopWord = combinationSourceWord.getStopCombinationToken();
				
				// how many times the matched stop tokens occur in the stop combination
				for (String stopWordSingle : stopWord)
				{
					matchCount += stopCombination.getStopTokenCount(stopWordSingle);
				}
				
				int wordCount = sourceWordCount.get(sourceWord);
				
				int match = stopCombination.match(matchId);
				

				if ( match <= 0 )
				{
					continue;
				}
				
				boolean anyFuzzy=false;
				
				// the stop combination needs this token more often than the source has it
				if ( matchCount > 1 && matchCount > wordCount )
				{
					
					
					if(sourceWord.length()>3) 
					{
						for(String source:sourceWords) 
						{
							if(!source.equals(sourceWord) && checkFuzzyMatch(source,sourceWord)) 
							{
								anyFuzzy=true;
								break;
							}
						}
					}
					if(anyFuzzy==false) 
					{
						unqualifiedStopCombinations.add(stopCombination);
						continue;
					}
				}
				if( anyFuzzy==false && stopCombination.getNumberOfWords()>1) 
				{
					Integer matched = sourcePresentMultipleTokenSC.get(stopCombination);
					Float fuzzyMatch = sourcePresentMultipleTokenSCMatch.get(stopCombination);
					
					if(matched==null ) 
					{
						matched=0;
						fuzzyMatch = combinationSourceWord.getFuzzyLevel();
					} 
					else if(matched>=wordCount && combinationSourceWord.getFuzzyLevel()<=fuzzyMatch) 
					{
						unqualifiedStopCombinations.add(stopCombination);
						continue;
					}
					matched++;
					sourcePresentMultipleTokenSC.put(stopCombination,matched);
					sourcePresentMultipleTokenSCMatch.put(stopCombination,fuzzyMatch);
				}

				boolean isFuzzy = anyFuzzy || match == 1 ? true : false;
				if ( isFuzzy )
				{										
					if ( fuzzyStopCombinations.get(stopCombination) == null )
					{
						fuzzyStopCombinations.put(stopCombination, 1);
					}						
				}
				// lets update the stopCombinationMatchText
				StringBuilder s1 = stopCombinationMatchText.get(stopCombination);
				
				if ( s1 != null )
				{
					s1.append(" ").append(sourceWord);
				}
				else
				{
					s1 = new StringBuilder(sourceWord);
					stopCombinationMatchText.put(stopCombination,s1);
				}
			}
		}
		
		StringBuilder sb = new StringBuilder("BLS\u001d");
		
		// drop the unqualified stop combinations from the result
		for ( TFPStopCombination sc : unqualifiedStopCombinations )
		{
			stopCombinationMatchText.remove(sc);
		}
		
		if ( stopCombinationMatchText.isEmpty() )
		{
			sb.append("NOMATCH");
		}
		else
		{
			// build the result string
			boolean firstTime = true;
			
			for ( TFPStopCombination stopCombination : stopCombinationMatchText.keySet() )
			{
				if ( firstTime )
				{
					firstTime = false;
				}
				else
				{
					sb.append("|");
				}
				sb.append(stopCombinationMatchText.get(stopCombination));
				
				sb.append("\u001c");
				// stop combination
				sb.append(stopCombination.getStopCombination());
				if ( fuzzyStopCombinations.get(stopCombination) != null )
				{
					sb.append("\u001f$AX$\u001f$");
				}
				sb.append("\u001c");
				
				// comma separate list of the entity
				// 1. Entity number
				// 2. Entity Type
				// 3. ListId
				// 4. FileId
				
				boolean entityFirst = true;
				for ( BlackListedEntity entity : stopCombination.getEntitiesAssociated() )
				{
					if ( entityFirst == true )
					{
						entityFirst = false;
					}
					else
					{
						sb.append(",");
					}
					
					sb.append(entity.getEntityNumber());
					sb.append("\u001e").append(entity.getEntityType());
					sb.append("\u001e").append(entity.getListId());
					sb.append("\u001e").append(entity.getFileId());
				}
				
				// lets remove the matches just so that we dont have data build up on the heap /cache
				stopCombination.removeMatches(matchId);
			}
		}
		// remove this from the nonFuzzyMatchId if this matchID was present
		nonFuzzyMatchId.remove(matchId);
		synchronized ( removalQueue )
		{
			removalQueue.add(matchId);
			removalQueue.notifyAll();
		}
				
		return sb.toString();
	}
	
	public static final String STOP_COMBINATION_SPLIT = "[" + Pattern.quote(BlackListProcessor.TOKEN_SEPARATORS) + "]+";
	
	public static void main(String[] args) throws Exception
	{
	}
	
	public void shutdown() 
	{
		removalThread.setStopRequested(true);
	}
	
}
