/*
 * Polls the database for an unprocessed sanctions bulletin, parses its text into entities with
 * stop combinations, and later checks those combinations against existing exclusion rules. run()
 * loops: getFile() stores the file id in fileId and opens a database stream, parseFile() turns the
 * text into OfacUpdateEntity objects in entityList and writes them to per-login staging tables,
 * and the object is then handed to BlackListProcessor.makeTransaction. generate() reads entityList
 * and fileId. It queues disable or delete rows for exclusion tokens, exact-match combinations,
 * fuzzy tokens and abbreviations that collide with the new combinations, and saves the notes
 * gathered in fileUploadComments. fileId, entityList and the shared sql cursor are per-instance
 * state, so an instance processes one file at a time and getFile must run before parseFile in
 * process mode and before generate.
 */
package com.calrovio.hplus.data.blacklist.ofac;

import com.calrovio.hplus.data.blacklist.BlackListFileProcessor;
import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.TransactionProcessor;
import com.calrovio.hplus.data.blacklist.ex.ExclusionText;
import com.calrovio.hplus.data.blacklist.tfp.BlackListSearcherTFPFuzzySearch;

import comet.DatabaseInputStream;
import comet.SQL;
import comet.StringUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Acts both as the polling file processor and as the transaction callback, so all per-file state
 * lives in fields shared by run, parseFile and generate.
 */
public class BlackListUpdateProcessorOfac implements BlackListFileProcessor , TransactionProcessor
{
    /**
     * Volatile because setStopRequested may be called from another thread while run is looping on
     * this flag.
     */
    private volatile boolean stopRequested = false;
    /**
     * Set only by the token-exclusion pass in updateExclusionDatabase; run reads it to decide
     * whether the EXD searcher must be marked dirty.
     */
    private boolean exclusionDBUpdated = false;
    /**
     * Set after each entity is written to the staging tables in parseFile; run reads it to mark
     * the OFAC searcher dirty.
     */
    private boolean ofacDBUpdated = false;
    
    /**
     * run stops itself once the count of consecutive failures exceeds this value, that is on the
     * eighth failure in a row.
     */
    public static final int MAX_NUMBER_OF_FAILED_ATTEMPTS = 7;
    /**
     * Pause in milliseconds between polls and after a failure: 10000 ms is ten seconds.
     */
    public static final int A_WHILE = 10000;
    private int numberOfFailedAttempts = 0;
    public static final String CONFIG_DIRECTORY = "config";
    public static final String VERSION_FILE = "version_ofacupdate";

    /**
     * The first non-blank line must start with this text, ignoring case, and the rest of that line
     * is parsed as the bulletin date.
     */
    static String header = "A Bulletin from the Office of Foreign Assets Control";
    /**
     * These headings are uppercased because they are matched against uppercased, trimmed lines.
     * Pattern.matches must match the whole line, which is why each pattern starts and ends with .*
     * around the key words.
     */
    static String headerIndividualPattern = ".*following.*individual.*been.*added.*to.*OFAC.*".toUpperCase();
    static String headerEntitiesPattern = ".*following.*(entities|entity|vessel|vessels).*(have|has).*been.*added.*to.*OFAC.*".toUpperCase();
    /**
     * Broad catch-all heading: any line containing FOLLOWING, ADDED, TO and OFAC in that order
     * matches, including individual headings, so parseFile tests headerIndividual first.
     */
    static String headerOtherPattern = ".*FOLLOWING.*ADDED.*TO.*OFAC.*";
    static String headerDeletionPattern = ".*following.*(deletion|deletions).*(have|has).*been.*made.*to.*OFAC.*".toUpperCase();
    static String headerChangesPattern = ".*following.*(changes|change).*(have|has).*been.*made.*to.*OFAC.*".toUpperCase();
    /**
     * Four spellings of the individual marker that parseEntry cuts out of an entry. Any one found
     * marks the entry as an individual.
     */
    static String individual                   = "(INDIVIDUAL)";
    static String individualSpacedBoth         = "( INDIVIDUAL )";
    static String individualSpacedRight        = "(INDIVIDUAL )";
    static String individualSpacedLeft         = "( INDIVIDUAL)";
    static String DOB = "DOB ";
    static String POB = "POB ";
    /**
     * Lines wholly made of dashes, asterisks or plus signs, or a sanctions-list update banner, are
     * skipped as decoration; each pattern is tested against the trimmed, uppercased line.
     */
    static String[] specialPatterns = {"-*" ,  "\\**" , "\\+*" , ".*SDN.*SANCTIONS LIST UPDATE.*"};
    static char DOB_SEPARATOR = ';';
    
    /**
     * Lazily loaded set of common tokens, keyed and valued by the same uppercase text; it stays
     * cached for the life of the instance once loaded.
     */
    private HashMap<String, String> commonTokenList = null;
    /**
     * Filled by parseEntry and cleared at the start of every parseFile and every run iteration;
     * updateExclusionDatabase reads it.
     */
    private ArrayList<OfacUpdateEntity> entityList = new ArrayList<OfacUpdateEntity>();
    private BlackListProcessor processor = null;
    private String OFAC_DB_SHORTNAME = "OFAC";
    private String EX_DB_SHORTNAME = "EXD";
    /**
     * Kept in a field so the catch block in run can close the stream when processing fails.
     */
    private InputStream dataBeingProcessed; 

    /**
     * Shared cursor: each query executed on it replaces the previous result set, so code that
     * loops over its rows uses a separate SQL object for nested inserts.
     */
    private SQL sql = new SQL();
    /**
     * -1 means no file has been fetched yet; getFileId refuses negative values, and getFile leaves
     * 0 or less here when nothing is pending.
     */
    private int fileId = -1;
    
    public BlackListUpdateProcessorOfac(Properties p) throws Exception
    {        
    }

    public BlackListUpdateProcessorOfac() throws Exception
    {
    }
    
