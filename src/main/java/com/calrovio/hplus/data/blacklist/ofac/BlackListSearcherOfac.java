/*
 * Serves blacklist lookups over a socket. run first loads the OFAC stop-combination tables, then
 * reads one request per line and writes one BLS-prefixed reply line, closing the socket when input
 * ends or fails. The lookup tables are static, so all instances share them. tableDirty marks them
 * for reload, and initialize rebuilds them under a lock on the entity table, only when the newest
 * file passes databaseNotVerified. getAssociatedEntities looks up each token of the upper-cased
 * source, then tests every multi-token combination, and groups matched texts by entity number.
 * setSocket and setReader must be called before run.
 */
package com.calrovio.hplus.data.blacklist.ofac;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearcher;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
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
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This class searches for a string compares and outputs to the readers.
 *
 */
public class BlackListSearcherOfac implements BlackListSearcher {

	private Socket socket;

	// so we can stop requests from continuing.
	private boolean stopRequested = false;

	private BufferedReader br = null;

	/**
	 * Maps upper-cased stop-combination text to the entity numbers sharing it, e.g. "JOHN DOE" ->
	 * [12, 40]; it is also the lock object for loading and searching.
	 */
	private static HashMap<String,ArrayList<Integer>> ofacUpdateEntityTable = new HashMap<String,ArrayList<Integer>>();

	/**
	 * Static, so markDirty on any instance makes every instance reload on its next
	 * tableInitialized call.
	 */
	private static boolean tableDirty = true;

	public static int NUMBER_OF_REQUEST_TOKENS = 2;

	/**
	 * The same delimiters split stored combinations and incoming sources, so their tokens compare
	 * equal.
	 */
	private String ofacUpdateTokenizer = BlackListProcessor.TOKEN_SEPARATORS;

	/**
	 * Combinations with more than one token can never equal a single source token, so they are
	 * tested separately by token-set containment.
	 */
	private static ArrayList<String> multiTokenStopCombinationTable = new ArrayList<String>();

	private SQL sql = new SQL();


	/**
	 * Outcome of the last verification; tableInitialized reads it to tell unusable data apart from
	 * a failed load.
	 */
	private boolean databaseVerified = false;

	private static HashMap<Integer, BlackListedEntity> blEntityList;

	//To manually call the initialization of this class.
	@Override
	public boolean initialize() throws BlackListProcessingException {

		// Fast path taken without the lock once the table is loaded and clean.
		if (ofacUpdateEntityTable != null &&
				!ofacUpdateEntityTable.isEmpty() && !tableDirty) {
			log("No need to initialize again !!");
			return true;
		}

		if (databaseNotVerified()) {
			databaseVerified = false;
			return false;
		}

		databaseVerified = true;
		// Checked again inside the lock because another thread may have finished loading while
		// this one waited.
		synchronized(ofacUpdateEntityTable) {
			//check if dirty has been updated already.
			if (!tableDirty) {
				return true;
			}
			//First initialization initialize all
			try {
				getAllEntities();
				tableDirty = false;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				tableDirty = true;
				// The table stays dirty, so later calls retry the load.
				throw new BlackListProcessingException("Processing descriptor failed !!" + e.getMessage());
			}
		}
	}

