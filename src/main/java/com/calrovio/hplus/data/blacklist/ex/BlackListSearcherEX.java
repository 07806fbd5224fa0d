/*
 * Serves exclusion lookups for one socket connection from a table of active exclusion tokens that
 * every instance shares. setSocket and setReader must be called before run(). run() first calls
 * initialize() until the table loads, then answers each request line with one reply line. A
 * request is BLR, a group separator, then a context and a text joined by a file separator. Replies
 * start with BLS and a group separator. markDirty() flags the table so the next initialize()
 * reloads it.
 */
package com.calrovio.hplus.data.blacklist.ex;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearcher;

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

/**
 * Answers exclusion text lookups per context over a socket connection.
 ***/
public class BlackListSearcherEX implements BlackListSearcher {
	private Socket socket;
	private boolean stopRequested = false;
	private BufferedReader br = null;
	/**
	 * Maps a context number to its active exclusions. initialize() replaces it whole and never
	 * edits it in place, so a lookup sees either the old map or the complete new one.
	 */
	private static HashMap<String, ArrayList<ExclusionText>> exclusionTableList = new HashMap<String, ArrayList<ExclusionText>>();
	/**
	 * True until a load succeeds, and again after markDirty(). It is volatile so threads that read
	 * it outside the class lock see the value written under the lock.
	 */
	private static volatile boolean tableDirty = true;
	/**
	 * A payload must split into exactly this many fields: context and text.
	 */
	public static int NUMBER_OF_REQUEST_TOKENS = 2;
	private SQL sql = new SQL();
	private SQL sql1 = new SQL();

	/**
	 * The fast path skips the lock when a loaded, non-empty table is clean. Otherwise the flag is
	 * checked again under the class lock, so a second waiting thread returns without reloading.
	 * Rows go into tempTable and are assigned only at the end, so a failed load leaves the old
	 * table. Keys are trimmed context numbers, and only Status 0 rows are loaded, with their text
	 * upper-cased as lookups are.
	 */
	public boolean initialize() throws BlackListProcessingException {
		if (exclusionTableList != null && !exclusionTableList.isEmpty()
				&& !tableDirty) {
			log("No need to initialize again !!");
			return true;
		}

		synchronized (BlackListSearcherEX.class) {
			if (!tableDirty)
				return true;

			HashMap<String, ArrayList<ExclusionText>> tempTable = new HashMap<String, ArrayList<ExclusionText>>();

			try {
				String query = "SELECT DISTINCT Context FROM BLCONTEXT";
				if (!sql.execute(query)) {
					log("1. Query failed " + query);
					throw new BlackListProcessingException("BlackListSearcherEX");
				} // 2nd query executed in-sync with this above query
				// For context 5, the inner query fetches each active row with Context=5 and
				// appends it to the list under key "5".
				while (!sql.eoq()) {
					String contextNo = sql.getColumn(1).trim();

					query = "SELECT DISTINCT Token, TokenID, Status FROM BLExclusionToken WHERE Context=" + contextNo
							+ " AND Status = 0";

					  if (!sql1.execute(query))
					  {
						  log("2. Query failed " + query);
						  throw new Exception("Initialize exclusion exception");
					  }
									  
					 while (!sql1.eoq()){											
						String exclusionText = sql1.getColumn(1).trim().toUpperCase();
						int entityNumber = new Integer(sql1.getColumn(2).trim()).intValue();
						ExclusionText ex = new ExclusionText();
						ex.setExclusionContext(contextNo);
						ex.setExclusionText(exclusionText);
						ex.setEntityNumber(entityNumber);
						ex.setStatus(0);
						ArrayList<ExclusionText> exclusions = tempTable.get(contextNo);
						if (exclusions == null) {
							exclusions = new ArrayList<ExclusionText>();
							tempTable.put(contextNo, exclusions);
						}
						exclusions.add(ex);
						sql1.skip();
					}
					sql.skip();
				}
				exclusionTableList = tempTable;
				tableDirty = false;
				log("Exclusion Table has been initialized: size = "+exclusionTableList.size());
			} catch (Exception e) {
				// On failure the previous table is kept and tableDirty stays true, so run() waits a
				// second and calls initialize() again.
				e.printStackTrace();
				throw new BlackListProcessingException("Exclusion table could not be loaded " + e.getMessage());
			}
			return true;
		}
	}

	private void log(String s) {
		BlackListProcessor.log("BlackListsearcherEX :: " + s);
	}

	public void setReader(BufferedReader br)
			throws BlackListProcessingException {
		this.br = br;
	}

	public void setSocket(Socket s) throws BlackListProcessingException {
		this.socket = s;
	}

	/**
	 * An error reply is one line: BLS, a group separator, then ERROR and the message, which is the
	 * prefix the client checks.
	 */
	private void raiseError(BufferedWriter bw, String errorString)
			throws Exception {
		StringBuilder sb = new StringBuilder("BLS\u001dERROR " + errorString);
		bw.write(sb.toString(), 0, sb.toString().length());
		bw.newLine();
		bw.flush();
	}