    @Override
    public void setProperties(Properties p) throws BlackListProcessingException
    {
    }
    
    @Override
    public void initialize() throws BlackListProcessingException
    {
    }
    
    @Override
    public void setBlackListProcessor(BlackListProcessor processor)
    {
        this.processor = processor;
    }
    
    
    /**
     * Asks the stored procedure for the next unprocessed file id and returns a DatabaseInputStream
     * over that row's file data. A null return means there is no work, and a failed query throws.
     */
    public InputStream getFile() throws Exception
    {
        sql.setSQL("DECLARE @x INT EXEC @x =  BL_GetUnprocessedFile @DictionaryType = 2 "
                   + " SELECT @x ");
        if(!sql.execute())
            throw new Exception("Unable to get file detail from database ! ");
        
        fileId = sql.getResult().getInt(1);
        // Zero or a negative id means no file is waiting; fileId keeps that value until the next
        // poll.
        if(fileId <= 0)
            return null;
        
        log("New OFAC file ");
        return new DatabaseInputStream("" + fileId , "BLOFACFileData");
    }
    
    /**
     * Guards the id used in inserts so no row is written against the initial -1 value.
     */
    private int getFileId() throws Exception
    {
        if(fileId < 0)
            throw new Exception("Invalid file id  !!! " + fileId);
        return fileId;
    }
    
    /**
     * Blank lines never count as special here; parseFile treats them earlier as entry separators.
     */
    private boolean isSpecialPatternLine(String line)
    {
        if(StringUtility.isBlank(line))
            return false;
        
        for(String specialPattern : specialPatterns)
            if(Pattern.matches(specialPattern , line.trim().toUpperCase()))
                return true;
        return false;
    }
    
    /**
     * The loop in run sees this at the top of its next iteration, so it can take up to one pause
     * of A_WHILE to stop.
     */
    public void setStopRequested()
    {
        stopRequested = true;
    }
    
    private void alertUsers(String s)
    {        
    }

    /**
     * Blocks the polling thread for A_WHILE milliseconds.
     */
    private void waitForAWhile() throws Exception
    {
        Thread.currentThread().sleep(A_WHILE);
    }

    /**
     * Case-insensitive prefix test; trimming means leading spaces before the header are allowed.
     */
    private boolean checkHeader(String line)
    {
        return (line != null && line.toUpperCase().trim().startsWith(header.toUpperCase()));
    }
    
    /**
     * Every message carries the current time and the class name as its source tag.
     */
    private static void log(String s)
    {
        BlackListProcessor.log(s , Calendar.getInstance().getTime().toString()  + " BlackListUpdateProcessorOfac");
    }
    
    /**
     * The second attempt deletes every character other than A-Z, digits, whitespace and '+' before
     * matching, so punctuation such as apostrophes or dots inside the key words no longer blocks a
     * match.
     */
    private boolean headerIndividual(String line)
    {
        return line != null
               && (
                       Pattern.matches(headerIndividualPattern , line.trim().toUpperCase())
                    || Pattern.matches(headerIndividualPattern   , line.trim().toUpperCase().replaceAll("[^A-Z0-9\\s+]"  , "")/**Alphanumerics and spaces should pass , so replace with blanks**/)
                   ); 
    } 
    
    private boolean headerEntities(String line)
    {
        return line != null
               && (
                       Pattern.matches(headerEntitiesPattern , line.trim().toUpperCase())
                   );
    }

    private boolean headerOthers(String line)
    {
        return line != null
               && (
                        Pattern.matches(headerOtherPattern          , line.trim().toUpperCase())
                   );
    }
    
    private boolean headerDeletion(String line)
    {
        return line != null
               && (Pattern.matches(headerDeletionPattern , line.trim().toUpperCase()));
    }

    private boolean headerChanges(String line)
    {
        return line != null
               && (Pattern.matches(headerChangesPattern , line.trim().toUpperCase()));
    }
    
    
    
    /**
     * Notes gathered by updateExclusionDatabase; generate writes them to BLOFACFileTemp and
     * empties the buffer, so they cover one file at a time.
     */
    private StringBuilder fileUploadComments = new StringBuilder();
    
    /**
     * Fixed option code reported to the transaction framework.
     */
    @Override
    public String getOption()
    {
        return "2222247";
    }

    /**
     * Runs the exclusion checks for the current file, stores the gathered notes with the reference
     * and date, and records the file for the current login. Any failure, including getFileId when
     * no file was fetched, is rethrown as a RuntimeException.
     */
    @Override
    public void generate(int ref , String date)
    {
        log("Reference : " + ref + " , Date : " + date);
        
        try
        {
            int fileId = getFileId();
            updateExclusionDatabase();
            // When the checks recorded nothing, a default note is added so a comment row is still
            // written for the file.
            if(fileUploadComments.length() == 0)
                fileUploadComments.append("No fuzzy token or exact match stop combination disabled.");
            if(fileUploadComments.length() > 0)
            {
                // Single quotes in the notes become backticks and quotes in the date are doubled
                // so neither ends the SQL string literal early; a null date is written as the text
                // null.
                String query = "INSERT BLOFACFileTemp(FileId,Comments) SELECT " + fileId + ",'" + fileUploadComments.toString().replaceAll("'" , "`")
                               + "\nReference : " + ref + ", Date : " + (date == null ? null : date.replace("'" , "''")) + "'";
                // A failed comment insert is only logged, so the remaining steps still run.
                if(!sql.execute(query))
                    BlackListProcessor.log("Query failed " + query);
                fileUploadComments.setLength(0);
            }
            
            // The result of this insert is not checked.
            sql.execute("INSERT E_2222247 ( SuserId , FileId ) SELECT suser_id()," + fileId);
        }
        catch(Exception e)
        {
            // Logs the fileId field, which holds the same value read by getFileId above.
            log("Error: Unable to generate reference " + ref + " , file id " + fileId);
            e.printStackTrace();
            throw new RuntimeException("Unable to generate reference " + ref, e);
        }
    }

