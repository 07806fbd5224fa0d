/*
 * Resolves dictionary short codes to search-client class names read from the BLDictionary table
 * (rows with status 0) and runs searches through those clients. get() builds the code-to-class
 * table once and keeps a single cached instance. Each search loads the named class by reflection,
 * applies an optional pool limit, initializes the client and hands the request to its searchFor.
 * Exclusion stripping goes to one shared stripper client, and only for the TFP dictionary. Status
 * and shutdown requests go through whichever client class the table yields first, and static
 * helpers detect and remove the fuzzy-match marker.
 */
package com.calrovio.hplus.data.blacklist;

import com.calrovio.hplus.data.blacklist.tfp.BlackListSearchClientTFP;
import com.calrovio.hplus.data.blacklist.tfp.TFPXMLFileProcessor;

import comet.SQL;

import java.util.ArrayList;
import java.util.HashMap;

public class BlackListSearch {
	
	private HashMap<String, String> searcherTable = null; // indexed by shortname and containing className   
		
	/**
	 * Set by get() only after a non-empty table loads; a failed load leaves it null, so the next
	 * get() reads the database again.
	 */
	private static BlackListSearch instance = null;
	/**
	 * Shared by all instances and created by the first constructor call.
	 */
	private static BlackListExclusionStripperClient stripperClient = null;
	
	/**
	 * The same marker that BlackListSearchClientImpl appends to a request when addStar is set.
	 */
	private static final String checkFuzzyMatch = BlackListProcessor.REQUEST_FUZZY_CHECK;
		
	public BlackListSearch(HashMap<String, String> aTable) {
		searcherTable    = aTable;
		if (stripperClient == null)
			stripperClient = new BlackListExclusionStripperClient();
	}
	
	/**
	 * False for null, empty or whitespace-only text, e.g. "  ".
	 */
	private static boolean checkString(String v){
		if (v == null || v.trim().equals("")) 
			return false;
		else
			return true;
	}
	
	private static HashMap<String, String> buildSearcherTable() throws Exception{		
		HashMap<String, String> table = new HashMap<String, String>();
		SQL sql = new SQL(); String sqlString = "SELECT Code,ClientProcessor FROM BLDictionary WHERE status = 0";
		boolean execStatus = sql.execute(sqlString);
		
		// A failed query and a query with no rows both end in the exception below, so an empty
		// dictionary table counts as an error.
		if (execStatus && !sql.eoq()){
			while(!sql.eoq()){
				String shortName = sql.getColumn(1).trim();
				// A blank code aborts the whole load, while a blank class name only logs and skips
				// that row; a repeated code keeps the class from its last row.
				if (!checkString(shortName))
					throw new Exception("Illegal short name for dictionary "+shortName);
				String className = sql.getColumn(2).trim();
				if (!checkString(className)) 
					BlackListProcessor.log("No search method for dictionary "+shortName);
				else
					table.put(shortName, className);
				sql.skip();
			}
			return table;
		}else 
			throw new Exception(execStatus+" Could not load dictionary data !!"); 	
	}
	public static BlackListSearch get() throws BlackListProcessingException{
		if (instance != null) return instance;
		
		HashMap<String, String> table = null;
		try{
			table = buildSearcherTable();
			// This exception is thrown inside the try, so it is caught and replaced by the generic
			// error below, as is any database failure.
			if (table == null || table.isEmpty()) 
				throw new BlackListProcessingException("No black list search client is available !!");
		}catch(Exception ex){
			ex.printStackTrace();
			throw new BlackListProcessingException("Error while getting blacklist search clients  !!");
		}
		instance = new BlackListSearch(table);		
		return instance;
	}
		
	// returns index of the match if matched
	public int stripSourceWithExcludedText(String aSrc, StringBuilder matchString, String shortName){		

		if (shortName == null || shortName.trim().length() <= 0)
			throw new RuntimeException("Invalid dictionary");
		
		// Exact, case-sensitive comparison; every other dictionary returns 0 and leaves
		// matchString untouched.
		if (!shortName.equals(TFPXMLFileProcessor.TFP_SHORTNAME))
			return 0;
		
		return stripperClient.match(aSrc, matchString);
	}
	
	public ArrayList<BlackListedEntity> searchFor(String shortName, String aSource, int context, boolean addStar, int poolConnectionLimit) throws BlackListProcessingException{
		return searchFor(shortName, aSource, context, addStar, false, poolConnectionLimit);
	}
	
	public ArrayList<BlackListedEntity> searchFor(String shortName, String aSource, int context, boolean addStar, boolean processParty) throws BlackListProcessingException{
		// A limit of 0 leaves the client's pool size alone, since only positive limits are
		// applied.
		return searchFor(shortName, aSource, context, addStar, processParty, 0);
	}
	
