/*
 * Serves one client connection for in-house entity searches against a static table of Entity
 * objects shared by every instance. initialize reads each active entity's detail text and stop
 * combinations, each wrapped in a TFPExactMatchRule, into a fresh list that replaces the table
 * only after every row has loaded. run retries initialize once a second until it succeeds, then
 * reads request lines "BLR" + PROTOCOL_TOKENIZER + text. For each it normalises the text, tests
 * every Entity and writes back the matching entities, NOMATCH or an ERROR. setSocket and setReader
 * come before run; markDirty forces a reload.
 */
package com.calrovio.hplus.data.blacklist.inhouse;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearcher;
import com.calrovio.hplus.data.blacklist.tfp.TFPExactMatchRule;

import comet.SQL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

// search inhouse entities
public class BlackListSearcherInhouse implements BlackListSearcher
{

    private Socket socket;
    private boolean stopRequested = false;
    private BufferedReader br = null;
    /**
     * Replaced as a whole by initialize rather than edited in place; searches iterate it inside
     * synchronized blocks.
     */
    private static ArrayList<Entity> entityTable = new ArrayList<Entity>();
    private static Boolean tableDirty = true;
    private SQL sql = new SQL();
    public static int NUMBER_OF_REQUEST_TOKENS = 2;

    public BlackListSearcherInhouse()
    {
    }