	/**
	* A method to see if the data is verified or not.
	* @return true if the latest file is not verified or cannot be read
	*/
	private boolean databaseNotVerified() {
		SQL sql = SQLFactory.getSQL(false);
		// Reads the newest file whose Status is not 4; an empty result makes getColumn or getInt
		// throw, which the catch below turns into true.
		sql.execute(" SELECT VerifiedBy, StopCombinations,Entities " +
				"FROM BLOFACFile WHERE Status != 4 AND FileId = (SELECT MAX(FileId) FROM  BLOFACFile WHERE Status != 4 ) ");
		try {
			//Invalid data if does not meet following conditions VerifiedBy should not be 'NoName',StopCombinations and Entities should not be zero.
			String verifiedBy = sql.getColumn(1).trim();
			int combinations = sql.getResult().getInt(2);
			int entities = sql.getResult().getInt(3);
			return verifiedBy.equalsIgnoreCase("NONAME") || combinations <= 0 || entities <= 0;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	private boolean multiTokenStopCombination(String s) {
		StringTokenizer st = new StringTokenizer(s,ofacUpdateTokenizer);
		// "JOHN DOE" gives two tokens, so it is a multi-token combination.
		return st.countTokens() > 1;
	}

	/**
	 * Load all entities into the lookup tables.
	 * @throws Exception
	 */
	private void getAllEntities() throws Exception {
		// a reload starts from empty tables, as the first load does
		ofacUpdateEntityTable.clear();
		// Clearing first makes a reload start from empty tables, like the first load.
		multiTokenStopCombinationTable.clear();
		sql.execute("SELECT a.EntityNumber , b.StopCombination FROM BLOFACEntity a , BLOFACStopDescriptor b, BLOFACFile c " +
				"WHERE a.entityNumber = b.entityNumber " +
				"AND a.FileId = c.FileId " +
				"AND C.Status = 3" +
				" AND VerifiedBy != '' " +
				"AND VerifiedBy != 'NoName' " +
				"ORDER BY EntityNumber ");
		// Rows come ordered by EntityNumber, so each list holds its numbers in ascending order.
		while (!sql.eoq()) {
			String s = sql.getColumn(2).toUpperCase().trim();
			// Checked before the put below, so a combination shared by several entities enters the
			// multi-token list only on its first row.
			if (multiTokenStopCombination(s) && !ofacUpdateEntityTable.containsKey(s)) {
				multiTokenStopCombinationTable.add(s);
			}
			ArrayList<Integer> entityNumbers = ofacUpdateEntityTable.get(s);
			if (entityNumbers == null) {
				entityNumbers = new ArrayList<Integer>();
			}
			// Parses the column text; a non-numeric value throws and fails initialize.
			entityNumbers.add(new Integer(sql.getColumn(1)));
			ofacUpdateEntityTable.put(s, entityNumbers);
			sql.skip();
		}
	}

	private void log (String s) {
		BlackListProcessor.log("BlackListsearcherOfac :: " + s);
	}

	@Override
	public void setReader(BufferedReader br) throws BlackListProcessingException {
		this.br = br;
	}

	@Override
	public void setSocket(Socket s) throws BlackListProcessingException {
		this.socket = s;
	}

	/**
	 * Write the error back to the bufferedWriter for processing.
	 * Include the prependError Message in the response.
	 * 
	 * @param bw
	 * @param errorString
	 * @throws Exception
	 */
	private void raiseError(BufferedWriter bw, String errorString) throws Exception {
		// Same format as getErrorResponse; the body starts with ERROR, which the client's
		// startsWith("ERROR") check recognizes.
		String sb = "BLS\u001dERROR " + 
				errorString;
		bw.write(sb,0,sb.length());
		bw.newLine();
		bw.flush();
	}

	private void sendResponse(BufferedWriter bw,String response) throws Exception {
		// The response must already carry the BLS header; the newline ends it, matching the
		// one-line framing run uses for requests.
		bw.write(response,0,response.length());
		bw.newLine();
		bw.flush();
	}

	/**
	 * Returns true when the table is clean. When dirty, it calls initialize; if that throws, it
	 * returns false. If the data failed verification, it still returns true, so callers go on with
	 * whatever tables were loaded before.
	 */
	public boolean tableInitialized() {
		if (tableDirty) {
			try {
				initialize();
			} catch (Exception e) {
				log("Exception " + e + ",occured while intitializing database ");
				return false;
			}
			if (!databaseVerified) {
				return true;
			}
		}

		return !tableDirty;
	}

	@Override
	public void run() {
		//Initialize the table immediately
		while (!tableInitialized()) {
			try {
				if (!initialize()) {
					try {
						Thread.currentThread().sleep(60000);
					} catch (Exception e) {
					}
				}
			} catch (Exception ex) {
				//retry
				try {
					Thread.currentThread().sleep(1000);
				} catch (Exception e) {
				}
				log("table could not be initialized retrying " + new Date());
			}
		}

		// Checked only after the tables are ready, so a missing socket or reader fails after
		// loading.
		if (socket == null || br == null) {
			throw new RuntimeException("Invalid socket while processing blacklist client ");
		}

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		} catch (Exception e) {
			e.printStackTrace();
			// Setting stopRequested skips the request loop and goes straight to closing the
			// socket.
			stopRequested = true;
		}

		while (!stopRequested) {

			try  {
				String s = br.readLine();
				// Null means the peer closed the stream; the loop ends and the socket is closed.
				if (s == null) {
					break;
				}
				String[] tokens = s.split("\u001d");
				//First should be BLR ---- source for request
				//Format of the message is ---- BLR_---SOURCE
				if (tokens.length != 2) {
					raiseError(bw,"Invalid request not according to protocol ");
					continue;
				}
				if (!tokens[0].trim().equals("BLR")) {
					raiseError(bw,"Invalid request not according to protocol request to start with BLR");
					continue;
				}

				if (tableInitialized()) {
					try {
						String response = getAssociatedEntities(tokens[1].trim());
						sendResponse(bw,response);
					} catch (BlackListProcessingException e) {
						raiseError(bw,"Error occured while searching " + e.getMessage());
					}
				} else {
					log("table not initialized trying to initialize");
					// If the table still cannot be made ready, the connection is dropped;
					// otherwise the client gets an error and must resend.
					initialize();
					if (!tableInitialized()) {
						log ("could not initialize table ");
						break;
					}
					raiseError(bw,"Table not initialized");
				}
			} catch (SocketTimeoutException e){
				//DO Nothing goto next loop.
			} catch (SocketException t) {
				log("Socket Exception occured " + t.getMessage() + "," +new Date());
				break;
			}
			catch (Exception e) {
				log("Exception occured breaking " + e.getMessage() + "," +new Date());
				break;
			}
		}
		try {
			// Reached on every exit from the loop.
			socket.close();
		} catch (Exception e) {
			log("Exception " + e.getMessage() + ", occured while closing socket ");
		}
	}

	/**
	 * Same text as raiseError, returned as the reply instead of being written.
	 */
	private String getErrorResponse(String s) {
		StringBuilder sb = new StringBuilder("BLS\u001dERROR " + 
				s);
		return sb.toString();
	}

	@Override
	public void markDirty() throws BlackListProcessingException{
		// Only sets the flag; the reload happens on the next tableInitialized or initialize call.
		tableDirty = true;
	}


	// A token can be returned only if it is not blank and holds no field separator.
	private boolean checkValidResponseString(String text) {
		return (text != null && !text.trim().equals("") && text.indexOf('\u001d') < 0);
	}

	private void addToResponse(ArrayList<Integer> entityNumbers,String token, HashMap<String,StringBuilder> entryTable ) {
		for (int i = 0; i < entityNumbers.size(); i++ ) {
			StringBuilder sb = entryTable.get(entityNumbers.get(i) + "");
			if (sb == null) {
				sb = new StringBuilder(token);
			} else {
				sb.append("\u001c").append(token);
			}
			entryTable.put(entityNumbers.get(i) + "", sb);
		}
	}

	private TreeSet<String> buildTreeSet(String source) {
		StringTokenizer st = new StringTokenizer(source, ofacUpdateTokenizer);
		TreeSet<String> tokenSet = new TreeSet<String>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			tokenSet.add(token);
		}
		return tokenSet;
	}