	public ArrayList<BlackListedEntity> searchFor(String shortName, String aSource, int context, boolean addStar,
                                                  boolean processParty, int poolConnectionLimit) throws BlackListProcessingException{
		
		if (!checkString(shortName)) 
			throw new BlackListProcessingException("Invalid dictionary short name !!"); 
		
		// The code is upper-cased before the lookup and passed on upper-cased, so only upper-case
		// keys in the table can match.
		shortName = shortName.toUpperCase();
		String className = searcherTable.get(shortName.trim());
		
		if (!checkString(className))
			throw new BlackListProcessingException("no such dictionary available  !!"+shortName); 	
		
		BlackListSearchClient client  = null;
						
		try{
			// A new client is created on every call; a missing class, a failing constructor or a
			// class that is not a BlackListSearchClient all end in the exception below.
			client = (BlackListSearchClient)Class.forName(className).newInstance();
		} catch(java.lang.Exception ex){
			ex.printStackTrace();
			throw new BlackListProcessingException("Invalid class name or class could not be loaded "+className);
		}
		
		if (client == null)
			throw new BlackListProcessingException("no such dictionary available  !!"+shortName);
		
		// The limit is set before initialize() because BlackListSearchClientImpl sizes a pool only
		// when it first creates it for that class.
		if (poolConnectionLimit > 0)
			client.setConnectionPoolLimit(poolConnectionLimit);
		
		client.initialize();
		return client.searchFor(shortName, aSource, context, addStar, processParty);
	}

	public BlackListSearchClientTFP getSearcherForTFP(){
		// Looks up the TFP code as defined, without upper-casing; any failure returns null instead
		// of throwing, and no pool limit is applied.
		String className = searcherTable.get(TFPXMLFileProcessor.TFP_SHORTNAME);
		if (!checkString(className)) return null;
		try{
			BlackListSearchClientTFP client = (BlackListSearchClientTFP)Class.forName(className).newInstance();
			client.initialize();
			return client;
		}catch(java.lang.Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	// DICTIONARY NOT USED !!
	public void shutdownService() throws BlackListProcessingException{		
		// Takes the first class name in HashMap iteration order, which is unspecified; get() never
		// builds an empty table, but with an empty one next() would throw NoSuchElementException.
		String className = searcherTable.values().iterator().next();
		if (!checkString(className)) 
			throw new BlackListProcessingException("No proper dictionary to get server connection");
		BlackListSearchClient client = null;
		try{
			client = (BlackListSearchClient)Class.forName(className).newInstance();
			client.initialize();
			client.shutdownService();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new BlackListProcessingException("Invalid class name or class could not be loaded "+className
					+" or could not shutdown services ");
		}
	}
	
	// DICTIONARY NOT USED !!
	public String getServerStatus() throws BlackListProcessingException{
		String className = searcherTable.values().iterator().next();
		if (!checkString(className)) 
			throw new BlackListProcessingException("No proper dictionary to get server connection");
		BlackListSearchClient client = null;
		try{
			client = (BlackListSearchClient)Class.forName(className).newInstance();
			client.initialize();
			return client.getStatus();
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new BlackListProcessingException("Invalid class name or class could not be loaded "+className
					+" or could not obtain status of service ");
		}
	}
	
			
	public void printResult(ArrayList<BlackListedEntity> v, String title) {
		
		// Only the empty or null case is logged; a non-empty list produces no output.
		if (v == null || v.isEmpty()){
			BlackListProcessor.log("Nothing in the blacklisted entity for "+title); 
		}
	}
	
	// the library's example: <db-server> <user> <password> <CODE> <text>
	public static void main(String[] args){
		if (args.length != 5){
			System.out.println("<Usage> <db-server> <user> <password> <CODE> <text>");
			return;
		}
		if (!SQLFactory.login(args[0], args[1], args[2])){
			System.out.println("Could not log in as "+args[1]);
			return;
		}
		try{
			// Runs with context 0, no fuzzy marker and no party processing.
			ArrayList<BlackListedEntity> entities = BlackListSearch.get().searchFor(args[3], args[4], 0, false, false);
			if (entities == null || entities.isEmpty())
				System.out.println("No match in "+args[3]+" for "+args[4]);
			else
				for (BlackListedEntity entity : entities)
					System.out.println(entity);
		}catch(BlackListProcessingException ex){
			ex.printStackTrace();
		}
	}
	
	public static String[] getMatchTextTokens(String aSearchString){
		// Splitting on the empty pattern gives one-character strings, e.g. "AB" gives ["A", "B"].
		return aSearchString.split("");
	}
	
	public static boolean isFuzzyMatchText(String aSearchString){
		// True only when the marker is at the very end of the text.
		return aSearchString.endsWith(checkFuzzyMatch);
	}
	
	public static String getNormalizedMatchText(String aSearchString){
		// Removes every occurrence of the marker, not just a trailing one.
		return aSearchString.replace(checkFuzzyMatch, "");
	}
}