    /**
     * Logs o's string form; o must not be null. The more flag does not affect the output.
     */
    public void message(Object o , boolean more)
    {
        log(o.toString());
    }
    
    
    /**
     * Runs four checks of the new stop combinations against existing rules: exclusion tokens,
     * exact-match stop combinations, fuzzy exclusion tokens and abbreviations. It returns at once
     * when no entities were parsed, leaving exclusionDBUpdated false.
     */
    private void updateExclusionDatabase() throws Exception
    {
         log("Updating exclusion DB ");
         exclusionDBUpdated = false;
         
         if(entityList.isEmpty())
             return;
         
         // Loads only exclusion tokens whose Status is 0, with the token text right-trimmed and
         // null turned into an empty string.
         sql.execute("SELECT ISNULL( RTRIM( Token ) , '' ) , TokenId from BLExclusionToken WHERE Status = 0 ");
         
         // Inserts go through this second object so the token cursor on sql keeps its position
         // while the loop below runs.
         SQL tSQL = new SQL();
         
         while(!sql.eoq())
         {
             ExclusionText ex = new ExclusionText();
             ex.setExclusionText(sql.getColumn(1));
             ex.setEntityNumber(sql.getResult().getInt(2));
             
             // For each entity the first stop combination the exclusion text matches produces one
             // row, and the break moves on to the next entity. A token can therefore add one row
             // per matching entity.
             for(OfacUpdateEntity entity : entityList)
             {
                 String[] s = entity.getStopCombinationText();
                 for(String stopComb : s)
                 {
                     if(ex.matches(stopComb))
                     {
                         exclusionDBUpdated = true;
                         log(" Exclusion Disabled " + entity.getEntityNumber() + " " + ex.getExclusionText() + " for tokens " + stopComb);
                         fileUploadComments.append("Exclusion Disabled. Token Id ( " + ex.getEntityNumber() + ")"
                                                    + ", Entity # " + entity.getEntityNumber() + " for stop token " + stopComb + ", Text : "
                                                    + ex.getExclusionText().replaceAll("'", "`") + "\n");
                         tSQL.execute(" INSERT E_2222245 ( TokenId , FileID , DictionaryId , EntityNumber , Status , Action ) "
                                   + " SELECT "
                                   + ex.getEntityNumber()
                                   + " , "
                                   + getFileId()
                                   + " , 2 , "
                                   + entity.getEntityNumber()
                                   + " , 0 , 1 ");
                         break;
                     }
                 }
             }
             
             // Advances the cursor; without it the loop would revisit the same token forever.
             sql.skip();
         }
         
         // Distinct active exact-match combinations, compared below by trimmed, uppercased
         // equality.
         sql.execute("SELECT distinct STOPCombination from BLTFPExactMatch A WHERE A.Status = 0");
         if(!sql.eoq())
         {
             while(!sql.eoq())
             {
                 String sc = sql.getColumn(1).trim().toUpperCase();
                 //exact match DB
                 for(OfacUpdateEntity entity : entityList)
                 {
                     String[] s = entity.getStopCombinationText();
                     for(String stopComb : s)
                     {
                         // Every matching combination of every entity queues its own row, so a
                         // combination shared by two entities queues two rows.
                         if(sc.equals(stopComb.trim().toUpperCase()))
                         {
                             log("Exact match exclusion disabled " + entity.getEntityNumber() + " for tokens " + stopComb);
                             fileUploadComments.append("Exclusion match exclusion disabled " + entity.getEntityNumber() + " for tokens "
                                                       + stopComb + ".\n");
                             tSQL.execute(" INSERT E_2222358"
                                          + "( StopCombination,MatchText,Action,Status,Entities) "
                                          + " SELECT '" + sc.replace("'" , "''") + "','',4,1,''");
                         }
                     }
                 }
                 sql.skip();
             }
         }
         // Fuzzy exclusion tokens with a non-zero status; the status tells which kinds of matching
         // the token currently takes part in.
         sql.execute("SELECT TOken, Status from BlacklistFuzzyExclusionToken A WHERE A.Status != 0");
         if(!sql.eoq()) // some tokens exist
         {
             // tokens to be disabled are placed here
             ArrayList<String> disabledTokens = new ArrayList<String>();
             /* 
              * fuzzy tokens are placed as key, with status being value
              * */
             HashMap<String,Integer> whiteListWordsExisting = new HashMap<String,Integer>();
             
             while(!sql.eoq())
             {
                 while(!sql.eoq())
                 {
                     // first, place all white listed token into a map
                     whiteListWordsExisting.put(sql.getColumn(1).trim(), Integer.parseInt(sql.getColumn(2).trim()));
                     sql.skip();
                 }
             }
             
             if(!whiteListWordsExisting.isEmpty())
                 for(String oldToken : whiteListWordsExisting.keySet())
                 {// loop for every token
                     for(OfacUpdateEntity entity : entityList)
                     {// loop for every entity
                          String[] s = entity.getStopCombinationText();
                          boolean breaked = false;
                          for(String newToken : s)
                          {// loop for every 'stop combination' in the entity
                              String[] words = newToken.toUpperCase().split("\\s+");
                              for(String token : words)
                              {// loop for every word in the stop combination
                                  // The test compares the existing token with each single word of
                                  // each new stop combination. Once a token matches within an
                                  // entity, later entities are not examined for it.
                                  if(BlackListSearcherTFPFuzzySearch.checkFuzzyMatchLimited(oldToken , token))
                                  { 
                                      // The list holds each token once even if several entities
                                      // collide with it, so only one disable row is queued per
                                      // token.
                                      if(!disabledTokens.contains(oldToken))
                                          disabledTokens.add(oldToken);
                                      fileUploadComments.append("Fuzzy exclusion token ").append(oldToken).append(" is disabled due to ").append(newToken);
                                      
                                      int status = whiteListWordsExisting.get(oldToken);
                                      // Status 3 is reported as both kinds, 1 as fuzzy only, and
                                      // any other non-zero value as new-line join only.
                                      String currentStatus = "Current status of token :" + (status == 3 ? "Both Fuzzy & New Line" : (status == 1 ? "Fuzzy Only" : "New Line Join Only" ));                                      
                                      fileUploadComments.append("\n").append(currentStatus);
                                      log("Exclusion token " + oldToken + " disabled due to " + newToken);                                      
                                      breaked = true;
                                      break;
                                  }
                                  if(breaked) break;
                              }
                          }
                          if(breaked) break;
                     }
                 }
                 
             // A failed insert throws, which stops the abbreviation check and makes generate fail.
             for(String token : disabledTokens)
                 if(!sql.execute("INSERT E_2222162(Action,Token, Status) SELECT 'E','" + token.replace("'" , "''") + "',0"))
                     throw new RuntimeException("disable failed");
         }
         
         // Only active abbreviations are loaded; each is trimmed but not uppercased before
         // comparing.
         sql.execute("SELECT Abbreviation from BLTFPAbbreviation A WHERE A.Status = 0");
         if(!sql.eoq())// abbreviation token exists
         {
             ArrayList<String> abbreviationExisting = new ArrayList<String>();
             while(!sql.eoq())
             {
                 abbreviationExisting.add(sql.getColumn(1).trim());
                 sql.skip();
             }
             HashMap<String,Character> disableMap = new HashMap<String,Character>();
             /*
              * 'D' deleted ; 'A' disabled by fuzzy match
              * */
          // now find out if the fuzzy match rules suggest anything
             log("New tokens are added... checking abbreviations...");
             for(String oldToken : abbreviationExisting)
             {// loop for every token
                 for(OfacUpdateEntity entity : entityList)
                 {// loop for every entity
                     String[] s = entity.getStopCombinationText();
                     boolean breaked = false;
                     for(String newToken : s)
                     {// loop for very 'stop combination' in the entity
                         String[] words = newToken.toUpperCase().split("\\s+");
                         for(String token : words)
                         {// loop for every word in the stop combination
                             // An exact word match records D, otherwise a fuzzy match records A.
                             // The comparison is against the uppercased word, and the first
                             // matching entity decides the action.
                             if(token.equals(oldToken))
                             {
                                 disableMap.put(oldToken, 'D');
                                 fileUploadComments.append("\nAbbreviation token ").append(oldToken).append(" is deleted due to new token ").append(newToken);
                                 log("Abbreviation token " + oldToken+ " deleted due to " + newToken);
                                 breaked = true;
                                 break;
                             }
                             else if(BlackListSearcherTFPFuzzySearch.checkFuzzyMatchLimited(oldToken , token))
                             {
                                 disableMap.put(oldToken, 'A');
                                 fileUploadComments.append("\nAbbreviation token ").append(oldToken).append(" disabled due to fuzzy match with ").append(newToken);
                                 log("Abbreviation token " + oldToken + " disabled due to " + newToken);
                                 breaked = true;
                                 break;
                             }
                         }
                         if(breaked) break;
                     }
                     if(breaked) break;
                 }
             }
             // The map key makes each abbreviation produce at most one row, written with an empty
             // TFPToken and Status 1.
             for(String token : disableMap.keySet())
                 if(!sql.execute("INSERT E_2222166(Action,Abbreviation,TFPToken, Status) SELECT '"
                                 + disableMap.get(token) + "','" + token.replace("'" , "''") + "','',1"))
                     throw new RuntimeException("disable failed");
         }
    }
    
