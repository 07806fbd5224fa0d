package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearcher;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.LocalCache;
import com.calrovio.hplus.data.blacklist.SQLFactory;

import comet.SQL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Searches the source information with the Black list database.
 */
public class BlackListSearcherTFPFuzzy implements BlackListSearcher{
	
	/**
	 * Determines if the table in memory is consistent with the database or not 
	 */
	private static boolean tableDirty = true;
	
	/**
	 * Holds all stop words, not really a tree
	 */
	private static TreeSet<StopWordNode> stopWordTree = null;
	/**
	 * Holds all the synonyms used for searching name 
	 */
	private static HashMap<String,HashSet<String>> stopWordSynonyms = null;
	/**
	 * Holds all the stop combinations
	 */
	private static ArrayList<TFPStopCombination> stopCombinationList = null;
	/**
	 * Holds  number of tokens expected from the request. If the request is different then an error is returned.
	 */
	public final static int NUMBER_OF_EXPECTED_TOKENS = 2;
	
	/**
	 * The socket on which data is received from the client
	 */
	private Socket socket;
	/**
	 * Flag to see if stop is requested
	 */
	private boolean stopRequested = false;
	/**
	 * Reader of the data
	 */
	private BufferedReader br = null;
	/**
	 *  SQL to select data from the DB, shared across threads 
	 */
	static SQL sql = null;
	/**
	 * Lock for synchronizing, so that single thread only can update the arraylist
	 */
	private final static Integer lock = new Integer(10000000); // any number works fine.
	