	private boolean matchMulitpleTokenCombination(String token, String source) {
		// A combination matches when all its tokens occur anywhere in the source, in any order and
		// not necessarily adjacent: "DOE X JOHN" matches "JOHN DOE"; the set is rebuilt for each
		// combination.
		TreeSet<String> tokenSet = buildTreeSet(source);
		StringTokenizer st = new StringTokenizer(token,ofacUpdateTokenizer);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (!tokenSet.contains(s)) {
				return false;
			}
		}
		return true;
	}

	private void checkInMultiTokensStopCombinations(String source, HashMap<String,StringBuilder> entryTable) throws BlackListProcessingException {
		for (int i = 0; i < multiTokenStopCombinationTable.size(); i++) {
			String s = multiTokenStopCombinationTable.get(i);
			if (matchMulitpleTokenCombination(s,source)) {
				ArrayList<Integer> entityNumbers = ofacUpdateEntityTable.get(s);
				if (entityNumbers != null) {
					if (!checkValidResponseString(s)) {
						// Thrown rather than returned; the catch in getAssociatedEntities wraps it
						// in a generic search error.
						throw new BlackListProcessingException("Invalid stop comibination text !! " + s);
					}
					addToResponse(entityNumbers,s,entryTable);
				}
			}
		}
	}

	public String getAssociatedEntities(String source) throws BlackListProcessingException {
		if (source == null || source.trim().equals("")) {
			throw new BlackListProcessingException("Invalid source while searching !!");
		}

		// Upper-cased to match the keys getAllEntities stores.
		source = source.toUpperCase();
		StringTokenizer st = new StringTokenizer(source,ofacUpdateTokenizer);

		HashMap<String,StringBuilder> entryTable = new HashMap<String,StringBuilder>();
		try {
			String token;
			ArrayList<Integer> entityNumbers;
			StringBuilder sb;
			// Shares the lock initialize holds while getAllEntities rebuilds the tables, so a
			// search never reads them mid-reload.
			synchronized(ofacUpdateEntityTable) {
				while (st.hasMoreTokens()) {
					token = st.nextToken();
					entityNumbers = ofacUpdateEntityTable.get(token);
					if (entityNumbers != null) {
						// make sure the token cannot break the response format.
						if (!checkValidResponseString(token)) {
							return getErrorResponse("Invalid stop comibination text !!");
						}
						addToResponse(entityNumbers,token,entryTable);
					}
				}
				checkInMultiTokensStopCombinations(source,entryTable);
				//build string for using searchable keys.
				if (entryTable.isEmpty()) {
					// Nothing matched in either the single-token or the multi-token pass.
					return "BLS\u001dNOMATCH";
				}
				sb = new StringBuilder("BLS\u001d");
				boolean firstTime = true;
				for (String s : entryTable.keySet()) {
					if (firstTime) {
						sb.append(entryTable.get(s)).append("\u001e").append(s);
						firstTime = false;
						continue;
					}
					sb.append("|").append(entryTable.get(s));
					sb.append("\u001e").append(s);
				}
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is only printed; the thrown message carries the source
			// instead.
			throw new BlackListProcessingException("Error while searching for source " + source);
		}
	}

}