    /**
     * Delimiter set shared with BlackListProcessor, used for every StringTokenizer in this class.
     */
    private String getTokenizerString() throws Exception
    {
        return BlackListProcessor.TOKEN_SEPARATORS;
    }
    
    /**
     * Reads the rows with Type 1 and stores them uppercased and trimmed, so lookups must use
     * uppercase tokens.
     */
    private void loadCommonTokenList()
    {
        sql.execute("SELECT ExclusionText FROM BLOfacParserExclusion WHERE Type = 1 ");
        commonTokenList = new HashMap<String,String>();
        while(!sql.eoq())
        {
            String s = sql.getColumn(1).trim().toUpperCase();
            commonTokenList.put(s, s);
            sql.skip();
        }
    }
    
    /**
     * Tokens come from text parseEntry has already uppercased, so they match the uppercase keys
     * directly.
     */
    private boolean isDefinedAsCommonToken(String token) throws Exception
    {
        if(commonTokenList == null)
            loadCommonTokenList();
        
        return commonTokenList.get(token) != null;
    }
    
    /**
     * Looks only at the first bracket pair. It returns null unless that text contains one of the
     * four alias markers, then removes the dotted markers and splits on ';'. Example: "ALPHA CO
     * (A.K.A. BETA TRADING; F.K.A. GAMMA CO)" becomes [" BETA TRADING", "  GAMMA CO"].
     */
    private String[] getAlternateNames(String s) throws Exception
    {
        s = s.toUpperCase();
        int brackStart = s.indexOf("(");
        
        if(brackStart < 0)
            return null;
        
        int brackEnd = s.indexOf(")" , ( brackStart + 1 ) );
        // An opening bracket with no closing one is logged and treated as having no aliases.
        if(brackEnd < 0 || brackEnd <= brackStart)
        {
            log("Parsing error no ending branckes found for " + s + ","  + brackStart + "," + brackEnd + ",ignored" );
            return null;
        }
        
        String akaString = s.substring(brackStart + 1 , brackEnd );
        
        if(
               akaString.indexOf("A.K.A")  < 0
            && akaString.indexOf("N.K.A")  < 0
            && akaString.indexOf("F.K.A")  < 0
            && akaString.indexOf("C.K.A")  < 0
          )
            return null;
        
        akaString = akaString.replace("A.K.A.", " ");
        akaString = akaString.replace("N.K.A.", " ");
        akaString = akaString.replace("F.K.A.", " ");
        akaString = akaString.replace("C.K.A." , " ");
        
        return akaString.split(";");
    }
    
