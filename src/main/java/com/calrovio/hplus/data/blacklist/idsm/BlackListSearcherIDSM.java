/*
 * Serves one client connection for IDSM searches against stop-combination texts held in static
 * fields shared by every instance. initialize loads each active entity's stop combinations into
 * matchList, in load order, and into matchTable, which maps each text to its entity number. run
 * retries initialize once a second until it succeeds, then reads request lines "BLR" +
 * PROTOCOL_TOKENIZER + text and answers each with a NOMATCH, match or ERROR line. setSocket and
 * setReader must be called before run, and markDirty makes the next initialize reload the table.
 */
package com.calrovio.hplus.data.blacklist.idsm;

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

// search IDSM entities
public class BlackListSearcherIDSM implements BlackListSearcher
{

    private Socket socket;
    private boolean stopRequested = false;
    private BufferedReader br = null;
    private static ArrayList<String> matchList = new ArrayList<String>();
    private static HashMap<String, Integer> matchTable = new HashMap<String, Integer>();
    /**
     * Volatile so that a markDirty on one thread is seen by tableInitialized and initialize on
     * others; it starts true so the first initialize always loads.
     */
    private static volatile boolean tableDirty = true;
    public static int NUMBER_OF_REQUEST_TOKENS = 2;
    private SQL sql = new SQL();
    private SQL sqlDetail = new SQL();

    // requires two tables
    // one table for initial idsm comparison and then the actual table with matches
    public boolean initialize() throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        // Shortcut without the lock: a loaded, non-empty, clean table is not reloaded; otherwise
        // the flag is checked again under the lock so concurrent callers load only once.
        if (!(matchList == null || matchList.isEmpty() || tableDirty))
        {
            log("No need to initialize again IDSM !!");
            return true;
        }

