/*
 * Serves blacklist lookups for the TFP dictionary over a socket, one request line at a time.
 * Static tables shared by every instance (stop descriptors, a word-to-token-number map and a
 * sorted lookup set) are loaded from the database by initialize, but only once the newest file row
 * is verified; tableDirty marks when they must be reloaded. run retries initialize every fifty
 * seconds until the tables are loaded, then reads requests, checks the BLR header and the
 * exclusion state, and writes either getAssociatedEntities' answer or an ERROR line. setSocket and
 * setReader must be called before run.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearcher;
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
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class BlackListSearcherTFP implements BlackListSearcher
{
	/**
	 * Starts true so the first initialize loads the tables; markDirty sets it again to force a
	 * reload.
	 */
	private static boolean tableDirty = true;
	private static ArrayList<TFPStopDescriptor> stopDescriptorTable = new ArrayList<TFPStopDescriptor>();
	private static HashMap<String,Integer> tokenMapTable = new HashMap<String, Integer>();
	private static TreeSet<TFPStopDescriptor> lookupTable = new TreeSet<TFPStopDescriptor>();
	/**
	 * Per instance and used only while loading, to merge the several rows of one StopId into a
	 * single descriptor.
	 */
	private HashMap<Integer, TFPStopDescriptor> stopIdTable = new HashMap<Integer, TFPStopDescriptor>();
	public static final int NUMBER_OF_EXPECTED_TOKENS = 2;
	
	private Socket socket;
	private boolean stopRequested = false;
	private BufferedReader br = null;
	/**
	 * Shared connection used by both table loaders; it is created on the first initialize call.
	 */
	static SQL sql = null;
	long numberOfTimesLogPrinted = 0;
	
	/**
	 * Cached exclusion state: -1 unknown, 0 verified, 1 not verified.
	 */
	static int exclusionVerifyStatus = -1;
	
	public boolean initialize() throws BlackListProcessingException
	{
		if (sql == null)
		{
			sql = SQLFactory.getSQL(true);
		}
		
		//First check if already initialized
		if (stopDescriptorTable != null && tokenMapTable != null && !stopDescriptorTable.isEmpty() && !tokenMapTable.isEmpty())
		{
			if (!tableDirty)
			{
				log("No need to initialize again !!");
				return true;
			}
		}
		
		//Verify if the database has been verified and we can procced ...
		if (databaseNotVerified())
		{
			// The counter starts at 0, so the message is logged on the first failed check and then
			// on every 10000th one; it is reset below once verification passes.
			if (numberOfTimesLogPrinted++ % 10000 == 0)
				log("Can't initialize database since data has not been verified as on "+new Date());
			return false;
		}
		
		numberOfTimesLogPrinted = 0;
		
		
		//Don't allow more than one thread to make this call ...
		try
		{
			// Locks are always taken in this order, and tableDirty is checked again inside them,
			// so a thread that waited here returns instead of loading a second time.
			synchronized (stopDescriptorTable)
			{
				synchronized(tokenMapTable)
				{
					synchronized(lookupTable)
					{
						if (!tableDirty)
						{
							//Some other request has done it, so just return ...
							log("TFP table has been initialized ");
							return true;
						}
						
						log("populating ... "+new Date());
						populateDescriptorTable(stopDescriptorTable);
						log("Populated ... Descriptor "+stopDescriptorTable.size()+"   "+new Date());
						popuateTokenMapTable(tokenMapTable);
						log("populated descriptors ..."+stopDescriptorTable.size()+" , tokens ..." + tokenMapTable.size());
						// Cleared only after both loads succeed; if either throws, the flag stays
						// true and the error surfaces as BlackListProcessingException.
						tableDirty = false;
						return true;
					}
				}
			}
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BlackListProcessingException("Processing descriptor failed !!");
		}
		
		
	}
	
	
	/**
	 * Looks at the newest file row whose Status is not 4. Returns true (not verified) when
	 * VerifiedBy is NONAME, Status is not 3, or any of the three counts is zero or less. Any
	 * exception, including an empty result, also counts as not verified.
	 */
	private boolean databaseNotVerified()
	{
		SQL sql = SQLFactory.getSQL(false);
		String query = " SELECT VerifiedBy, Status, StopCombinations,Entities, Tokens "+
				"  FROM BLCFACFile WHERE FileId = (SELECT MAX(FileId) FROM  BLCFACFile WHERE Status != 4) ";
		
		
		sql.execute(query);
		try
		{
			String verifiedBy = sql.getColumn(1).trim();
			int status = sql.getResult().getInt(2);
			int combinations = sql.getResult().getInt(3);
			int entities = sql.getResult().getInt(4);
			int tokens = sql.getResult().getInt(5);
			
			if (verifiedBy.equalsIgnoreCase("NONAME") || status != 3 || combinations <= 0 || entities <= 0 || tokens <= 0)
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;
		}
	}
	
	private boolean exclusionsVerified()
	{
		// The database is queried only while the state is unknown; a failed query returns false
		// without caching, so the next call queries again.
		if (exclusionVerifyStatus < 0)
		{
			SQL sql = SQLFactory.getSQL(false);
			boolean execStatus = sql.execute("SELECT ExclusionDBStatus FROM BLParameter A, hPLUSUser B WHERE A.Country = B.Country AND B.hPLUSUser = suser_name() ");
			if (!execStatus || sql.eoq())
			{
				return false;
			}
			
			try
			{
				// A stored value of 0 means the exclusions are verified.
				if (sql.getResult().getInt(1) == 0)
				{
					exclusionVerifyStatus = 0;
				}
				else
				{
					exclusionVerifyStatus = 1;
				}
					
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
				
		if (exclusionVerifyStatus == 0)
			return true;
		else
			return false;
	}
	
	private void log(String s)
	{
		BlackListProcessor.log("BlackListsearcherTFP :: "+s);
	}

	public void setReader(BufferedReader br) throws BlackListProcessingException 
	{
		this.br = br;
	}



	public void setSocket(Socket s) throws BlackListProcessingException 
	{
		this.socket = s;
	}

	
	/**
	 * The query returns one row per stop and entity pair. Example: rows (7, "A B", enc, 101) and
	 * (7, "A B", enc, 102) become one descriptor for stop 7 holding entities 101 and 102.
	 */
	private void populateDescriptorTable(ArrayList<TFPStopDescriptor> descriptorList) throws Exception
	{
		lookupTable.clear();
		stopIdTable.clear();
		descriptorList.clear();
		String query = "SELECT a.StopId , RTRIM(StopCombination) , RTRIM(EncodedString) , EntityNumber "+
					   "  FROM BLTFPStopDescriptor a , BLTFPStopDescriptorEntities b "+
					   " WHERE a.stopId = b.stopId"+
					   " ORDER BY StopId";
		
		boolean execStatus = sql.execute(query);
		if (sql.eoq() || !execStatus)
		{
			log("No stop descriptors in table !!! ");
			throw new Exception("No stop descriptors in table !!! ");
		}
		
		
		while (!sql.eoq())
		{
			Integer stopId = sql.getResult().getInt("StopId");
			// A StopId of zero or less aborts the whole load, which leaves the tables cleared and
			// still marked dirty.
			if (stopId <= 0)
				throw new Exception ("Could not get stop id");
			
			if (!stopIdTable.containsKey(stopId))
			{
				//It's a new stop id ..
				TFPStopDescriptor sd = new TFPStopDescriptor(sql.getColumn(2).trim(), sql.getColumn(3).trim());
				sd.addEntity(sql.getResult().getInt(4));
				stopIdTable.put(stopId, sd);
			}
			else
			{
				TFPStopDescriptor sd = stopIdTable.get(stopId);
				sd.addEntity(sql.getResult().getInt(4));
			}
			sql.skip();
		}
		
		// The order of descriptorList follows HashMap iteration, not StopId order.
		for (TFPStopDescriptor sd:stopIdTable.values())
		{
			descriptorList.add(sd);
			lookupTable.add(sd);
		}
	}
	
	/**
	 * tailSet(sd) begins at the smallest stored element not less than sd, so only its first
	 * element can equal sd. Returns true when there is no such element or it differs. Throws while
	 * the tables are dirty.
	 */
	public static boolean isANewStopCombination(TFPStopDescriptor sd) throws Exception
	{
		if (tableDirty)
			throw new Exception("Table is not built yet !!");
		
		synchronized (lookupTable)
		{
			SortedSet<TFPStopDescriptor>s = lookupTable.tailSet(sd);
			if (s.isEmpty())
			{
				return true;
			}
			
			//We need the first element ..
			TFPStopDescriptor d = s.first();
			return (!d.equals(sd));
		}
	}
	

	/**
	 * Maps each Token to its Value. A Value of zero or less aborts the load, and a repeated Token
	 * keeps the last row read. The parameter hides the static field of the same name.
	 */
	private void popuateTokenMapTable(HashMap<String, Integer> tokenMapTable) throws Exception
	{
		tokenMapTable.clear();
		String query = "SELECT Token, Value FROM BLTFPToken ";
		sql.setSQL(query);
		if (!sql.execute() || sql.eoq())
		{
			throw new Exception("No Tokens found for searching !!! ");
		}
		while (!sql.eoq())
		{
			int token=  sql.getResult().getInt(2);
			if (token <= 0)
			{
				throw new Exception ("Unexpected token value "+token);
			}
			else
			{
				tokenMapTable.put(sql.getColumn(1), new Integer(token));
			}
			sql.skip();
		}
		log("Token map loaded ");
	}

	private void raiseError(BufferedWriter bw, String errorString) throws Exception
	{
		// Error line is "BLS", the separator, "ERROR " and the text. It is flushed at once so the
		// client sees it without waiting for more output.
		StringBuilder sb = new StringBuilder("BLS").append(BlackListProcessor.PROTOCOL_TOKENIZER).append("ERROR ").append(errorString);
		bw.write(sb.toString(), 0, sb.toString().length());
		bw.newLine();
		bw.flush();
	}
	
	private void sendResponse(BufferedWriter bw, String response) throws Exception
	{
		bw.write(response, 0, response.length());
		bw.newLine();
		bw.flush();
	}
	
	public boolean tableInitialized()
	{
		if (tableDirty)
			return false;
		
		synchronized (stopDescriptorTable)
		{
			synchronized (tokenMapTable)
			{
				return (!stopDescriptorTable.isEmpty() && !tokenMapTable.isEmpty());
			}
		}
	}
	
	public void run ()
	{
		//Check if table has been initialized ...
		while (!tableInitialized())
		{
			try
			{
				initialize();
				try
				{
					//Sleep for fifty seconds ...
					Thread.currentThread();
					Thread.sleep(50000);
				}
				catch (Exception e)
				{
					
				}
			}
			catch (Exception ex)
			{
				log("table could not be initialized retrying "+new Date());
				try
				{
					//Sleep for fifty seconds ...
					Thread.currentThread();
					Thread.sleep(50000);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		
		
		// Reached only after the tables are loaded; a missing socket or reader then ends the
		// thread with this exception.
		if (socket == null || br == null)
			throw new RuntimeException("Invalid socket while processing blacklist client ");

		BufferedWriter bw = null;
		
		try
		{
			bw = new BufferedWriter (new OutputStreamWriter(socket.getOutputStream()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// If no writer can be made, the request loop is skipped and the socket is closed.
			stopRequested = true;
		}
		
		while (!stopRequested)
		{
			String s = null;
			
			try
			{
				s = br.readLine();
				if (s != null)
				{
					// Request fields are split on 0x1D: "BLR", the source text, and an optional
					// third exclusion marker.
					String[] tokens = s.split("\u001D");
					if (tokens.length != 2 && tokens.length != 3)
					{
						raiseError (bw, "Invalid request not according to protocol ");
						continue;
					}
					
					if (!tokens[0].trim().equals("BLR"))
					{
						raiseError (bw, "Invalid request not according to protocol request to start with BLR");
						continue;
					}
					
					// The tables can have been marked dirty since startup. This request gets an
					// error and is dropped even if the reload then succeeds.
					if (!tableInitialized())
					{
						raiseError (bw, "Table not initialized");
						initialize();
						continue;
					}
					
					// When exclusions are verified, only two-field requests are accepted.
					// Otherwise the check below requires a third field equal to
					// $$EXCLUSIONMATCH$$, so exactly one request form passes.
					if (exclusionsVerified() && tokens.length != NUMBER_OF_EXPECTED_TOKENS)
					{
						raiseError(bw, "Unexpected request for exclusions verification "+new Date());
						continue;
					}
					
					if (!exclusionsVerified() && (tokens.length <= 2 || tokens[2] == null || !tokens[2].trim().equals("$$EXCLUSIONMATCH$$")))
					{
						raiseError(bw, "Exclusions not been verified "+new Date());
						continue;
					}
					
					try
					{
						String response = getAssociatedEntities(tokens[1].trim());
						sendResponse(bw, response);
					}
					catch (BlackListProcessingException e)
					{
						raiseError (bw, "Error occured while searching "+e.getMessage());
						continue;
					}
				}
				else
				{
					//End of stream, the client has gone away
					break;
				}
				
			}
			catch (SocketTimeoutException e)
			{
				continue;
			}
			catch (SocketException t)
			{
				log("Socket Exception occured "+t.getMessage()+","+new Date());
				break;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				log("Exception occured breaking " + e.getMessage()+","+new Date());
				break; //Break from the while loop .. Something drastic
			}
		}
		try
		{
			// Reached on every loop exit, so the socket is closed for end of stream, errors and
			// stop requests alike.
			socket.close();
		}
		catch (Exception e)
		{
			log ("Exception "+e.getMessage()+", occured while closing socket ");
		}
	}
	
	private String getErrorResponse(String s)
	{
		StringBuilder sb = new StringBuilder("BLS"+BlackListProcessor.PROTOCOL_TOKENIZER+"ERROR " +s);
		return sb.toString();
	}
	
	public void markDirty ()
	{
		tableDirty = true;
		// The value 1 is cached, so exclusionsVerified does not query again. From here on only
		// requests carrying the exclusion marker pass.
		exclusionVerifyStatus = 1;
	}
	
	private boolean checkValidResponseString(String sc)
	{
		// Text is valid only when it is non-blank and contains none of the response separators:
		// '|', 0x1C or ','.
		return (sc!=null&&!sc.trim().equals(""))&&sc.indexOf("|")<0&&sc.indexOf(((char)0x1C)+"")<0&&sc.indexOf(",")<0;
	}

	/**
	 * Builds the reply "BLS" plus separator, then for each matched entity its stop combination
	 * texts joined by 0x1C, followed by 0x1E and the entity; entities are joined by '|'. Example:
	 * an entity E1 matched through "A B" and "C" gives "A B<0x1C>C<0x1E>E1". Entity order follows
	 * HashMap iteration.
	 */
	public String getAssociatedEntities(String source) throws BlackListProcessingException
	{
		if (source == null || source.trim().equals(""))
			throw new BlackListProcessingException("Invalid source while searching !!");
		
		// Upper-casing means tokenMapTable is looked up with the upper-case form of each word.
		source = source.toUpperCase();
		HashMap<String, String> reverseMapTable = new HashMap<>();
		ArrayList<Integer> sourceTable = new ArrayList<>();
		TreeSet<Integer> t = buildTreeSet(source, reverseMapTable, sourceTable);
		if (t.isEmpty())
		{
			return "BLS"+BlackListProcessor.PROTOCOL_TOKENIZER+"NOMATCH";
		}
	
		
		HashMap<String, StringBuilder> entityTable = new HashMap<String, StringBuilder>();
		try
		{
			// Holding this lock for the whole scan stops initialize, which takes the same lock,
			// from clearing the list during iteration.
			synchronized (stopDescriptorTable)
			{
				for (int i =0;i<stopDescriptorTable.size();i++)
				{
					TFPStopDescriptor tsd = stopDescriptorTable.get(i);
							
					String[] sArray = tsd.matchASourceDescriptor(t);
					if (sArray != null && sArray.length > 0)
					{
						String sc = tsd.getMatchedTextFromSource(reverseMapTable, sourceTable);
						// Uses the stored combination text when no text can be recovered from the
						// source words.
						if (sc==null || sc.trim().length() <= 0)
							sc = tsd.getStopCombinationText();
						// Bad text returns an ERROR string as the normal result instead of
						// throwing, so run sends it as an ordinary response.
						if (!checkValidResponseString(sc))
							return getErrorResponse("Invalid stop comibination text !!");
						for (int j=0;j<sArray.length;j++)
						{
							if (!checkValidResponseString(sArray[j]))
								return getErrorResponse("Invalid stop comibination text !!");
							
							StringBuilder sb = entityTable.get(sArray[j]);
							if (sb == null)
							{
								sb = new StringBuilder(sc);
							}
							else
							{
								sb.append((char)0x1C).append(sc);
							}
							entityTable.put(sArray[j], sb);
						}
					}
				}
				
				
				if (entityTable.isEmpty())
				{
					return "BLS"+BlackListProcessor.PROTOCOL_TOKENIZER+"NOMATCH";
				}
				StringBuilder sb = new StringBuilder("BLS"+BlackListProcessor.PROTOCOL_TOKENIZER);
				boolean firstTime = true;
				for (String s : entityTable.keySet())
				{
					StringBuilder stopComb = entityTable.get(s);
					if (firstTime)
					{
						firstTime = false;
						sb.append(stopComb.toString()).append((char)0x1E).append(s);
					}
					else
					{
						sb.append("|").append(stopComb.toString()).append((char)0x1E).append(s);
					}
				}
				
				return sb.toString();
				
				
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BlackListProcessingException("Error while searching for source "+source);
		}
	}
	
	/**
	 * Same encoding as the three-argument version below, but it keeps no list of source order.
	 */
	private TreeSet<Integer> buildTreeSet(String source, HashMap<String, String> reverseMapTable)
	{
		StringTokenizer st = new StringTokenizer(source, BlackListProcessor.TOKEN_SEPARATORS);
		TreeSet<Integer> t = new TreeSet<Integer>();
		HashMap<Integer, Integer> occurrences = new HashMap<Integer, Integer>();
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			synchronized (tokenMapTable)
			{
				Integer tokenValue = tokenMapTable.get(token);
				if (tokenValue == null)
				{
					//It's fine we dont wan't to use a ton of memory ..
					//This could be Junk as well..
					continue;
				}
				Integer reverseMap = tokenValue;
				if (t.add(tokenValue))
				{
					occurrences.put(tokenValue, new Integer(1));
				}
				else
				{
					//OK.. It's an existing token number.. find out the occurrence
					int times = occurrences.get(tokenValue);
					reverseMap = new Integer(-times*tokenValue);
					t.add(reverseMap); //This must be added .. Check the data structure
					times++;
					occurrences.put(tokenValue, new Integer(times));
				}
				reverseMapTable.put(reverseMap+"", token);
			}
		}
		return t;
	}

	/**
	 * Skips words missing from tokenMapTable. The first occurrence of a token is stored as its
	 * value; the k-th repeat (k of 2 or more) is stored as -(k-1) times the value. Example: JOHN=5
	 * and SMITH=9 with source "JOHN SMITH JOHN JOHN" give set {-10,-5,5,9}, sourceTable
	 * [5,9,-5,-10], and reverse entries "-5" and "-10" both mapped to JOHN.
	 */
	private TreeSet<Integer> buildTreeSet(String source, HashMap<String, String> reverseMapTable, ArrayList<Integer> sourceTable)
	{
		StringTokenizer st = new StringTokenizer(source, BlackListProcessor.TOKEN_SEPARATORS);
		TreeSet<Integer> t = new TreeSet<Integer>();
		HashMap<Integer, Integer> occurrences = new HashMap<Integer, Integer>();
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			synchronized (tokenMapTable)
			{
				Integer tokenValue = tokenMapTable.get(token);
				if (tokenValue == null)
				{
					//It's fine we dont wan't to use a ton of memory ..
					//This could be Junk as well..
					continue;
				}
				Integer map = tokenValue;
				if (t.add(tokenValue))
				{
					occurrences.put(tokenValue, new Integer(1));
				}
				else
				{
					//OK.. It's an existing token number.. find out the occurrence
					int times = occurrences.get(tokenValue);
					map = new Integer(-times*tokenValue);
					t.add(map); //This must be added .. Check the data structure
					times++;
					occurrences.put(tokenValue, new Integer(times));
				}
				reverseMapTable.put(map+"", token);
				sourceTable.add(map);
			}
		}
		return t;
	}

	/**
	 * Debug output to stdout that shows 0x1E and 0x1C as named markers and every other control
	 * character as <Special>.
	 */
	private void printResponse(String response)
	{
		for (int i=0;i<response.length();i++)
		{
			if (response.charAt(i) == (char) 0x001E)
			{
				System.out.print("<0x1E>");
			}
			else if (response.charAt(i) == (char) 0x001C)
			{
				System.out.print("<0x1C>");
			}
			else if (response.charAt(i) == (char) 0x0010)
			{
				System.out.print("<Special>");
			}
			else if (response.charAt(i)<32)
			{
				System.out.print("<Special>");
			}
			else
			{
				System.out.print(response.charAt(i));
			}
		}
	}
	
	private String getString(String response)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<response.length();i++)
		{
			if (response.charAt(i) == (char) 0x001E)
			{
				sb.append("<0x1E>");
			}
			else if (response.charAt(i) == (char) 0x001C)
			{
				sb.append("<0x1C>");
			}
			else if (response.charAt(i) == (char) 0x0010)
			{
				sb.append("<0x10>");
			}
			else if (response.charAt(i)<32)
			{
				sb.append((byte) response.charAt(i));
			}
		}
		return sb.toString();
	}
	
}