    /**
     * With aliases, returns the text before the first "(" followed by each alias. Without them, it
     * copies characters up to the first comma or semicolon for entities, or the second for
     * individuals, dropping the separators. Example: "DOE, JOHN; DOB ..." as an individual gives
     * "DOE JOHN". It returns null when too few separators exist.
     */
    private String[] extractNames(StringBuilder sb  , boolean individual) throws Exception
    {
        String source = sb.toString();
        String[] names = getAlternateNames(source);
        if(names != null)
        {
            String name = source.substring(0 ,source.indexOf("("));
            String[] st = new String[ names.length + 1 ];
            st[0] = name;
            System.arraycopy(names, 0, st, 1, names.length);
            return st;
        }
        
        char nameSeparator = ',';
        char semicolonSeparator = ';';
        int numberofNameSeparator = 1;// for entities ...
        if(individual)
            numberofNameSeparator = 2;// for individuals
        
        names = new String[1];
        StringBuilder s = new StringBuilder();
        
        for(int i = 0 ; i < sb.length() ; i++)
        {
            if(sb.charAt(i) == nameSeparator || sb.charAt(i) == semicolonSeparator )
            {
                --numberofNameSeparator;
                if(numberofNameSeparator <= 0)
                {
                    names[0] = s.toString().trim();
                    return names;
                }
            }
            else 
                s.append(sb.charAt(i));
        }
        
        return null;
    }
    
    /**
     * Splits on the shared delimiter set and keeps every token in order.
     */
    private String[] getTokens(String source) throws Exception
    {
        StringTokenizer st = new StringTokenizer(source , getTokenizerString());
        String[] s = new String[st.countTokens()];
        int i = 0;
        while(st.hasMoreTokens())
            s[i++] = st.nextToken();
        return s;
    }

    /**
     * Common tokens are left out of the result unless one comes first in the name. Each distinct
     * common token is appended to sb with a leading space. If the name held one common token or
     * none, sb is emptied. Example: with GENERAL and TRADING common, "GENERAL ALPHA TRADING" gives
     * [GENERAL, ALPHA] and sb " GENERAL TRADING".
     */
    private String[] getTokens(StringTokenizer st , StringBuilder sb) throws Exception
    {
        ArrayList<String> v = new ArrayList<>();
        int numberofCommonTokens = 0;
        boolean first = true;
        HashMap<String, String> h = new HashMap<>();
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if(isDefinedAsCommonToken(token))
            {
                if(h.get(token) == null)
                {
                    
                    sb.append(" ").append(token);
                    h.put(token, token);
                }
                numberofCommonTokens++;
                if(first)
                    v.add(token);
            }
            else v.add(token);
            first = false;
        }
        if(numberofCommonTokens <= 1)
            sb.delete(0, sb.length());
        