	private void sendResponse(BufferedWriter bw, String response)
			throws Exception {
		bw.write(response, 0, response.length());
		bw.newLine();
		bw.flush();
	}

	public boolean tableInitialized() {
		return !tableDirty;
	}

	/**
	 * Reads until end of stream, a socket error or any other exception. Each bad request gets an
	 * error reply and the loop goes on. Once the read loop ends, the socket is closed.
	 */
	public void run() {
		String s;
		while (!tableInitialized()) {
			try {
				initialize();
			} catch (Exception ex) {
				try {
					Thread.currentThread().sleep(1000);
				} catch (Exception iex) {

				}
			}
			// Logged after every pass, including a successful one, because the loop test runs only
			// afterwards.
			log("table could not be initialized retrying " + new Date());
		}

		if (socket == null || br == null)
			throw new RuntimeException(
					"Invalid socket while processing blacklist client ");

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(socket
					.getOutputStream()));
		} catch (Exception ioe) {
			ioe.printStackTrace();
			// With no writer, the read loop is skipped and the socket is closed at once.
			stopRequested = true;
		}

		String[] tokens;
		String response;
		while (!stopRequested) {
			try {
				s = br.readLine();
				if (s != null) {
					tokens = s.split("\u001d");
					if (tokens.length != 2) {
						raiseError(bw,
								"Invalid request not according to protocol ");
						continue;
					}
					if (!tokens[0].trim().equals("BLR")) {
						raiseError(bw,
								"Invalid request not according to protocol request to start with BLR");
						continue;
					}
					// Checked on each request because markDirty() can flag the table
					// mid-connection. While it is flagged, requests get an error reply.
					if (!tableInitialized()) {
						raiseError(bw, "Table not initialized");
						continue;
					}
					try {
						response = getAssociatedEntities(tokens[1].trim());
						sendResponse(bw, response);
					} catch (BlackListProcessingException ble) {
						raiseError(bw, "Error occured while searching "
								+ ble.getMessage());
					}
				} else {
					break;
				}
			} catch (SocketTimeoutException ste) {
				// Reached only if the socket has a read timeout; the loop then waits for the next
				// line.
				continue;
			} catch (SocketException se) {
				break;
			} catch (Exception ex) {
				break;
			}

		}
		try {
			socket.close();
		} catch (Exception e) {
			log("Exception " + e.getMessage()
					+ ", occured while closing socket ");
		}
	}

	/**
	 * Only sets the flag. Until the next initialize() call, every connection replies that the
	 * table is not initialized.
	 */
	public void markDirty() throws BlackListProcessingException {
		tableDirty = true;
	}

	/**
	 * Drops every character Character.isWhitespace accepts, so "NEW  YORK" becomes "NEWYORK".
	 */
	private String removeWhite(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the entity number of the first exclusion whose text equals s, compared first as
	 * given and then with whitespace removed; 0 means no match. After the first miss, s stays
	 * stripped. For example, "ACME CO" fails against "ACMECO" exactly, then both strip to "ACMECO"
	 * and that entry's number is returned.
	 */
	private int matches(String s, ArrayList<ExclusionText> exclusions) {
		if (exclusions == null || exclusions.isEmpty())
			return 0;

		for (ExclusionText exclusion : exclusions) {
			String exText = exclusion.getExclusionText();
			if (s.equals(exText)) {
				return exclusion.getEntityNumber();
			} else {
				s = removeWhite(s);
				exText = removeWhite(exText);
				if (s.equals(exText)) {
					return exclusion.getEntityNumber();
				}
			}
		}
		return 0;
	}

	public String getAssociatedEntities(String source)
			throws BlackListProcessingException {
		if (source == null || source.trim().equals(""))
			throw new BlackListProcessingException("Invalid source while searching !!");
		String[] fields = source.split("\u001c");
		if (fields.length != NUMBER_OF_REQUEST_TOKENS)
			throw new BlackListProcessingException("Invalid request !!" + source);
		if (fields[0] == null || fields[0].trim().length() <= 0)
			throw new BlackListProcessingException("Invalid request could not identify the context !!" + source);
		if (fields[1] == null || fields[1].trim().length() <= 0)
			throw new BlackListProcessingException("Invalid request could not identify the exclusion text !!"+ source);

		// A context absent from the table gives null, which matches() treats as no match.
		ArrayList<ExclusionText> exclusions = exclusionTableList.get(fields[0]
				.trim().toUpperCase());
		String s = fields[1].trim().toUpperCase();
		int entityNumber = matches(s, exclusions);
		if (entityNumber == 0) {
			// fall back to the global context
			exclusions = exclusionTableList.get("0");
			entityNumber = matches(s, exclusions);
		}

		if (entityNumber == 0) {
			return "BLS\u001dNOMATCH";
		}

		return "BLS\u001d" + entityNumber;

	}

}
