/*
 * Runs the blacklist TCP server and holds state shared by the dictionaries. Building the singleton
 * reads the active BLDictionary rows, initializes each searcher class and starts each update
 * processor on its own thread. run accepts connections and reads one request line per socket. It
 * then hands the socket to a new searcher thread for the named dictionary, answers a status
 * request, or shuts down. Static helpers write the log file, preprocess source strings and create
 * transactions under a lock on the shared TransactionManager.
 */
package com.calrovio.hplus.data.blacklist;

import comet.MessageHandler;
import comet.SQL;

import hplus.TransactionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class BlackListProcessor implements Runnable, MessageHandler
{
	private static BlackListProcessor instance;
	private boolean stopRequested = false;
	private int listenerPort = 0;
	/**
	 * Maps an upper-cased dictionary short name to its searcher class name; fillTables fills it
	 * and each request reads it.
	 */
	public static HashMap<String,String> searcherTable;
	public static HashMap<String,String> updateProcessorTable;
	public static HashMap<String,Thread> updateProcessorThreadTable;
	public static final char PROTOCOL_TOKENIZER = 29;
	public static final int  PROTOCOL_NUM_TOKENS = 2;
	public static final int PROTOCOL_TFP_NUM_TOKENS = 3;
	/**
	 * Accept timeout of 60 seconds, so the accept loop wakes up to check stopRequested.
	 */
	public static final int TIME_OUT = 1000*60;
	public static final int INIT_TIME_OUT = 1000*10;
	public static final String PROTOCOL_REQUEST = "\u001d";
	public static final String PROTOCOL_RESPONSE = "";
	public static final String RESPONSE_TOKEN_SEPARATOR = "|";
	public static final String RESPONSE_RECORD_SEPARATOR = "";
	public static final String RESPONSE_ENTITY_SEPARATOR = ",";
	public static final String RESPONSE_FIELD_SEPARATOR = "";	
	public static final String NOMACH_RESPONSE = "NOMATCH";
	public static final String ERROR_RESPONSE = "ERROR";
	
	public static final String REQUEST_FIELD_SEPARATOR = "";	
	public static final String REQUEST_FUZZY_CHECK = "*";
	
   
	public static final String MATCH_TEXT_APPROX = "";
	public static final String TFP_EXACTMATCHRULE_SEPARATOR = "&";
	public static final String TFP_EXACTMATCH_NEGETIVE_RULE = "!";
	public static final String EXCLUSION_ENABLE_MATCH = "$$EXCLUSIONMATCH$$";
	
	
	
	/**
	 * Sockets of accepted connections, kept so that shutdown can close them; closed ones are
	 * pruned on each accept.
	 */
	ArrayList<Socket> socketVector = new ArrayList<Socket>();
	private ServerSocket server;
	public static String TOKEN_SEPARATORS = " \t,.;:/()-";  
	private Date startTime;
	public static final int EXTRA_AUTH_COUNT = 2;
	
	public static final int TRAN_SUCCESS = 1;
	public static final int TRAN_CONFIRMED = 2;
	public static final int TRAN_FAILED = 0;
	public static final int TRAN_DELETED = 3;	

	private static TransactionManager tm; 
	
	private Properties properties;

	static
	{
		searcherTable = new HashMap<String,String>();
		updateProcessorTable = new HashMap<String,String>();
		updateProcessorThreadTable = new HashMap<String,Thread>();
	}

	
	/**
	 * Tokens whose status has bit 2 set; preprocessSourceStringSecondTime puts a space after these
	 * words.
	 */
	private static final HashMap<String, Integer> whiteListWords = new HashMap<String, Integer>();
	private static BufferedWriter bf; 
	
	/**
	 * Queries the database when the class is initialized, before any instance exists; a failed
	 * query is only logged.
	 */
	static
	{
		SQL sql = new SQL();
		System.out.println("creating sql ");
		System.out.println("sql = " + SQL.getIPAddress());
		System.out.println("sql = " + SQL.getDefaultURL());

		boolean execStatus = sql.execute("SELECT Token FROM " +
				"BlacklistFuzzyExclusionToken WHERE status &2 = 2");
		
		if(!execStatus) BlackListProcessor.log("Could not load fuzzy dictionary data !!");
		
		System.out.println("executed sql ");
		while(!sql.eoq())
		{
			whiteListWords.put(sql.getColumn(1).trim(),1);
			sql.skip();
		}
		System.out.println("done static init");
		bf=null;
	}
	
	/**
	 * Private so that getBlackListProcessor controls creation. The transaction manager goes into a
	 * static field that makeTransaction uses, and an exception from fillTables aborts
	 * construction.
	 */
	private BlackListProcessor(int listenerPort,TransactionManager tm, Properties p) throws Exception
	{
		this.listenerPort = listenerPort;
		System.out.println("listenerPort = " +listenerPort);
		BlackListProcessor.tm = tm;
		if(tm == null) throw new Exception("Invalid transaction manager!!");
		this.properties = p;
		fillTables();
	}

	private static boolean checkString(String s)
	{
		if(s==null || s.trim().equals("")) return false;
		return true;
	}
	
	
	/**
	 * shortName is unused. The searcher gets the socket and also the reader that already consumed
	 * the request line, so no buffered input is lost.
	 */
	private void makeASearcherThread(String shortName, String className, Socket s, BufferedReader br) throws Exception
	{
		BlackListSearcher searcher = (BlackListSearcher) (Class.forName(className)).newInstance();
		searcher.setSocket(s);
		searcher.setReader(br); 
		Thread t = new Thread(searcher);
		t.start();
	}
	
	/**
	 * The setup calls run in a fixed order before the thread starts, and the thread is recorded
	 * before it starts; any exception aborts fillTables and therefore construction.
	 */
	private void addAnUpdateThread(String shortName,String className) throws Exception
	{
		BlackListFileProcessor processor = (BlackListFileProcessor) (Class.forName(className)).newInstance();
		processor.setProperties(properties);
		processor.initialize();
		processor.setBlackListProcessor(this);
		Thread t = new Thread(processor);
		updateProcessorThreadTable.put(shortName,t);
		t.start();
	}
	
	private void initializeSearcher(String className) throws Exception
	{
		
		BlackListSearcher searcher = (BlackListSearcher) (Class.forName(className)).newInstance();
		searcher.initialize();
	}
	
	/**
	 * Rows come in descending code order, and an empty result is an error. Column 3 names the
	 * searcher class and column 2 the update processor; a blank name only logs that the dictionary
	 * has none.
	 */
	private void fillTables() throws Exception
	{
		SQL sql = new SQL();
		boolean execStatus = sql.execute("SELECT Code, UpdateProcessor," +
				"SearchProcessor,ClientProcessor FROM BLDictionary WHERE status = 0 ORDER BY Code DESC");
		if(!execStatus || sql.eoq()) throw new Exception("Could not load dictionary data !!");
		
		String shortName;
		String className;
		
		while(!sql.eoq())
		{
			shortName = sql.getColumn(1).trim().toUpperCase();
			if(!checkString(shortName)) throw new Exception("Illegal short name for dictionary ");

			className = sql.getColumn(3).trim();
			log("i got entry for " + shortName + "," + className,this.getClass().getSimpleName());
			
			if(checkString(className)) 
			{
				searcherTable.put(shortName, className);
				initializeSearcher(className);
			}
			else
			{
				log("no searcher thread running for dictionary " + shortName,this.getClass().getSimpleName());
			}

			className = sql.getColumn(2).trim();
			if(checkString(className)) 
			{
				addAnUpdateThread(shortName,className);
				updateProcessorTable.put(shortName, className);
			}
			else
			{
				log("no update thread running for dictionary " + shortName,this.getClass().getSimpleName());				
			}
			sql.skip();
		}
	}

	/**
	 * Creates a fresh instance of the dictionary's searcher class and calls markDirty on it; an
	 * unknown short name does nothing.
	 */
	public void markDirtyForASearcher(String shortName) throws Exception
	{
		synchronized (updateProcessorTable)
		{
			String className = searcherTable.get(shortName);
			if(className == null) return;
		
			BlackListSearcher searcher = (BlackListSearcher) (Class.forName(className)).newInstance();
			searcher.markDirty();
		}
	}

	/**
	 * Echoes the message to standard output, then appends it as a line to bl_log.out, opened
	 * lazily and flushed each time; a write failure only prints the error and the message.
	 */
	public static void log(String message)
	{
		System.out.println("message = " + message);
		try {
		    if(bf == null){
		        bf = new BufferedWriter(new FileWriter("bl_log.out",true));
		    }
		    bf.write(message, 0, message.length());
		    bf.newLine();
		    bf.flush();
		} catch (Exception e) {
			System.out.println("e.getMessage()=" + e.getMessage());
			System.out.println("message = " + message );
		}
	}
	
	public static void log(String s,String className)
	{
		log(className + " :: " + s);
	}
	
	/**
	 * Returns the single instance, creating it on the first call. A port of 1024 or below, or an
	 * unparsable one, throws; a failure inside the constructor is printed and returns null. Later
	 * calls return the stored instance and ignore their arguments.
	 */
	public static BlackListProcessor getBlackListProcessor(Properties p,TransactionManager tm) throws Exception
	{
		if(p==null) throw new Exception("Invalid property passed to black list processor");			
		if(instance==null)
		{
			int listenerPort = Integer.parseInt(p.getProperty("ListenPort"));
			if(listenerPort <= 1024) throw new Exception("Listen Port is not good!!");
			if(tm==null) throw new Exception("Invalid transaction manager !!");

			try
			{
				System.out.println("creating new instance for listenerport " + listenerPort);
				System.out.println("" + p.toString());
				instance  = new BlackListProcessor(listenerPort,tm,p);
				

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
			return instance;
		}
		return instance;
	}

	/**
	 * Sends one line of error text, then closes the writer and the socket, which ends the
	 * connection.
	 */
	private void raiseError(Socket s,String errorString) throws Exception
	{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
		bw.write(errorString,0,errorString.length());
		bw.newLine();
		bw.flush();
		bw.close();
		s.close();
	}
	
	/**
	 * Expects one line with two tokens around the request separator, the first being BLR. The
	 * second token is upper-cased and checked against the control tokens and then searcherTable. A
	 * closed stream gives a null line, which throws and makes run close the socket.
	 */
	private void initializeProcessRequest(Socket socket) throws Exception
	{
		BufferedReader bf = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		socket.setSoTimeout(INIT_TIME_OUT);
		String s = bf.readLine();
		socket.setSoTimeout(0);
 
		String[] tokens = s.split(PROTOCOL_REQUEST);
		if(tokens.length != PROTOCOL_NUM_TOKENS)
		{
			raiseError(socket,"Invalid initialization string , tokenizer failed ");
			return;
		}
		if(!tokens[0].trim().equals("BLR"))
		{
			raiseError(socket,"Invalid initialization string request, expected is BLR");
			return;
		}
	
		// control tokens are handled here, a shutdown only from this machine; anything else names a dictionary
		String token = tokens[1].trim().toUpperCase();
		if(checkString(token) && token.equals("&&@@@$%SHUTDOWN&&@@@$%"))
		{
			if(!socket.getInetAddress().isLoopbackAddress())
			{
				raiseError(socket,"Shutdown refused, request not from this machine");
				return;
			}
			doShutdown();
			return;
		}
		if(checkString(token) && token.equals("&&@@@$%STATUS&&@@@$%"))
		{
			sendStatus(socket);
			return;
		}
		
		String className = searcherTable.get(token);
		
		if(!checkString(className))
		{
			raiseError(socket,"Unknown blacklist dictionary shortname " + token);
			return;
		}
		
		makeASearcherThread(token,className,socket,bf);
	}
	
	/**
	 * Writes the start time as one line and leaves the socket open, so run then tracks it like any
	 * other connection.
	 */
	private void sendStatus(Socket socket) throws Exception
	{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		String s = "Blacklist processor running since " + startTime;
		bw.write(s,0,s.length());
		log("sending status as " + s,this.getClass().getSimpleName());
		bw.newLine();
		bw.flush();
	}

	/**
	 * Closes the tracked sockets and sets stopRequested; the accept loop sees the flag once the
	 * current accept returns or times out, within TIME_OUT.
	 */
	public void doShutdown()
	{
		log("Shutdown requested at "+ new Date());
		for(int i=0;i<socketVector.size();i++)
		try 
		{
			if(!socketVector.get(i).isClosed()) socketVector.get(i).close();
		}
		catch (Exception e) 
		{
		}
		stopRequested = true;
	}

	@Override
	public void run()
	{		
		startTime = new Date();
		log("blacklist processor started at " + startTime);
		try
		{
			server = new ServerSocket(listenerPort);
			server.setSoTimeout(TIME_OUT);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		
		// On JVM exit, closes each tracked socket's streams and then the socket itself, ignoring
		// errors, and sets stopRequested.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run() 
			{
				try
				{
					for(int i=0;i< socketVector.size();i++)
					{
						try
						{
							if(!socketVector.get(i).isClosed())
							{
								try
								{
									socketVector.get(i).getInputStream().close();
									socketVector.get(i).getOutputStream().close();
								} catch (Exception e) {}
								socketVector.get(i).close();
							}
						} catch (Exception e) {}
					}
					stopRequested = true;
				}
				catch(Exception ex)
				{
				}
			}
		});
		
		while(!stopRequested)
		{
			Socket s = null;
			try
			{
				s = server.accept();
				initializeProcessRequest(s);
				// A socket that raiseError already closed is still added here and is pruned on the
				// next accepted connection.
				socketVector.removeIf(Socket::isClosed);
				socketVector.add(s);
			}
			catch(Exception ex)
			{
				// An accept timeout leaves s null, so the loop just goes back to check
				// stopRequested.
				if(s == null) continue;
				log("Could not process request " + ex);
				try { s.close(); } catch (Exception e) {}
			}
		}
		try
		{
			server.close();
		} 
		catch (Exception e) {}
		
		log("Shutdown done at " + new Date());
		// Ends the whole JVM, including the searcher and update threads.
		System.exit(0);
	}
	
	/**
	 * Drops ISO control characters. With fuzzyEnabled, a control character that follows a
	 * letter-or-digit run found in whiteListWords becomes a space: AB, then a control character,
	 * then CD gives AB CD when AB is listed and ABCD otherwise. Other characters are kept, and
	 * each one that is not a letter or digit resets the run.
	 */
	public static String preprocessSourceStringSecondTime(String sourceString, boolean fuzzyEnabled )
	{
        if (StringUtility.isWhite(sourceString)) return sourceString;
        StringBuilder sb = new StringBuilder();
        StringBuilder lastWord = new StringBuilder();
        for (int i = 0; i < sourceString.length(); i++)
        {
            char ch = sourceString.charAt(i);
            if (Character.isISOControl(ch))
            {
                if(fuzzyEnabled) if (whiteListWords.get(lastWord.toString()) != null)
	                    sb.append(' ');
                lastWord.setLength(0);
            }
            else
            {
                if (Character.isLetterOrDigit(ch))
                    lastWord.append(ch);
                else
                    lastWord.setLength(0);
                sb.append(ch);
            }
        }
        return sb.toString();
	}


	/**
	 * Replaces each ISO control character with a space and keeps every other character, so the
	 * length stays the same; input that StringUtility.isWhite accepts is returned unchanged.
	 */
	public static String preprocessSourceString(String sourceString)
	{
		if(StringUtility.isWhite(sourceString)) return sourceString;
		
		StringBuilder sb = new StringBuilder();
		
		for(int i=0;i<sourceString.length();i++)
		{
			char ch = sourceString.charAt(i);
			if(Character.isISOControl(ch)) sb.append(' ');
			else sb.append(ch);
		}
		
		return sb.toString();
	}
	

	
	/**
	 * Under a lock on the shared manager, abandons open references, restarts the manager if its
	 * state is invalid, and applies the processor's option. If there is then no reference number,
	 * it restarts and throws; otherwise tp generates its data for that number and date, and
	 * confirm's result is returned. An exception during that step is printed, the transaction is
	 * abandoned, and 0 is returned.
	 */
	public static int makeTransaction(TransactionProcessor tp)
	{
		if(tp == null) throw new RuntimeException("Invalid transaction processor passed !!");
		
		synchronized (tm)
		{

			while( tm.getReferenceNumber() > 0) tm.abandon(""); 
			if(!tm.isStateValid()) tm.restart(tp);
			tm.setOption(tp.getOption());
			if(tm.getReferenceNumber() <= 0) 
			{
				tm.restart(tp);
				throw new RuntimeException("Could not generate transaction number!!");
			}
	
			try
			{
				tp.generate(tm.getReferenceNumber(),tm.getDate());
				log("trying to confirm " + tm.getReferenceNumber());
				return tm.confirm(tp,true);
		
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				tm.abandon("");
			}
			return 0;
		}
	}
	
	
	@Override
	public void message(Object message, boolean more) 
	{
		log("BlacklistProcessor::" + message);		
	}
}