	/**
	 * Holds the stop word nodes created so far, keyed by the stop word
	 */
	private static LocalCache<String, StopWordNode> recentStopWordNodes= new LocalCache<String, StopWordNode>(2500,1500,0.75f,true);
	/**
	 * The searcher built from the loaded tables
	 */
	private static BlackListSearcherTFPFuzzySearch tfpSearcher = null;
	/**
	 * holds the entities key'ed by entity number
	 */
	private static HashMap<Integer,BlackListedEntity> blEntityList;
	
	
	/** (non-Javadoc)
	 * @see com.calrovio.hplus.data.blacklist.BlackListSearcher#initialize()
	 */
	@Override
	public boolean initialize() throws BlackListProcessingException{
		// Shared by every instance; the first caller creates it, and populateEntities and
		// populateStopWordTree run their queries on it.
		if(sql == null)
		   sql = SQLFactory.getSQL(true);
		
		// Lock-free fast path. stopWordSynonyms is assigned before stopWordTree during a reload,
		// so a non-null tree means the synonym map is non-null too.
		if(stopWordTree != null && !stopWordTree.isEmpty() && !tableDirty && !stopWordSynonyms.isEmpty()){
			log("No need to initialize again !!");
			return true; // No need to populate
		}
		// Blocks the caller for two minutes before reporting failure, and run() adds its own waits
		// on top.
		if(databaseNotVerified()){
			log("database not verified!!");
			waitAWhile();
			return false;
		}
		try{
			synchronized(lock){
				// Checked again under the lock, so threads queued behind a reload find the flag
				// clear and skip a second load.
				if(tableDirty){
					if(tfpSearcher != null){
						tfpSearcher.shutdown();
					}
					tfpSearcher = null;
					
					// Order matters: stop combinations look up entities in blEntityList, and each
					// StopWordNode reads its synonyms when built, so entities and synonyms must
					// load before the tree.
					populateEntities();
					log("populated entities ..."+blEntityList.size()+" time "+new Date());
					stopWordSynonyms = new HashMap<String,HashSet<String>>(4000);
					populateStopWordSynonyms(stopWordSynonyms);
					log("Populated ... Synonyms  "+stopWordSynonyms.size()+ "   "+new Date());
					populateStopWordTree();
					log("Populated ... Stop Nodes  "+stopWordTree.size()+" stop Combinations "+stopCombinationList.size() +"  "+new Date());
					// Cleared only after all three loads succeed; any exception goes to the catch,
					// which leaves the flag set so the next call reloads everything.
					tableDirty = false;
					
					tfpSearcher = new BlackListSearcherTFPFuzzySearch(stopWordTree, stopCombinationList, stopWordSynonyms);
					log("TFP table has been initialized @ "+new Date());
				}
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			tableDirty = true;
			throw new BlackListProcessingException("Initialization failed !!");
		}
	}
	
	
	/**Gets all the entities from the database, only used for searching later on
	 * 
	 */
	private void populateEntities(){
		blEntityList = new HashMap<Integer,BlackListedEntity>(88000);
		if(! sql.execute("SELECT EntityNumber, ListId, FileId, EntityType FROM BLGWLEntity") || sql.eoq())
			throw new RuntimeException("Could not load entities for searching !!! ");
		while(! sql.eoq()){
			BlackListedEntity entity = new BlackListedEntity();
			entity.setDictionaryShortName(TFPXMLFileProcessor.TFP_SHORTNAME);
			// Columns are 1-based; a non-numeric value aborts the reload.
			entity.setListId(Integer.parseInt(sql.getColumn(2)));
			entity.setFileId(Integer.parseInt(sql.getColumn(3)));
			entity.setEntityType(Integer.parseInt(sql.getColumn(4)));
			Integer entityNumber = new Integer(Integer.parseInt(sql.getColumn(1)));
			entity.setEntityNumber(entityNumber);
			blEntityList.put(entityNumber, entity);
			sql.skip();
		}
	}// End of populateEntities
	
	
	/**Checks if the database has been verified or not
	 * 
	 * @return true if the latest file is not verified or could not be checked
	 */
	private boolean databaseNotVerified(){
		SQL sql = SQLFactory.getSQL(false);
		sql.execute(" SELECT VerifiedBy, Status, StopCombinations,Entities FROM BLCFACFile WHERE FileId = (SELECT MAX(FileId) FROM BLCFACFile WHERE Status != 4) AND Status != 4");
		try {
			String verifiedBy = sql.getColumn(1).trim();
			int status = sql.getResult().getInt(2);
			int combinations = sql.getResult().getInt(3);
			int entities = sql.getResult().getInt(4);
			// True means not usable: no verifier (NONAME), a status other than 3, or no stop
			// combinations or entities in the latest file without status 4.
			boolean verified = verifiedBy.equalsIgnoreCase("NONAME") || status != 3 || combinations <= 0 || entities <= 0;
			if(!verified && entities > 0 ){
				Date date = new Date();
				// Fires only when the millisecond clock is a multiple of 100, which thins this
				// message to roughly one call in a hundred.
				if(date.getTime() %100 == 0 )
				 log("Verify the uploaded file!!!!!!!!!");
			}
			return verified;
		}catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}// End of databaseNotVerified
	
	/**
	 * Just simple logging
	 * @param s
	 */
	private void log(String s){
		BlackListProcessor.log(s, "BlackListsearcherTFPFuzzy");
	}// End of log
	
	/** Sets the reader for reading the data for this client while this thread is running
	 * @param br, the reader to set
	 */
	@Override
	public void setReader(BufferedReader br)throws BlackListProcessingException{
		this.br = br;
	}// End of setReader
	
	/**Sets the socket for sending any data to the client
	 * @param s, the socket to set
	 */
	@Override
	public void setSocket(Socket s) throws BlackListProcessingException {
		this.socket = s;
	}// End of setSocket
	
	/**Populates the stop word synonyms 
	 * 
	 */
	public static void populateStopWordSynonyms(HashMap<String,HashSet<String>> wordSynonyms){
		SQL sql = SQLFactory.getSQL(false);
		boolean execStatus = sql.execute("SELECT KeyWord, Synonym FROM BLGWLSynonym");
		if(sql.eoq() || ! execStatus) 
			throw new RuntimeException("No synonyms in table !!! ");
		while(!sql.eoq()){
			String word = sql.getColumn(1).trim().toUpperCase();
			String syn = sql.getColumn(2).trim().toUpperCase();
			if(word.isEmpty()){ // keep it simple
				sql.skip();
				continue;
			}
			HashSet<String> listKey = wordSynonyms.get(word);
			if(listKey == null){
				listKey = new HashSet<String>();
				wordSynonyms.put(word,listKey);
			}
			listKey.add(syn);
			sql.skip();
		}
		
		/*
		 * Add Abbreviation tokens
		 */
		if(!sql.execute("SELECT Abbreviation,TFPToken FROM BLTFPAbbreviation WHERE Status = 0 ") || sql.eoq()){
			System.out.println("No abbreviation tokens loaded!!");
		}
		while(!sql.eoq()){
			// Abbreviations are keyed by the TFP token, with the abbreviation as its synonym.
			String word = sql.getColumn(2).toUpperCase().trim(); 
			String syn = sql.getColumn(1).trim().toUpperCase();
			HashSet<String> listKey = wordSynonyms.get(word);
			if(listKey == null){
				listKey = new HashSet<String>();
				wordSynonyms.put(word,listKey);
			}
			listKey.add(syn);
			sql.skip();
		}
		
			
		//Look at synonyms in stop Combination  as well as token.
		for(String word:wordSynonyms.keySet().toArray(new String[0])){
			HashSet<String> synList = wordSynonyms.get(word);
			for(String syn:synList.toArray(new String[0])){
				HashSet<String> listKey = wordSynonyms.get(syn);
				if(listKey == null){
					listKey = new HashSet<String>();
					wordSynonyms.put(syn,listKey);
				}
				listKey.add(word);
				listKey.addAll(wordSynonyms.get(word));
				listKey.remove(syn);
			}
		}
	}// End of populateStopWordSynonyms
	
	
	/**
	 * Gets all the synonyms of a stop word as a hashset
	 * @return a non null set if synonyms exist
	 */
	public static HashSet<String> getStopWordSynonym(String stopWord){
		// Returns null for a word without synonyms; must not be called before the synonym map is
		// first assigned.
		return stopWordSynonyms.get(stopWord);
	}// End of getStopWordSynonyms
	
	/**Populate the stop words into the tree
	 * 
	 */
	private void populateStopWordTree(){
		
		stopWordTree = new TreeSet<StopWordNode>();
		recentStopWordNodes.clear(); // nodes of an earlier load are not in the new tree
		stopCombinationList = new ArrayList<TFPStopCombination>();
		// ORDER BY keeps rows of the same combination adjacent, which lets the loop reuse
		// lastStopCombination instead of building duplicates.
		boolean execStatus = sql.execute("SELECT StopCombination, EntityNumber FROM BLGWLStopDescriptor A, BLGWLStopDescriptorEntity B WHERE A.StopId=B.StopId ORDER BY StopCombination");
		if(sql.eoq() || ! execStatus){
			log("No stop descriptors in table !!! ");
			throw new RuntimeException("No stop descriptors in table !!! ");
		}
		
		TFPStopCombination lastStopCombination = null;
		
		
		while(!sql.eoq()){
			String stopCombinationText = sql.getColumn(1).toUpperCase();
			if(stopCombinationText.isEmpty()){
				sql.skip();
				continue; // empty stop combinations are skipped
			}
			TFPStopCombination stop;
			if(lastStopCombination != null && lastStopCombination.getStopCombination().equals(stopCombinationText)) // For same stop combinations, just add this entity to it, rather than creating every new object.
				stop = lastStopCombination;
			else{
				stop = new TFPStopCombination(stopCombinationText);
				stopCombinationList.add(stop);
				lastStopCombination = stop;
				//	add to each word StopWord Tree node
				StringTokenizer st = new StringTokenizer(stopCombinationText,BlackListProcessor.TOKEN_SEPARATORS);
				while(st.hasMoreTokens()){
					StopWordNode node = getStopWordNode(st.nextToken()); // get node or create if it doesnt exists
					node.add(stop); // Add this stop combination
				}
			}
			// Always get from the entity list
			stop.addEntity(blEntityList.get(new Integer(sql.getColumn(2).trim())));
			if(! stopCombinationList.contains(stop))
				throw new RuntimeException(stop.toString()+" is missing in list");
			
			sql.skip();
		}// End of while
		
		
	}// End of populateStopWordTree
	
	/**Creates a new Stop Word node and also add this in the recently created stop node
	 * 
	 * @param stopWord
	 * @return
	 */
	private StopWordNode createStopWordNode(String stopWord){
		StopWordNode node = new StopWordNode(stopWord);
		if(!stopWordTree.add(node)) // a word evicted from the cache keeps its node in the tree
			node = stopWordTree.ceiling(node);
		recentStopWordNodes.put(stopWord, node);
		return node;
	}// End of createStopWordNode
	
	/**Gets the word for this stop word. Ensurse singleton
	 * 
	 * @param stopWord
	 * @return
	 */
	private StopWordNode getStopWordNode(String stopWord){
		return (recentStopWordNodes.get(stopWord) != null)?recentStopWordNodes.get(stopWord):createStopWordNode(stopWord);
	}// End of stopWordNode

	
	/**Raises an error to the client
	 * @param bw
	 * @param errorString
	 */
	private void raiseError(BufferedWriter bw, String errorString) throws Exception{
		log("raise error "+errorString);
		String sb =  "BLS\u001dERROR " + errorString;
		 
		bw.write(sb, 0, sb.length());
		bw.newLine();
		bw.flush();
		
    }// End of raiseError
	
	private void sendResponse(BufferedWriter bw, String response) throws Exception{
		
		bw.write(response, 0, response.length());
		bw.newLine();
		bw.flush();
    }// End of sendResponse
   

	/** Determines if the table has been initialized or not
	 * 
	 * @return
	 */
	public boolean tableInitialized(){
		// The flag is read without the lock; the lock only guards the collection reads and waits
		// while a reload holds it.
		if(tableDirty)
			return false;
		synchronized(lock){
			return !stopWordTree.isEmpty() &&  !stopWordSynonyms.isEmpty();
		}
	}// End of tableInitialized
	
	private void waitAWhile(){
		try {
			Thread.sleep(120000L);
		} catch (InterruptedException e) {}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		
		// wait for the first time
		while( !tableInitialized()){
				// A failed round waits two minutes here, two more when initialize returns false,
				// and two inside databaseNotVerified, so one round can take six minutes.
				try {
					if(!initialize()) // if not initialized wait before retrying
						waitAWhile();
				} catch (Exception ex) {
					ex.printStackTrace();
					log("table could not be initialized retrying "+new Date());
				}
		        waitAWhile();
		      };
		
	    if(socket == null || br == null) // means error occured while setting, don't process anything
	    	throw new RuntimeException("Invalid socket while processing blacklist client ");
	   
		BufferedWriter bw = null;
		
		try {
			bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
	    } catch (Exception e) {
		    e.printStackTrace();
		    stopRequested = true;
           // don't even return, just let things run
		}

	    while(!stopRequested){
	    	try{
		    	String s = br.readLine();
		    	if(s != null){
		    		String[] tokens = s.split("\u001d");
		    		if(tokens.length != NUMBER_OF_EXPECTED_TOKENS && tokens.length != 3 ){
		    			raiseError(bw,"Invalid request not according to protocol ");
		    			continue;
		    		}
		    		if(!tokens[0].trim().equals("BLR")){
		    			raiseError(bw,"Invalid request not according to protocol request to start with BLR");
		    			continue;
		    		}
					// The client gets this error line; if the table becomes ready during the wait,
					// the request is still answered, so the client receives a response after the
					// error.
					if(!tableInitialized()){
						raiseError(bw,"Table not initialized");
						log("Waiting for some time to see if initializing");
						waitAWhile();
						if(!tableInitialized()){
							initialize();
							continue;
						}
					}
					if( tokens.length != NUMBER_OF_EXPECTED_TOKENS){
						raiseError(bw,"Unexpected request for exclusions verification "+(new Date()));
						continue;
					}
					
					try{
						BlackListSearcherTFPFuzzySearch searcher;
						synchronized(lock){ // a reload holds the lock while tfpSearcher is replaced
							searcher = tfpSearcher;
						}
						String response = searcher.matchSource(tokens[1]);
						sendResponse(bw,response);
						continue;
					}catch(BlackListProcessingException e){
				       raiseError(bw,"Error occured while searching "+e.getMessage());
				       continue;
					}
				
		    	}
				else{
					log("Unknow error while processing for client "+(new Date()));
					break;
				}
			}catch(SocketTimeoutException e){
				continue;
		    }catch(SocketException t){
		    	log("Socket Exception occured "+t.getMessage()+","+(new Date()));
				break;
			}catch(Exception e){
				e.printStackTrace();
				log("Exception occured breaking "+e.getMessage()+","+(new Date()));
				break;
			}
			
	    }
	    
	   try{
		   socket.close();
	   }catch(Exception e){
		   log("Exception "+e.getMessage()+", occured while closing socket ");
	   }
	}// End of run

	/* (non-Javadoc)
	 * @see com.calrovio.hplus.data.blacklist.BlackListSearcher#markDirty()
	 */
	@Override
	public void markDirty() {
		// Only flags the reload; tableInitialized reports false at once, so requests get "Table
		// not initialized" until a later initialize call reloads.
		tableDirty = true;
	}// End of markDirty
	
}// End of class