        return v.toArray(new String[0]);
    }

    /**
     * True when some stored set contains every token of the string, so word order does not matter:
     * "B A" is covered by the set {A, B}.
     */
    private boolean alreadyDefined(String token, ArrayList<TreeSet<String>> v ) throws Exception
    {
        String[] s = getTokens(token);
        for(TreeSet<String> t : v)
        {
            boolean found = true;
            for(String word : s)
                if(!t.contains(word))
                    found = false;
            if(found)
                return true;
        }
        return false;
    }
    
    /**
     * Sorted set of a combination's tokens, stored in the table that alreadyDefined checks.
     */
    private TreeSet<String> getTreeSet(String tokens) throws Exception
    {
        String[] s = getTokens(tokens);
        TreeSet<String> t = new TreeSet<>();
        t.addAll(Arrays.asList(s));
        return t;
    }
    
    /**
     * Turns one entry into an entity with stop combinations. With process false, problems come
     * back as comment text; with process true they throw.
     */
    private String parseEntry(String entry , boolean individualHeader , boolean process) throws Exception
    { 
        String comments = "";
        StringBuilder sb = new StringBuilder(entry.toUpperCase());
        
        // remove 'individual'
        int individualIndex = 0;
        boolean found = true;
        boolean foundAtleastOnce  = false;
        // Keeps cutting markers until a full pass finds none, so repeated or differently spaced
        // markers are all removed.
        while(found)
        {
            found = false;
            
            individualIndex = sb.indexOf(individual);
            if(individualIndex >= 0)
            {
                sb.delete(individualIndex , individualIndex + individual.length());
                found = true;
                foundAtleastOnce = true;
            }
            individualIndex = sb.indexOf(individualSpacedBoth);
            if(individualIndex >= 0)
            {
                sb.delete(individualIndex , individualIndex + individualSpacedBoth.length());
                found = true;
                foundAtleastOnce = true;
            }
            individualIndex = sb.indexOf(individualSpacedRight);
            if(individualIndex >= 0)
            {
                sb.delete(individualIndex , individualIndex + individualSpacedRight.length());
                found = true;
                foundAtleastOnce = true;
            }
            individualIndex = sb.indexOf(individualSpacedLeft);
            if(individualIndex >= 0)
            {
                sb.delete(individualIndex , individualIndex + individualSpacedLeft.length());
                found = true;
                foundAtleastOnce = true;
            }
        }
        
        // A marker in the text or an individual heading in force makes the entry an individual,
        // which changes how many separators extractNames reads through.
        foundAtleastOnce = foundAtleastOnce || individualHeader;
        
        String[] name = extractNames(sb   , foundAtleastOnce);
        if(name == null || name.length == 0)
        {
            if(process)
                throw new Exception("Could not extract name from " + entry);
            comments += "Could not extract name from " + entry;
            return comments;
        }
        
        String tokenizer = getTokenizerString();
        ArrayList<String> stopCombinations = new ArrayList<String>();
        ArrayList<TreeSet<String>> table = new ArrayList<>();
        
        for(String name1 : name)
        {
            StringTokenizer st = new StringTokenizer(name1 , tokenizer);
            StringBuilder commonTokens = new StringBuilder();
            String[] tokens = getTokens(st , commonTokens);
            
            if(tokens == null)
            {
                if(process)
                    throw new Exception("Could not extract tokens from " + entry + "," + name);
                comments += "\nCould not extract tokens from " + entry + "," + name;
                return comments;
            }
            
            // A name with one usable token uses that token as its stop combination, plus the
            // common-token string when present. These are not added to the table, so later names
            // are not checked against them.
            if(tokens.length == 1 && !StringUtility.isBlank(tokens[0]))
            {
                stopCombinations.add(tokens[0]);
                if(!StringUtility.isBlank(commonTokens.toString()))
                {
                    String token = commonTokens.toString();
                    if(!alreadyDefined(token,table))
                        stopCombinations.add(token);
                }
                continue;
            }
            
            // Every unordered pair of distinct tokens becomes a combination, skipping pairs the
            // table already covers. Example: [A, B, C] gives "A B", "A C", "B C", while [A, A]
            // gives none.
            for(int j = 0 ; j < tokens.length - 1 ; j++)
            {
                String token = tokens[j];
                for(int k = j + 1  ; k < tokens.length ; k++)
                    if(!token.equals(tokens[k]))
                    {
                        String combinedToken = token + " " + tokens[k];
                        if(!alreadyDefined(combinedToken , table))
                        {
                            table.add(getTreeSet(combinedToken));
                            stopCombinations.add(combinedToken);
                        }
                    }
            }
            if(!StringUtility.isBlank(commonTokens.toString()))
            {
                String token = commonTokens.toString();
                if(!alreadyDefined(token,table))
                    stopCombinations.add(token);
            }
        }
        
        // An entry without combinations cannot be matched later, so no entity is created for it.
        if(stopCombinations.isEmpty())
        {
            if(!process)
            {
                comments += "\nNo stop combinations added for entry " + entry + ". "
                            + "Please make sure the required tokens are present.\n"
                            + "No entity added for this entry!!";
                return comments;
            }
            else
                throw new Exception("No stop combinations found for entry " + entry);
        }
        
        OfacUpdateEntity entity = new OfacUpdateEntity();
        if(foundAtleastOnce)
            entity.setTypeOfEntity(OfacUpdateEntity.INDIVIDUAL);
        else
            entity.setTypeOfEntity(OfacUpdateEntity.ENTITY);
        // Each parsed entry takes a new serial from the database generator, in both process and
        // dry-run modes.
        entity.setEntityNumber(generateEntityNumber());
        entity.setEntityText(entry);
        String[] names = new String[1];
        entity.setStopCombinationText(stopCombinations.toArray(names));
        entityList.add(entity);
        return comments;
    }

    /**
     * Fails when the call fails or returns no row, which aborts the parse.
     */
    private int generateEntityNumber() throws Exception
    {
        sql.setSQL(" DECLARE @i INT  EXEC hPLUSSystemGenerator @xFor = 'BLOFACEntity' , @xSerialNo = @i OUT  SELECT @i ");
        if (!sql.execute() || sql.eoq())
            throw new Exception("Unable to get entity number  ");
        return sql.getResult().getInt(1);
    }
    
    private boolean isEmpty(String line)
    {
        return line == null || line.trim().equals("");
    }
    
    /**
     * Drops as many characters as the header is long, turns commas and dots into spaces, and
     * parses month name, day and year. Month names follow the default locale, and null is returned
     * when parsing fails.
     */
    private Date getFileDate(String line)
    {
        StringBuilder sb = new StringBuilder(line);
        sb.delete(0 , header.length());
        
        String s = sb.toString().replace(',' , ' ');
        s = s.replace('.' , ' ');
        
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd yyyy");
        try
        {
            return df.parse(s.trim());
        } 
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private void updateAsAlreadyProcessed() throws Exception
    {
    }

    /**
     * True when no stored file whose status is not 4 has a later date, so a bulletin older than
     * one already stored is rejected. A local SQL object leaves the shared cursor alone.
     */
    private boolean checkFileDate(Date jDate)
    {
        comet.Date date = new comet.Date(jDate);        
        SQL sql = new SQL();
        boolean execStatus = sql.execute("IF " 
                                       + "EXISTS(SELECT * FROM BLOFACFile WHERE " 
                                       + "Status != 4"
                                       + " AND Date > '" + date.getText() + "') SELECT 1 ");
        
        if(!execStatus)
            throw new RuntimeException("Unable to contact database ");
        
        return sql.eoq();
    }
    
    
    /**
     * Process mode: errors throw, and results go to the staging tables.
     */
    public void parseFile(InputStream input) throws Exception
    {
        parseFile(input, true);
    }
    
    /**
     * Reads the file line by line. Blank lines end an entry, the first non-blank line must be the
     * dated header, the second must be a section heading, and later headings switch between
     * individual, entity, deletion and change sections. Process mode sets the file status, throws
     * on any error and writes the staging tables. Otherwise the gathered messages are returned
     * without those writes.
     */
    public String parseFile(InputStream input , boolean process ) throws Exception
    {
        String comments = "";
        
        BufferedReader ofac = new BufferedReader(new InputStreamReader(input));
        
        String line;
        
        int i = 0;
        StringBuilder entryBuffer = new StringBuilder("");
        
        boolean headerIndividualFound = false;
        boolean headerEntitiesFound = false;
        boolean headerDeletion = false;

        entityList.clear();
        
        // Sets the file's status before any line is read, so the file is marked even if parsing
        // then fails.
        if(process)
         if(!sql.execute("EXEC BL_OFACFileStatus @FileId = " + fileId + " , @Status = 2 "))
                  throw new Exception("Unable to set the status for file " + fileId);

        while((line = ofac.readLine()) != null)
        {
            
            // Logs every raw line, blank ones included.
            log("line # = " + line);
            
            if(isEmpty(line))
            {
                // Inside a deletion section the buffered text is dropped, so no entity is created
                // from it.
                if(headerDeletion) // empty line only means we can dump any partial entry record without attempting to parse them
                    entryBuffer = new StringBuilder("");
                if(!isEmpty(entryBuffer.toString()))
                {
                    if(headerEntitiesFound && headerIndividualFound)
                    {
                        if(process)
                            throw new Exception("Both individual and entity type are present, Parsing failed!!");
                        comments += "\nline # " + line + ">> Both individual and entity type are present, Parsing failed!!";
                        return comments;
                    }
                    // With no heading type in force, the entry is parsed as an entity.
                    if(!headerEntitiesFound && !headerIndividualFound)
                    {
                        log("Both individual and entity type are not present, Assuming entities!!");
                        headerEntitiesFound = true;
                    }
                    boolean individual = !headerEntitiesFound;
                    comments += parseEntry(entryBuffer.toString() , individual , process);
                    entryBuffer = new StringBuilder("");
                }
                continue;
            }

            // Replaces non-ASCII characters with spaces before any header or pattern test.
            line = line.replaceAll("[^\\x00-\\x7F]" , " ");// non ASCII to blank
            
            // i counts only non-blank lines, because blank lines continue above, so the header
            // check applies to the first non-blank line.
            if(i == 0)
            {
                if(!checkHeader(line))
                {
                    ofac.close();
                    if(process)
                        throw new Exception("Unknown format for the first line !!");
                    comments += "\nUnknown format for the first line !!";
                    return comments;
                }
                Date d = getFileDate(line);
                if(d == null)
                {
                    if(process)
                        throw new Exception("Could not parse... black list header date missing !!");
                    comments += "\nCould not parse... OFAC header date missing !!";
                    return comments;
                }

                if(!checkFileDate(d))
                {
                    if(process)
                        throw new Exception("Could not parse... black list header date missing !!!");
                    comments += "Could not parse... header date missing !!";
                    return comments;
                }
                
                i++;
                continue;
            }
            
            // The second non-blank line must be one of the five section headings, or the file is
            // rejected.
            if(i == 1 && !headerIndividual(line) && !headerEntities(line) && !headerDeletion(line) && !headerChanges(line) && !headerOthers(line))
            {
                log("Could not find header for entities or individuals !! .. " + line);
                ofac.close();
                if(process)
                    throw new Exception("Unknown format for the text file !!");
                comments += "\nUnknown format for the text file !!" + "\n" + line;
                return comments;                
            }
            i++;
            
            // Individual and entity headings clear the other type flags and the deletion flag, so
            // only one type is in force at a time.
            if(headerIndividual(line))
            {
                headerIndividualFound = true;
                headerDeletion = false;// ?? assumption
                headerEntitiesFound = false;// ?? assumption
                continue;
            }
            
            if(headerEntities(line) || headerOthers(line))
            {
                headerIndividualFound = false;// ?? assumption
                headerDeletion = false;// ?? assumption
                headerEntitiesFound = true;
                continue;
            }
            
            // A deletion heading is not skipped: it falls through into the buffer, and the whole
            // buffer is dropped at the next blank line because the flag is now set.
            if(headerDeletion(line)) // we don't want any line unless we get another 'Header Individual' or 'Header Entity'
            {
                headerDeletion = true;
                log("Found a deletion header changes line " + line + ",skipping");
            }
            // A change heading ends deletion mode. The entries after it are parsed under whichever
            // type flag was last set.
            if(headerChanges(line))
            {
                headerDeletion = false;
                log("Found a header changes line " + line + ",skipping");
                continue;
            }
            if(isSpecialPatternLine(line))
            {
                log("Found a special pattern line " + line + ",skipping");
                continue;
            }
            // Lines of one entry are joined with newlines until a blank line ends it.
            if(isEmpty(entryBuffer.toString()))
            {
                entryBuffer.append(line);// first line
            }
            else
            {
                entryBuffer.append("\n").append(line);
            }
        }
        
        // Handles a final entry with no blank line after it, unless a deletion section is still in
        // force.
        if(!isEmpty(entryBuffer.toString()))
            if(!headerDeletion) // punt in case of headerDeletion
            {
                 if(headerEntitiesFound && headerIndividualFound)
                 {
                     if(process)
                         throw new Exception("Both individual and entity type are present, Parsing failed!!");
                     return comments + "\nBoth individual and entity type are present, Parsing failed!!";
                 }
                 if(!headerEntitiesFound && !headerIndividualFound)
                 {
                     log("Both individual and entity type are not present, Assuming entities!!");
                     headerEntitiesFound = true;
                 }
                 boolean individual = !headerEntitiesFound;
                 comments += parseEntry(entryBuffer.toString() , individual , process);
            }
    
        // A file that produced no entity is an error in process mode and only a note otherwise.
        if(entityList.isEmpty())
        {
            if(process)
                throw new Exception("parser failed to extract any entities !!");
            comments += "\nParser failed to extract any entities !!";
        }
        
        if(!process)
            return comments;
        
        // Clears this login's earlier staging rows so only the current file's entities remain.
        sql.setSQL(
                      "DELETE BLOfacEntityEntry WHERE SuserId = suser_id() "
                      + "DELETE BLOfacStopDescriptorEntry  WHERE SuserId = suser_id()"
                   );
        
        if(!sql.execute())
            throw new Exception("Unable to delete entries from BLOFACEntityEntry table !!! ");
        
        for(i = 0 ; i < entityList.size(); i++)
        {
            OfacUpdateEntity entity = entityList.get(i);
            int entityNumber = entity.getEntityNumber();
            // Double quotes become spaces because the text is placed inside a double-quoted
            // literal. The entity name can go inside single quotes because validateEntityName
            // keeps only letters, digits and spaces.
            String text = entity.getEntityText().replace("\"" , " ");
            sql.setSQL("INSERT BLOfacEntityEntry"
                       + "(SuserID, EntityNumber, Data, FileId, EntityName) "
                       + "SELECT suser_id(),"
                       + entityNumber
                       + " , \""
                       + text
                       + "\" , "
                       + fileId
                       + ",'" + getEntityName(text) + "'"
                   );
            if(!sql.execute())
                throw new Exception("Unable to insert entry in table !!! ");
            String[] s = entityList.get(i).getStopCombinationText();
            for(String item : s)
            { 
                // Double quotes inside a combination are doubled to stay within the double-quoted
                // literal.
                sql.setSQL(
                                           "INSERT BLOfacStopDescriptorEntry "
                                           + " SELECT "
                                           + "suser_id(),"
                                           + entityNumber
                                           + ",\""
                                           + item.replace("\"" , "\"\"")
                                           + "\""
                                       ); 
                     if(!sql.execute())
                     throw new Exception("Unable to insert stop combination in table !!! ");
            }
            ofacDBUpdated = true;
        } 
        ofac.close();
        log("Parsing file over ");
        // Process mode returns an empty string; any problem has already been thrown.
        return "";
    }

    /**
     * Takes at most the first three words of the cleaned text. Example: "ALPHA-BETA TRADING CO.,
     * LTD" becomes "ALPHA BETA TRADING CO LTD", then "ALPHA BETA TRADING". Null stays null.
     */
    private String getEntityName(String text)
    {
        String entityName = null;
        String entityText = validateEntityName(text);
        if(null == entityText)
            return entityText;
        String[] entityArr = entityText.split("\\s+");
        int length	 = 0;
        if(entityArr.length < 3)
            length = entityArr.length;
        else
            length = 3;

        for(int i = 0; i < length; i++)
        {
            if(i == 0)
                entityName = entityArr[i];
            else
                entityName = entityName + " " +entityArr[i];
        }
        
        return entityName;
    }
    
    /**
     * Turns each character other than an ASCII letter, digit or whitespace into a space, then
     * collapses whitespace runs and trims.
     */
    private String validateEntityName(String name)
    {
        if(null != name)
        {
            name = name.replaceAll("[^a-zA-Z0-9\\s]" , " ").replaceAll("\\s+", " ").trim();
        }
        return name;
    }
    
    /**
     * Polls until stopped. It fetches a file, parses it, hands this object to
     * BlackListProcessor.makeTransaction, marks the affected searchers dirty, and pauses between
     * rounds.
     */
    @Override
    public void run()
    {
        while(!stopRequested)
        {
            try
            {
                // Clears entities left by a previous failed round before the next file is fetched.
                entityList.clear();
                dataBeingProcessed = getFile();
                if(dataBeingProcessed != null)
                { 
                    parseFile(dataBeingProcessed);
                    BlackListProcessor.makeTransaction(this);
                    
                    if(ofacDBUpdated)
                        processor.markDirtyForASearcher(OFAC_DB_SHORTNAME);
                    
                    if(exclusionDBUpdated)
                        processor.markDirtyForASearcher(EX_DB_SHORTNAME);
                    
                    log("OFAC :: Parsing over ");
                }
                // A successful round or an idle poll resets the consecutive-failure count.
                numberOfFailedAttempts = 0;
                waitForAWhile();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Closes the stream and pauses before retrying; any error from these steps is
                // ignored.
                try { if(dataBeingProcessed != null) dataBeingProcessed.close(); waitForAWhile(); } catch(Exception ex) {}
                numberOfFailedAttempts++;
                // More than MAX_NUMBER_OF_FAILED_ATTEMPTS failures in a row end the loop through
                // the stop flag.
                if(numberOfFailedAttempts > MAX_NUMBER_OF_FAILED_ATTEMPTS)
                {
                    setStopRequested();
                    alertUsers("TFP database update processor failed due to repeated failures, please check logs !!");
                }
            }
        }
        // Runs once the loop exits, whether stopped from outside or after repeated failures.
        doShutDown();
    }
    
    private void doShutDown()
    {
        if(processor != null)
            processor.doShutdown();
    }
    
    /**
     * True for non-null text with at least one non-whitespace character.
     */
    private static boolean checkString(String s)
    {
        return s != null && !s.trim().equals("");
    }
    
    
    /**
     * Checks connection properties and throws on the first bad value. A missing or non-numeric
     * port makes Integer.parseInt throw first, and the listen port must be above 1024.
     */
    private static void setupForTest(Properties p) throws Exception
    {
        String driver = p.getProperty("X-driver");
        String ipAddress = p.getProperty("X-IP");
        int port = Integer.parseInt(p.getProperty("X-Port"));
        
        String user = p.getProperty("X-DBUser");
        String password = p.getProperty("X-DBPassword");
        int listenerPort = Integer.parseInt(p.getProperty("ListenPort"));
        
        if(!checkString(driver))
            throw new Exception("Invalid driver string " + driver);
        if(!checkString(ipAddress))
            throw new Exception("Invalid ipaddress string " + ipAddress);
        if(!checkString(user))
            throw new Exception("Invalid user string " + user);
        if(!checkString(password))
            throw new Exception("Invalid password string " + password);
        if(port <= 0)
            throw new Exception("Port is not good!!");
        if(listenerPort <= 1024)
            throw new Exception("Listen Port is not good!!");
        
    }
    
    
}
