/*
 * Base for dictionary search clients that query a remote line-based matching service over pooled
 * sockets. For the TFP dictionary it also matches against entity names cached in memory. A static
 * initializer loads every BLGWLEntity row and the active name exclusions once per class load.
 * initialize() reads the service address from ParameterGlobal and creates one connection pool per
 * concrete subclass. searchFor sends the preprocessed text, optional party-name combinations and a
 * second preprocessing variant over one connection, parses each reply with the subclass's
 * parseResponse and merges the results, retrying up to three times.
 */
package com.calrovio.hplus.data.blacklist;

import com.calrovio.hplus.data.blacklist.tfp.TFPXMLFileProcessor;

import comet.SQL;

import hplus.Login;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public abstract class BlackListSearchClientImpl implements BlackListSearchClient, ServiceClient{

	/**
	 * Holds one pool per concrete subclass, keyed by class name; initialize() and
	 * getConnectionPool() touch it only while holding mutex.
	 */
	private static HashMap<String, ServiceConnectionPool> connectionPoolTable = new HashMap<String, ServiceConnectionPool>();
	/**
	 * One lock for every subclass, so pool creation and lookup are serialized across all clients.
	 */
	private static String mutex = "MUTEX";
	/**
	 * Address and port are static, read once for the login country and shared by every subclass;
	 * getStatus and shutdownService also use them for their own sockets.
	 */
	private static String ipAddress = null; 
	private static int port = 0;
	private SQL sql = new SQL();
	/**
	 * Used only when this instance creates the pool; a value of 0 or less selects the pool's
	 * default size.
	 */
	private int poolConnectionLimit = 0;
	
	// For black list tfp 
		
	    public static final String PARTY_NAME_SPLIT = "$^`";
	    private static final String SHORT_NAME_TFP = TFPXMLFileProcessor.TFP_SHORTNAME;
	    // entity list and name exclusions cached from the database
		private final static HashMap<Integer, BlackListedEntity> blEntityList;
		/**
		 * Keys are exclusion texts normalized by getAlphaNumeric, the same form in which
		 * searchEntityTitle builds its word pairs, so a listed pair is skipped.
		 */
		private final static HashMap<String, Integer> nameSearchExclusion;
		
		// LOAD entity list 
		static{
			// Runs once when the class loads; a failed query throws RuntimeException, which
			// surfaces as ExceptionInInitializerError and leaves the class unusable.
			blEntityList = new HashMap<Integer, BlackListedEntity>(88000);
			nameSearchExclusion = new HashMap<String, Integer>(3060);
			SQL sql = new SQL();
			String sqlString = "SELECT EntityNumber, ListId, FileId, EntityType, Name FROM BLGWLEntity";
			// An entity table with no rows counts as a failure, unlike the exclusion table below,
			// which may be empty.
			if (sql.execute(sqlString) && !sql.eoq()){
				while(!sql.eoq()){
					BlackListedEntity entity = new BlackListedEntity();
					entity.setDictionaryShortName(SHORT_NAME_TFP);
					entity.setListId(Integer.parseInt(sql.getColumn(2)));
					entity.setFileId(Integer.parseInt(sql.getColumn(3)));
					entity.setEntityType(Integer.parseInt(sql.getColumn(4)));
					int entityNumber = Integer.parseInt(sql.getColumn(1));
					entity.setEntityNumber(entityNumber);
					// Names are stored normalized so that searchEntityTitle compares them in the
					// same form.
					entity.setEntityName(getAlphaNumeric(sql.getColumn(5).trim().toUpperCase()));
					blEntityList.put(entityNumber, entity);
					sql.skip();
				}	
			} else throw new RuntimeException("Could not load entities for searching !!! ");
			
			//load the not to check list for name search
			sqlString = "SELECT MatchText FROM BLGWLNameMatchTextOverride WHERE Status = 0";
			if(sql.execute(sqlString)){
				while(!sql.eoq()){
					String str = sql.getColumn(1);
					nameSearchExclusion.put(getAlphaNumeric(str), 1);
					sql.skip();
				}
			} else throw new RuntimeException("Could not load nameSearchExclusion for searching !!! ");

			System.out.println("size of name exclusion = "+nameSearchExclusion.size());
		}	
		
	
	public final void initialize() throws BlackListProcessingException{
		synchronized(mutex){
			// If a pool already exists for this class the call does nothing, so a pool limit set
			// after the first initialize has no effect.
			if (getConnectionPool() != null) return;
			// Address and port are read only when no cached address of at least seven characters
			// exists; this block ends with the port parse.
			if (ipAddress == null || ipAddress.trim().length() < 7){
			// Both queries run in one statement: the address comes from the first row, and after
			// sql.next() the port is parsed from column 1, where a non-numeric value throws
			// NumberFormatException.
			if (!sql.execute("Select ParameterValue FROM ParameterGlobal WHERE PROGRAMNAME LIKE 'hPLUS-PAYMENT-SYSTEM' AND ParameterName LIKE 'BLProcessorIP' AND Country = "+Login.get().getCountry()+" Select ParameterValue FROM ParameterGlobal WHERE PROGRAMNAME LIKE 'hPLUS-PAYMENT-SYSTEM' AND ParameterName LIKE 'BLProcessorPort' AND Country = "+Login.get().getCountry()))
				throw new BlackListProcessingException("No service defined for blacklist service");
			if (sql.eoq())
				throw new BlackListProcessingException("No service defined for blacklist service");
			ipAddress = sql.getColumn(1).trim();
			sql.next();
			port = Integer.parseInt(sql.getColumn(1).trim());}
			if (ipAddress == null || ipAddress.trim().equals(""))
				throw new BlackListProcessingException("Invalid service defined(ipaddress) for blacklist service "+ipAddress);
			if (port <= 0){
				throw new BlackListProcessingException("Invalid service defined(port) for blacklist service "+port);
			}
			try{
				ServiceConnectionPool pool = null;
				if (poolConnectionLimit <= 0)
					pool = new ServiceConnectionPool(ipAddress, port, this);
				else
					pool = new ServiceConnectionPool(ipAddress, port, this, poolConnectionLimit);				 
				// Stored under the concrete class name, so later instances of the same subclass
				// reuse it.
				connectionPoolTable.put(this.getClass().getName(), pool);
			}catch(Exception ex){
				ex.printStackTrace();
				throw new BlackListProcessingException("Could not initialize a connection pool for blacklist service "+port);
			}
		}
	}

	public void setConnectionPoolLimit(int aLimit){
		this.poolConnectionLimit = aLimit;
	}	
	
	/**
	 * Null until initialize() has created the pool for this class.
	 */
	protected final ServiceConnectionPool getConnectionPool(){
		synchronized(mutex){
			return connectionPoolTable.get(this.getClass().getName());
		}
	}
	
	/**
	 * Sends the subclass's getInitialString as the first line on a new socket, then wraps the
	 * socket with the reader and writer used for every later request.
	 */
	public final ServiceConnection initializeConnection(Socket aSocket) throws ServiceException{
		try{
			String initString = getInitialString();
			BufferedReader reader = new BufferedReader(new InputStreamReader(aSocket.getInputStream()));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(aSocket.getOutputStream()));
			writer.write(initString, 0, initString.length());
			writer.newLine();
			writer.flush();
			return new ServiceConnection(aSocket, reader, writer);				
		}catch(Exception ex){
			ex.printStackTrace();
			throw new ServiceException("Could not send initialization string!!");
		}
	}
	
	protected final String processClient(ServiceConnection connection, String src) throws Exception{
		BufferedWriter owriter = connection.getWriter();
		// Each request is the prefix BLR, a U+001D separator and the text, ended by a newline; the
		// reply is exactly one line.
		String fSrc = "BLR\u001d"+ src;
		owriter.write(fSrc, 0, fSrc.length());
		owriter.newLine();
		owriter.flush();
		
		BufferedReader reader = connection.getReader();
		String reply = reader.readLine();
		// End of stream marks the connection unusable and throws, which lets searchFor
		// reinitialize it and retry.
		if (reply == null) {
			connection.markNotFunctional();
			BlackListProcessor.log("Could not read from the stream may be disfunctional");
			throw new Exception("Could not read from the stream may be disfunctional");
		} 
		return reply;		
	}
	
	protected final String processClientForExclusionCheck(ServiceConnection connection, String src) throws Exception{
		BufferedWriter owriter = connection.getWriter();
		// Works like processClient but appends a U+001D separator and an exclusion-match marker; a
		// dead stream is not logged here.
		String fSrc = "BLR\u001d"+ src+'\u001d'+"$$EXCLUSIONMATCH$$";
		owriter.write(fSrc, 0, fSrc.length());
		owriter.newLine();
		owriter.flush();
		
		BufferedReader reader = connection.getReader();
		String reply = reader.readLine();
		if (reply == null) {
			connection.markNotFunctional();
			throw new Exception("Could not read from the stream may be disfunctional");
		} 
		return reply;		
	}
	
	protected abstract ArrayList<BlackListedEntity> parseResponse(String src, String reply) throws BlackListProcessingException;
	
	protected abstract String getInitialString();
	
	/**
	 * Subclasses return true to prefix each request with the context number and a U+001C
	 * separator.
	 */
	protected boolean includeContext(){
		return false;
	}
	
	public final ArrayList<BlackListedEntity> searchFor(String aShortName, String aSource, int context, boolean addStar, boolean processParty) throws BlackListProcessingException{
		// The loop test tryCount-- > 0 allows exactly three attempts.
		int tryCount = 3;		
	
		
		if (StringUtility.isWhite(aSource)) throw new BlackListProcessingException("invalid source string!!");		
		
		String originalSrcString = aSource;
		// originalSrcString keeps the raw text for the party field, the title search and the
		// second preprocessing pass.
		String fSrcString = BlackListProcessor.preprocessSourceString(originalSrcString);
		aSource = fSrcString;
		
		ServiceConnectionPool pool = getConnectionPool();		
		if (pool == null)
			throw new BlackListProcessingException("Could not get a valid connection pool for "+this.getClass().getName());
		// One connection serves every attempt; after a failure it is replaced by the pool's
		// reinitialized one.
		ServiceConnection connection = pool.getService();
				
		// allow total 3 tries in case of any errors 
		while(tryCount-- > 0){
			if (connection == null)
				throw new BlackListProcessingException("Could not get the service connection");
			// Locking the connection stops another thread's request-reply exchange on it from
			// interleaving with this one.
			synchronized(connection){					
				try{	
					// Reset on each attempt because a failed attempt may have left aSource holding
					// the second-pass text.
					aSource = fSrcString;
					String src = aSource;
					if (includeContext()) src = context+"\u001c"+aSource;
					if (addStar) src +=BlackListProcessor.REQUEST_FUZZY_CHECK; 
					String reply = processClient(connection, src);
					ArrayList<BlackListedEntity> listFromTFP = parseResponse(aSource, reply);
					
					// now add matches against name of parties
					if (processParty){						
						// A missing marker throws an unchecked exception that the catch below
						// treats like a network failure, so it is retried and ends as
						// BlackListProcessingException after three tries.
						int partyFieldStart = originalSrcString.indexOf(PARTY_NAME_SPLIT);
						if (partyFieldStart == -1){
							throw new RuntimeException("invalid party field "+originalSrcString+", context="+context);						
						}
						partyFieldStart += PARTY_NAME_SPLIT.length();
						// The field runs from just after the marker to the first newline in the
						// whole text, or to its end.
						int partyFieldEnd = originalSrcString.indexOf("\n");
						if (partyFieldEnd == -1) partyFieldEnd = originalSrcString.length();
						String partyFieldString = originalSrcString.substring(partyFieldStart, partyFieldEnd);
						
						// now preprocess party field 
						partyFieldString = BlackListProcessor.preprocessSourceString(partyFieldString);	
						String[] words = partyFieldString.split("[" + Pattern.quote(BlackListProcessor.TOKEN_SEPARATORS)+ "]+");
						ArrayList<String> partyFields = new ArrayList<String>();
						
						// if more than one field available 
						if (words.length > 1){
							String name = null;
							int eligibleCount = 0;
							// first combine as 2 words for the first 3 words 
							for(int first=0; first < 3 && first < words.length; first++){
								if (words[first].length() < 2) continue; // not more than one letter 
								for(int second=0; second < words.length && eligibleCount < 3; second++){
									if (first == second) continue;
									if (words[second].length() < 2) continue; // not more than one letter 
									name = words[first]+words[second];
									name = name +" "+getRestOfPartName(words, first, second);
									if (!partyFields.contains(name)){
										eligibleCount++;
										partyFields.add(name);
									}									
								}
							}
							// for more than 2 words, also add the whole party field
							if (words.length > 2 ){
								name = partyFieldString.replaceAll("", "");
								partyFields.add(name);
							}
							
							for(String combinedName : partyFields){
								src = combinedName;
								if (includeContext()) src = context+"\u001c"+combinedName;
								if (addStar) src +=BlackListProcessor.REQUEST_FUZZY_CHECK; 
								reply = processClient(connection, src);								
								ArrayList<BlackListedEntity> partyList = parseResponse(combinedName, reply);
								// Party matches are merged by entity number, so an entity already
								// found is not added again.
								listFromTFP = mergeSpecial(listFromTFP, partyList);
							}
							
						}
						// end of if more than one word for party field
					}
					// end of if for party check additional
					
					if (addStar && aShortName.equals(TFPXMLFileProcessor.TFP_SHORTNAME)){
						ArrayList<BlackListedEntity> listForMatchText = searchEntityTitle(originalSrcString);
						listFromTFP = mergeSpecial(listFromTFP, listForMatchText);
					}
					
					String firstSrcProcessString  = aSource.toUpperCase();
					// The second pass preprocesses the raw text; another request is sent only when
					// its result differs from the first pass.
					aSource = BlackListProcessor.preprocessSourceStringSecondTime(originalSrcString.toUpperCase(),true);
					
					// now process second source string if it is different
					if (firstSrcProcessString.equals(aSource))
						return listFromTFP;
					
					// else process another time
					src = aSource;
					if (includeContext()) src = context+"\u001c"+aSource;
					if (addStar) src +=BlackListProcessor.REQUEST_FUZZY_CHECK;
					reply = processClient(connection, src);
					ArrayList<BlackListedEntity> listFromTFP2 = parseResponse(aSource, reply);
					if (addStar && aShortName.equals(TFPXMLFileProcessor.TFP_SHORTNAME)){
						// Second-pass title matches join the first list by entity number before
						// the two service results are merged with equals.
						ArrayList<BlackListedEntity> listForMatchText2 = searchEntityTitle(aSource);      					
						listFromTFP = mergeSpecial(listFromTFP, listForMatchText2);
					}					
					return merge(listFromTFP, listFromTFP2);
				}catch(Exception ex){
					System.out.println( "originalSrcString = " + originalSrcString );
					ex.printStackTrace();
					try{
						// If reinitializing also fails, the old connection is kept for the next
						// attempt.
						connection = pool.initializeConnection(connection);
					}catch(Exception e){
						e.printStackTrace();
					}	
				}
			}
		}
		
		// Reached only after three failed attempts.
		throw new BlackListProcessingException("Could not get the service for blacklist tfp");			
	}
	
	/**
	 * Appends to v1 each v2 element not equal to any v1 element and returns v1 itself; if either
	 * list is null, the other is returned unchanged.
	 */
	protected final ArrayList<BlackListedEntity> merge(ArrayList<BlackListedEntity> v1, ArrayList<BlackListedEntity> v2){
		if (v1 == null) return v2;
		if (v2 == null) return v1;
		
		Iterator<BlackListedEntity> iterator2 = v2.iterator();
		while(iterator2.hasNext()){		
			BlackListedEntity e2 = iterator2.next();
			boolean found = false;
			Iterator<BlackListedEntity> iterator1 = v1.iterator();
			while(iterator1.hasNext()){
				BlackListedEntity e1 = iterator1.next();
				if (e2.equals(e1)){
					found = true;
					break;
				}			
			}
			
			if (!found)
				v1.add(e2);
		}
		return v1;
	}
	
	/**
	 * Like merge, but entities match by entity number; because v1 grows as it goes, repeats within
	 * v2 are dropped too, e.g. v1 [7] and v2 [7, 9, 9] give [7, 9].
	 */
	protected final ArrayList<BlackListedEntity> mergeSpecial(ArrayList<BlackListedEntity> v1, ArrayList<BlackListedEntity> v2){
		if (v1 == null) return v2;
		if (v2 == null) return v1;
		
		Iterator<BlackListedEntity> iterator2 = v2.iterator();
		while(iterator2.hasNext()){		
			BlackListedEntity e2 = iterator2.next();
			boolean found = false;
			Iterator<BlackListedEntity> iterator1 = v1.iterator();
			while(iterator1.hasNext()){
				BlackListedEntity e1 = iterator1.next();
				if (e2.getEntityNumber()==e1.getEntityNumber()){
					found = true;
					break;
				}			
			}
			
			if (!found)
				v1.add(e2);
		}
		return v1;
	}
	
	
	public String getStatus() throws BlackListProcessingException{		
		// Opens a separate socket outside the pool to the address cached by initialize(), sends a
		// fixed status request and returns the single reply line.
		try(Socket clientSocket = new Socket(ipAddress, port)){
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
			String serviceRequest = "BLR\u001d&&@@@$%STATUS&&@@@$%";
			writer.write(serviceRequest, 0, serviceRequest.length());
			writer.newLine();
			writer.flush();
			
			// now read response 
			BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			String response = reader.readLine();
			writer.close();reader.close();clientSocket.close();
			return response;
		}catch(Exception ex){
			ex.printStackTrace();
			throw new BlackListProcessingException("Could not process shutdown request due to earlier errors");
		}	
	}
		
	public synchronized void shutdownService() throws BlackListProcessingException{
		// Sends a fixed shutdown request on a one-off socket with no trailing newline and does not
		// wait for a reply.
		try(Socket clientSocket = new Socket(ipAddress, port)){
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
			String serviceRequest = "BLR\u001d&&@@@$%SHUTDOWN&&@@@$%";
			writer.write(serviceRequest, 0, serviceRequest.length());
			writer.flush();
			writer.close();clientSocket.close();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new BlackListProcessingException("Could not process shutdown request due to earlier errors");
		}
	}	
	
	//	 For black list tfp
	
	private String getRestOfPartName(String[] allWords,
			int firstCombined, int secondCombined) {
		// Joins every word except the two at the given indexes, each followed by a space; e.g.
		// [JOHN, A, SMITH] with 0 and 2 gives "A ".
		StringBuilder sb = new StringBuilder();
		for(int index=0; index < allWords.length; index++){
			if (index == firstCombined || index == secondCombined) continue;
			sb = sb.append(allWords[index]).append(" ");
		}
		return sb.toString();
	}
	
	private static String getAlphaNumeric(String input){
		// Upper-cases the text, turns every character other than A–Z, digits and whitespace into a
		// space, collapses whitespace and drops one-character tokens; e.g. "O'Brien & Co." gives
		// "BRIEN CO".
		input = input.trim().toUpperCase().replaceAll("[^A-Z0-9\\s]", " ").replaceAll("\\s+", " ").trim();
		StringTokenizer tokens = new StringTokenizer(input, " ");
		StringBuilder sb = new StringBuilder();
		while(tokens.hasMoreTokens()){
			String tk = tokens.nextToken();
			if (tk != null && tk.trim().length() > 1)
				sb.append(tk.trim()).append(" ");
		}
		return sb.toString().trim();
	}
	
	/**
	 * Splits on single spaces, the form getAlphaNumeric produces; e.g. "BRIEN CO" gives [BRIEN].
	 */
	private static ArrayList<String> getMainWords(String input){		
		ArrayList<String> list = new ArrayList<String>();		
		StringTokenizer tokens = new StringTokenizer(input, " ");
		while(tokens.hasMoreTokens()){
			String tk = tokens.nextToken();
			if (tk != null && tk.trim().length() > 2)	// more than 2 length is required for that word to be taken in the name search
				list.add(tk.trim());
		}
		
		return list;
	}
 	 		
	private ArrayList<BlackListedEntity> searchEntityTitle(String originalSource){
		  originalSource = getAlphaNumeric(originalSource);
		  
		  ArrayList<String> words = getMainWords(originalSource);
		  // Returns null when no main word remains or the only one is short; otherwise the result
		  // list may still be empty.
		  if (words == null || words.isEmpty())
			  return null;
		  if (words.size() == 1 && words.get(0).length() < 6)
			  return null;	// single word is matched only when it is big enough
		  ArrayList<BlackListedEntity> result = new ArrayList<BlackListedEntity>();
		  int size = words.size();
		  String nameToSearch = "";
		  // With two or more words each word is paired with the next, e.g. GLOBAL TRADE LTD gives
		  // "GLOBAL TRADE" and "TRADE LTD"; the extra condition runs a lone word once on its own.
		  for(int index=0; index < size-1 || (index ==0 && size ==1); index++){
			  // pair each word with the next one
			  nameToSearch = words.get(index)+(size == 1 ? "" : (" "+words.get(index+1)));
			  if (nameSearchExclusion.get(nameToSearch) != null)
				  continue;	// not to check for this final name
			  // Every cached entity is scanned for each pair; a name matches when it contains the
			  // pair or, for searches longer than seven characters, when the name with spaces
			  // removed contains it.
			  for(int entityNum : blEntityList.keySet()){
				  BlackListedEntity aStaticEntity = blEntityList.get(entityNum);
				  String matchedName = aStaticEntity.getEntityName();
				  if (matchedName.contains(nameToSearch) || (nameToSearch.length() > 7 && matchedName.replaceAll(" ", "").contains(nameToSearch))){
					  // A new entity is built for each hit, so the cached entry is left unchanged;
					  // the same entity can be added once for each pair it matches.
					  BlackListedEntity e = new BlackListedEntity();
					  e.setEntityNumber(entityNum);
					  e.setSourceText(originalSource);
					  e.parseMatchedText(matchedName+" ~",nameToSearch);
					  e.setEntityType(aStaticEntity.getEntityType());
					  e.setFileId(aStaticEntity.getFileId());
					  e.setListId(aStaticEntity.getListId());
					  e.setDictionaryShortName(SHORT_NAME_TFP);
					  result.add(e);
				  }
			  }
		  }
		  return result;
	}
	
}