        // matchList is never reassigned, only cleared and refilled, so it is one lock object for
        // all instances, and matches() holding the same lock cannot read a half-built list.
        synchronized (matchList)
        {
            if (!tableDirty)
            {
                return true;
            }
            matchTable.clear();
            matchList.clear();
            try
            {
                // Only positive entity numbers are loaded because matches() uses -1 and 0 as its
                // no-match results.
                String query = "SELECT EntityNumber FROM BLInternalEntity WHERE Status = 0 AND EntityNumber > 0";
                if (!sql.execute(query))
                {
                    log("Could not connect to db: Query failed " + query);
                    throw new BlackListProcessingException("BlackListSearcherIDSM");
                }

                while (!sql.eoq())
                {
                    int entityNumber = sql.getResult().getInt(1);
                    boolean execStatus = sqlDetail.execute("SELECT StopCombination FROM BLInternalStopDescription WHERE EntityNumber = " + entityNumber);
                    // Every loaded entity needs at least one stop combination; one entity without
                    // any aborts the whole load.
                    if (!execStatus || sqlDetail.eoq())
                    {
                        log("Could not find stop combination for entity " + entityNumber);
                        throw new BlackListProcessingException("No stop combination for entity " + entityNumber);
                    }

                    String s;
                    while (!sqlDetail.eoq())
                    {
                        // Texts are upper-cased here and getAssociatedEntities upper-cases the
                        // source, so matching ignores case. If two entities share a text, the list
                        // holds it twice but the map keeps the entity loaded last, so a hit on
                        // that text reports that entity.
                        s = sqlDetail.getColumn(1).trim().toUpperCase();
                        matchList.add(s);
                        matchTable.put(s, new Integer(entityNumber));
                        sqlDetail.skip();
                    }
                    sql.skip();
                }

                // Cleared only after every row has loaded. Any failure is caught and thrown on
                // below and tableDirty stays true, so run() waits a second and calls initialize
                // again until a full load succeeds.
                tableDirty = false;
                log("IDSM table has been initialized: size = " + matchList.size());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new BlackListProcessingException("IDSM table could not be loaded " + e.getMessage());
            }
            return true;
        }
    }

    private void log(String s)
    {
        BlackListProcessor.log("BlackListsearcherIDSM :: " + s);
    }

    public void setReader(BufferedReader br) throws BlackListProcessingException
    {
        this.br = br;
    }

    public void setSocket(Socket s) throws BlackListProcessingException
    {
        socket = s;
    }

    /**
     * Error replies are "BLS", PROTOCOL_TOKENIZER, "ERROR " and the text; the client's
     * parseResponse recognises them by the ERROR prefix and throws.
     */
    private void raiseError(BufferedWriter bw, String errorString) throws Exception
    {
        String message = "BLS" + BlackListProcessor.PROTOCOL_TOKENIZER + "ERROR " + errorString;
        bw.write(message, 0, message.length());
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
        return !(tableDirty);
    }

    public void run()
    {
        // Requests are not read until the shared table has loaded; each failed attempt sleeps one
        // second before the next.
        while (!tableInitialized())
        {
            try
            {
                initialize();
            }
            catch (Exception ex)
            {
                try
                {
                    Thread.currentThread().sleep(1000);
                }
                catch (Exception e)
                {
                }
            }
            log("table could not be initialized retrying " + new Date());
        }

        if (socket == null || br == null)
        {
            throw new RuntimeException("Invalid socket while processing blacklist client ");
        }

        BufferedWriter bw = null;
        try
        {
            bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stopRequested = true;
        }
        while (!stopRequested)
        {
            try
            {
                // readLine returns null once the client closes its side, which ends the session.
                String s = br.readLine();
                if (s == null)
                {
                    break;
                }
                String[] tokens = s.split(BlackListProcessor.PROTOCOL_TOKENIZER + "");
                if (tokens.length != 2)
                {
                    raiseError(bw, "Invalid request not according to protocol ");
                    continue;
                }
                if (!tokens[0].trim().equals("BLR"))
                {
                    raiseError(bw, "Invalid request not according to protocol request to start with BLR");
                    continue;
                }
                // After markDirty this branch answers every request on an already open connection
                // with an error until initialize succeeds again.
                if (!tableInitialized())
                {
                    raiseError(bw, "Table not initialized");
                    continue;
                }
                try
                {
                    String response = getAssociatedEntities(tokens[1].trim());
                    sendResponse(bw, response);
                }
                catch (com.calrovio.hplus.data.blacklist.BlackListProcessingException e)
                {
                    raiseError(bw, "Error occured while searching " + e.getMessage());
                    continue;
                }
            }
            catch (SocketTimeoutException e)
            {
                // A read timeout only means no request arrived yet, so the loop keeps waiting; any
                // other exception ends the session.
                continue;
            }
            catch (SocketException e)
            {
                log("Exception occured breaking " + e.getMessage() + "," + new Date());
                break;
            }
            catch (Exception e)
            {
                log("Exception occured breaking " + e.getMessage() + "," + new Date());
                break;
            }
        }
        try
        {
            // Reached on every loop exit, including a failed output stream, so the socket is
            // closed once the session ends.
            socket.close();
        }
        catch (Exception e)
        {
            log("Exception " + e.getMessage() + ", occured while closing socket ");
        }
    }

    public void markDirty() throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        tableDirty = true;
    }

    private boolean checkValidResponseString(String sc)
    {
        return (sc != null && !sc.trim().equals("") && sc.indexOf(BlackListProcessor.PROTOCOL_TOKENIZER) < 0);
    }

    /**
     * Returns -1 for a blank source and 0 when no text occurs in it. Otherwise it returns the
     * entity number of the first text in matchList order found anywhere in source, and appends
     * that text to sb. This is a plain substring test with no word boundaries, so "ACME" also
     * matches inside "PACMEN".
     */
    private int matches(String source, StringBuilder sb)
    {
        if (source == null || source.trim().length() <= 0)
        {
            return -1;
        }

        synchronized (matchList)
        {
            for (String s : matchList)
            {
                if (source.indexOf(s) >= 0)
                {
                    sb.append(s);
                    return matchTable.get(s).intValue();
                }
            }
        }
        return 0;
    }

    public String getAssociatedEntities(String source) throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        if (source == null || source.trim().equals(""))
        {
            throw new BlackListProcessingException("Invalid source while searching !!");
        }
        StringBuilder sb = new StringBuilder("");
        // For source "acme trading" and a loaded text "ACME" of entity 42, the reply is "BLS",
        // PROTOCOL_TOKENIZER, "42", char 30 and "ACME". The IDSM client turns that into entity 42
        // with matched text "ACME".
        int entityNumber = matches(source.toUpperCase(), sb);

        if (entityNumber <= 0)
        {
            return "BLS" + BlackListProcessor.PROTOCOL_TOKENIZER + "NOMATCH";
        }

        return "BLS" + BlackListProcessor.PROTOCOL_TOKENIZER + entityNumber + (char) 30 + sb.toString();
    }
}