    public boolean initialize() throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        // if table is not dirty, no need to go to the database again
        synchronized (tableDirty)
        {
            if (!tableDirty)
            {
                log("No need to initialize again !!");
                return true;
            }

            String query = "Select EntityNumber, Detail From BLInhouseEntity Where Status = 0";
            // An empty result marks the table loaded, and empty.
            if (sql.execute(query) && sql.eoq())
            {
                log("No entries found in-house entities");
                synchronized (entityTable)
                {
                    entityTable = new ArrayList<Entity>();
                }
                tableDirty = false;
                return true;
            }

            ArrayList<Entity> tempTable = new ArrayList<Entity>();
            SQL sqlDetail = new SQL();
            try
            {
                while (!sql.eoq())
                {
                    ArrayList<TFPExactMatchRule> stopCombo = new ArrayList<TFPExactMatchRule>();
                    int entityNumber = Integer.parseInt(sql.getColumn(1));
                    String detail = sql.getColumn(2).trim();
                    String query1 = "Select stopCombination FROM BLInhouseStopDescription Where EntityNumber = " + entityNumber;
                    sqlDetail.execute(query1);

                    // move to the next entity row
                    sql.skip();

                    while (!sqlDetail.eoq())
                    {
                        TFPExactMatchRule rule = new TFPExactMatchRule(sqlDetail.getColumn(1));
                        stopCombo.add(rule);
                        sqlDetail.skip();
                    }
                    // An entity with no rows in BLInhouseStopDescription makes the Entity
                    // constructor throw, and a blank detail text throws just below; either one
                    // aborts the whole load.
                    Entity e = new Entity(entityNumber, detail, stopCombo);
                    if (e.getEntityText().trim().equals(""))
                    {
                        throw new BlackListProcessingException("Invalid Enity found in database for inhouse entities!!");
                    }
                    tempTable.add(e);
                }
                // The new list is swapped in only here, so a failed load leaves the previous table
                // serving searches while tableDirty stays true.
                synchronized (entityTable)
                {
                    entityTable = tempTable;
                }
                tableDirty = false;
                log("table has been initialized with count = " + entityTable.size());
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new BlackListProcessingException("Processing descriptor failed !!" + e.getMessage());
            }
        }
    }

    private void log(String s)
    {
        BlackListProcessor.log("BlackListsearcherInhouse :: " + s);
    }

    public void setReader(BufferedReader br) throws BlackListProcessingException
    {
        this.br = br;
    }

    public void setSocket(Socket s) throws BlackListProcessingException
    {
        socket = s;
    }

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
        // A missing socket or reader fails before any table load is attempted.
        if (socket == null || br == null)
        {
            throw new RuntimeException("Invalid socket while processing blacklist client ");
        }

        BufferedWriter bw = null;
        // Requests are not read until the shared table has loaded; each failed attempt is logged
        // and followed by a one second pause.
        while (!tableInitialized())
        {
            try
            {
                initialize();
            }
            catch (Exception exception)
            {
                log("table could not be initialized retrying " + new Date());
                try
                {
                    Thread.currentThread().sleep(1000);
                }
                catch (Exception e)
                {
                }
            }

        }
        try
        {
            bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        }
        catch (Exception e)
        {
            // A "Socket closed" failure is not printed, but any failure to open the output stream
            // ends the session before a request is read.
            if (!e.getMessage().trim().startsWith("Socket closed"))
            {
                e.printStackTrace();
            }
            stopRequested = true;
        }
        while (!stopRequested)
        {
            try
            {
                String s = br.readLine();
                if (s != null)
                {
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
                    // After markDirty every request on an already open connection gets this error
                    // until initialize succeeds again.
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
                        // A failed search is logged and answered with an error line, and the loop
                        // goes on to the next request on the same connection.
                        log("Error occured while searching=" + e.getMessage());
                        raiseError(bw, "Error occured while searching " + e.getMessage());

                    }
                }
                else
                {
                    log("Unknow error while processing for client " + new Date());
                    break;
                }
            }
            catch (SocketTimeoutException e)
            {
                // A read timeout only means no request arrived yet; a null line, a socket error or
                // any other exception ends the session, and the socket is closed below.
                continue;
            }
            catch (SocketException e)
            {
                log("Exception occured " + e.getMessage() + "," + new Date());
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

    //converts string(phrase) into normalized string separated with delimiter ch
    private String getNormalizedString(String source, String ch)
    {
        // Tokens "ACME" and "LTD" with ch " " build "ACME LTD ", and the final trim drops the
        // trailing space. A source made only of separator characters yields an empty string, which
        // no Entity matches.
        StringTokenizer st = new StringTokenizer(source, com.calrovio.hplus.data.blacklist.BlackListProcessor.TOKEN_SEPARATORS);
        StringBuilder sb = new StringBuilder();
        //append tokens to make normalized string
        while (st.hasMoreTokens())
        {
            String token = st.nextToken().trim();
            sb.append(token).append(ch);
        }

        return sb.toString().trim();
    }

    // check source against all entities
    // return format is 
    // BLS<29><EntityNumber><30><MatchedCombinations>, entries separated by |
    private String getAssociatedEntities(String source) throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        if (source == null || source.trim().equals(""))
        {
            throw new BlackListProcessingException("Invalid source while searching !!");
        }

        // normalize the source since search contains single space between word tokens
        source = source.toUpperCase();
        source = getNormalizedString(source, " ");

        ArrayList<Entity> matchedEntities = new ArrayList<Entity>();
        StringBuilder sb = new StringBuilder("BLS" + BlackListProcessor.PROTOCOL_TOKENIZER);
        boolean atleastOneFound = false;
        //while searching use table lock
        synchronized (entityTable)
        {
            // Every entity is tested, so one reply can list several entities joined by "|", e.g.
            // "BLS", PROTOCOL_TOKENIZER, "42", char 30, "ACME", "|", "57", char 30, "ACME LTD".
            for (Entity e : entityTable)
            {
                if (e.match(source))
                {
                    if (atleastOneFound)
                    {
                        sb.append("|");
                    }
                    matchedEntities.add(e);
                    // getMatchedCombinations returns what the match call just before stored on
                    // that Entity, so it must be read right after match and before any other match
                    // on it.
                    sb.append(e.getId()).append((char) 30).append(e.getMatchedCombinations());
                    atleastOneFound = true;
                }
            }

            // also match against the source with non-letter characters removed from each word
            // when the source has at least one non-letter character
            if (checkIfWordHasNonAlphabets(source))
            {
                // After normalisation the spaces between words are themselves non-letters, so this
                // pass runs for any source of two or more words, not only for one with digits or
                // punctuation. "ACME2 LTD" becomes "ACME LTD".
                String[] sourceWords = source.split(" ");
                StringBuilder newSource = new StringBuilder();
                for (String s : sourceWords)
                {
                    newSource.append(getWordWithAlphabetsOnly(s));
                    newSource.append(" ");
                }
                String newDigitRemovedSource = newSource.toString().trim();

                for (Entity e : entityTable)
                {
                    if (e.match(newDigitRemovedSource))
                    {
                        // Entity does not override equals, so contains compares identity; both
                        // passes walk the same table objects, so an entity found in the first pass
                        // is not listed twice.
                        if (matchedEntities.contains(e))
                        {
                            continue;
                        }
                        if (atleastOneFound)
                        {
                            sb.append("|");
                        }
                        sb.append(e.getId()).append((char) 30).append(e.getMatchedCombinations());
                        atleastOneFound = true;
                    }
                }
            }
        }

        if (!atleastOneFound)
        {
            // NOMATCH is sent when neither pass found an entity; the in-house client turns it into
            // a null result.
            return "BLS" + BlackListProcessor.PROTOCOL_TOKENIZER + "NOMATCH";
        }
        return sb.toString();
    }

    /**
     * Any character that Character.isLetter rejects counts, including spaces, digits and
     * punctuation; an empty string returns false.
     */
    private boolean checkIfWordHasNonAlphabets(String word)
    {
        for (int i = 0; i < word.length(); i++)
        {
            if (!Character.isLetter(word.charAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the letters, in their order, so "A-1B" becomes "AB"; a word with no letters
     * becomes an empty string.
     */
    private synchronized String getWordWithAlphabetsOnly(String word)
    {
        Character c;
        StringBuilder newWord = new StringBuilder();
        for (int i = 0; i < word.length(); i++)
        {
            c = word.charAt(i);
            if (Character.isLetter(c.charValue()))
            {
                newWord.append(c);
            }
        }
        return newWord.toString();
    }
}
