/*
 * Polls the database for an unprocessed dictionary file, unzips its data file from database
 * storage, parses it with TFPParser and loads entities, stop descriptors and tokens into per-user
 * temp tables through batched stored-procedure calls. After loading, run asks
 * BlackListProcessor.makeTransaction to authorize the change. It then marks the affected searchers
 * dirty. generate compares the new temp data with existing exclusion tokens, exact-match rules,
 * match-text rules, fuzzy exclusion tokens and abbreviations, and inserts disable requests while
 * collecting comments for the file. The fields fileId, newStopCombinations, exactMatchSCEntities
 * and the two update flags carry state between these steps, so initialize must run before run, and
 * checkFileUnprocessed must set fileId before parsing and generate use it.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListFileProcessor;
import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;
import com.calrovio.hplus.data.blacklist.SQLFactory;
import com.calrovio.hplus.data.blacklist.TransactionProcessor;
import com.calrovio.hplus.data.blacklist.ex.ExclusionText;

import comet.DatabaseInputStream;
import comet.SQL;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TFPFileProcessor implements BlackListFileProcessor,TransactionProcessor
{
	/**
	 * Id of the file being handled, or -1 when none is pending; set by checkFileUnprocessed and
	 * read by parseFile's insert text and by generate.
	 */
	private int fileId = -1;
	/**
	 * Shared connection created in initialize; each execute replaces its current result, so loops
	 * that issue other statements while iterating a result use a separate SQL instance instead.
	 */
	private SQL sql = null;
	private Properties properties;
	private TFPParser parser;
	public static final char STOP_DESCRIPTOR_SEPARATOR = '|';
	public static final char TOKEN_ENCODER_SEPARATOR = '|';
	public static final char TOKEN_ENCODER_FIELD_SEPARATOR = 30;
	public static final String CONFIG_DIRECTORY = "config";
	public static final String VERSION_FILE = "version";
	public static Integer versionUpdated = null;
	/**
	 * run stops after this many failures plus one, because the counter is compared with
	 * greater-than: the 21st failure ends the loop.
	 */
	public static final int MAX_NUMBER_OF_FAILED_ATTEMPTS = 20;
	/**
	 * Milliseconds slept by waitForAWhile, so 10 seconds between polls and between zip read
	 * retries.
	 */
	public static final int A_WHILE = 10000;
	public static final int MAX_TOLERANCE = 60; 
	/**
	 * 10 * 365 * 24 * 3600 * 1000 = 315,360,000,000 ms; the leading 10L keeps the arithmetic in
	 * long because the product is larger than Integer.MAX_VALUE.
	 */
	public static final long MAX_TOLERANCE_IN_MILLIS = 10L * 365 * 24 * 3600 * 1000L;
	private boolean stopRequested = false;
	/**
	 * Set when a new stop combination matches an exclusion token; run then marks the exclusion
	 * searcher dirty and rebuilds match rows.
	 */
	private boolean exclusionDBupdated = false;
	/**
	 * Set once parseFile has entities to insert; run then marks the TFP and OFAC searchers dirty.
	 */
	private boolean tfpDBupdated = false;
	private BlackListProcessor processor = null;
	/**
	 * Uppercased stop combination mapped to one entity number; when a combination is new for
	 * several entities, later rows overwrite earlier ones, so only one entity is kept per
	 * combination.
	 */
	private HashMap<String,Integer> newStopCombinations = new HashMap<String,Integer>();
	/**
	 * Uppercased stop combination mapped to the comma-separated entity numbers that the new file
	 * links to it, used to decide whether an exact match rule still holds.
	 */
	private HashMap<String,String> exactMatchSCEntities = new HashMap<String,String>();
	/**
	 * Searcher names passed to markDirtyForASearcher after a successful transaction.
	 */
	private String OFAC_DB_SHORTNAME = "OFAC";
	private String EX_DB_SHORTNAME = "EXD";
	private String TFP_SHORTNAME = "TFP";

	/**
	 * Kept as a field so the catch block in run can close the stream after any failure.
	 */
	private InputStream dataInputStream;

	/**
	 * Compared as a case-insensitive suffix of the first zip entry name; the FACFILENAME property
	 * overrides it in getFile.
	 */
	private String expectedFileName = "CFACFILE.DAT";
	/**
	 * Properties are used by getFile and by TFPParser; the connection is not opened until
	 * initialize.
	 */
	public TFPFileProcessor( Properties props ) throws Exception
	{
		properties = props;
	}
    /**
     * Leaves properties null, so getFile keeps the default file name unless setProperties is
     * called first.
     */
    public TFPFileProcessor( ) throws Exception{
		
	}

	public void setProperties( Properties props ) throws BlackListProcessingException{
        this.properties = props;
    }

    /**
     * Creates the shared connection only when none exists, so repeated calls reuse it; any failure
     * is printed and rethrown as BlackListProcessingException.
     */
    public void initialize() throws BlackListProcessingException{
		try
		{
			if( this.sql == null ){
				this.sql = SQLFactory.getSQL( true );
			}
        }catch( Exception e){
			e.printStackTrace();
			throw new BlackListProcessingException("Error while initializing !!");
        }
	}

	public void setBlackListProcessor( BlackListProcessor processor )
	{
		this.processor = processor;
	}

	private void checkFileUnprocessed() throws Exception
	{
		sql.setSQL("DECLARE @x INT EXEC @x =  BL_GetUnprocessedFile @DictionaryType = 1 "
			   + "   SELECT @x" );

		if( sql.execute() && !sql.eoq()){

			fileId = sql.getResult().getInt(1 );
		}
		else
        {
			fileId = -1;
        }
	}

	private int getFileId()
	{
		return fileId;
	}

	/**
	 * Opens a zip stream over the file bytes held in the database and returns it positioned at the
	 * first entry, which is the only entry checked. The caller owns the returned stream and must
	 * close it.
	 */
	private InputStream getFile(int fileId) throws Exception
	{
		log("Processing file " + fileId);
	    ZipEntry zipentry = null;
	    ZipInputStream zipinputstream = null;
	    int j = 0;
		if( properties!= null && properties.getProperty("FACFILENAME") != null){
	        expectedFileName =  properties.getProperty("FACFILENAME");
	    }
	    while( zipentry == null ){j++;
	    	    log("Got file id " + fileId );
				zipinputstream = new ZipInputStream(new BufferedInputStream( new DatabaseInputStream( fileId+"" , "BLCFACFileData"  ) ) );
			zipentry = zipinputstream.getNextEntry();
			log("trying to read file " );
			if( zipentry == null ) {
				zipinputstream.close();
				waitForAWhile();
			}
			if( j > 15 ) break;
	    }

	    if( zipentry == null ){
	    	throw new Exception("Invalid file found ! expected  " + expectedFileName );
		}

	    // Suffix matching lets an entry stored under a folder, such as "DIR/cfacfile.dat", match
	    // CFACFILE.DAT.
	    expectedFileName = expectedFileName.toUpperCase();
		if( !zipentry.getName().toUpperCase().endsWith(expectedFileName) ){
	    	zipinputstream.close();
	    	throw new Exception("Invalid file found ! expected" + expectedFileName + " GOT " + zipentry.getName() );
		}
	    return zipinputstream;
	}

	/**
	 * Returns true when any file row with a Status other than 4 has a Date after the parsed
	 * creation date. It uses its own SQL so the shared result is untouched. A failed query throws
	 * RuntimeException, which run counts as a failed attempt.
	 */
	private boolean checkLaterFilesExists( Date fileDate )
	{
		comet.Date date = new comet.Date( fileDate );

		SQL sql = new SQL();

		boolean execStatus = sql.execute("IF EXISTS(SELECT * FROM BLCFACFile WHERE Status != 4 AND Date > '" + date.getText() + "') SELECT 1 ");

		if( !execStatus )
		{
			throw new RuntimeException("Unable to contact database ");
		}
		return !sql.eoq();
	}

    /**
     * Keys of the form "stopId|entity" already written in this parse, used to skip duplicate
     * links; cleared per file because stop ids restart at 1.
     */
    private HashMap<String,String> entityStopIdSaved = new HashMap<>();
    
	/**
	 * Parses the stream and performs all database work in order. It first rejects an empty or
	 * outdated file and sets status 2, then runs BL_TFPClearTemp. It writes entity rows and stop
	 * descriptors, and tokens come last. Any exception stops the parse, and run handles it as a
	 * failed attempt.
	 */
	public void parseFile(InputStream dataStream,int fileId) throws Exception{

		log( "Parsing file ");

		int i = 0;
		// Logs once per decile crossed, one decile ahead. With 1000 entities, i=0 gives 0 > -1 and
		// logs "10 %", i=100 logs "20 %", and the last log is at i=900, "100 %".
		int progress = -1;   // to calculate progress.
		TFPEntity e;

		entityStopIdSaved.clear();  // each time we will make this as clear.

		parser = new TFPParser( dataStream,properties );

		ArrayList<TFPEntity> entities  =  parser.getEntities();

		// An empty result aborts before any database change.
		if( entities.size() <= 0 ) throw new Exception("Could not get any entities from file");

		Date creationDate = parser.getCreationDate();

		// Checked before the status update, so a rejected file leaves its status unchanged.
		if( checkLaterFilesExists(creationDate) )  // checks if later versions are not already here !!
        {
            throw new Exception("Unable to procede, later files have already been loaded, check file date " + creationDate);
        }

        log("ArrayList size is "+entities.size());

		int totalEntities = entities.size();
		
		// ask database to mark status 2 indicating this file is in processing stage
		if( !sql.execute( "BL_CFACFileStatus @FileId = " + fileId + " , @Status = 2 "  ) )
        {
            throw new Exception("Failed: BL_CFACFileStatus @FileId=" + fileId + ",@Status=2" );
        }
		
		// Must succeed before any temp insert is batched; a failure aborts the parse.
		sql.setSQL("BL_TFPClearTemp 1 ");
		if( !sql.execute() ){
			throw new Exception("Unable to delete files !!! ");
		}
		
		if( entities.size() > 0){
			tfpDBupdated = true;
			// need to mark that the tfp database has been changed !!-- 
		}
		StringBuilder query = new StringBuilder();

		for (i=0;i<entities.size();i++){

			if( (i*10/totalEntities) > progress){   // to check the progress of updation.
                progress = i*10/totalEntities;
				log(" Progress ... " + ((progress+1)*10) + " % ");
			}

			e = entities.get(i);
			

			// Double quotes become single quotes because the value is embedded in a double-quoted
			// literal. A value over 255 characters is written whole to the additional table under
			// field code 3 and truncated for the main row. Example: a 300-character name sends all
			// 300 to the additional table and the first 255 to the entity row. Over 1600
			// characters throws RuntimeException.
			String name = e.getName().trim().replace("\"", "'");
			if( name.length() > 255 ){
				
				if( name.length() > 1600 ){
					log("Name exceeds 1600 characters!!! Can't pass to procedure " +
							"change BL_InsertBLTFPAdditionalTemp");
					throw new RuntimeException();
				}
				
				query.append( "\nEXEC BL_InsertBLTFPAdditionalTemp ")
				.append(e.getEntityNumber() )
				.append(",3,\"").append( name)
				.append("\" ");
				
				name = name.substring(0,255);
			}
			
			// Same rule as the name, with its own field code: full text when over 255, truncation
			// for the entity row, and abort when over 1600.
			String ofacListingText = e.getOFACListingText().trim().replace("\"", "'");
			if( ofacListingText.length() > 255 ){
				
				if( ofacListingText.length() > 1600 ){
					log("ofacListingText exceeds 1600 characters!!! Can't pass to procedure " +
							"change BL_InsertBLTFPAdditionalTemp");
					throw new RuntimeException();
				}
				
				query.append( "\nEXEC BL_InsertBLTFPAdditionalTemp ")
				.append(e.getEntityNumber() )
				.append(",5,\"").append( ofacListingText)
				.append("\" ");
				ofacListingText = ofacListingText.substring(0,255);
			}
			
			String akaText = e.getAKAText().trim().replace("\"", "'");
			if( akaText.length() > 255 ){
				
				if( akaText.length() > 1600 ){
					log("akaText exceeds 1600 characters!!! Can't pass to procedure " +
							"change BL_InsertBLTFPAdditionalTemp");
					throw new RuntimeException();
				}
				
				query.append( "\nEXEC BL_InsertBLTFPAdditionalTemp ")
				.append(e.getEntityNumber() )
				.append(",6,\"").append( akaText)
				.append("\" ");
				akaText = akaText.substring(0,255);
			}
			
			String fkaText = e.getFKAText().trim().replace("\"", "'");
			if( fkaText.length() > 255 ){
				
				if( fkaText.length() > 1600 ){
					log("fkaText exceeds 1600 characters!!! Can't pass to procedure " +
							"change BL_InsertBLTFPAdditionalTemp");
					throw new RuntimeException();
				}
				
				query.append( "\nEXEC BL_InsertBLTFPAdditionalTemp ")
				.append(e.getEntityNumber() )
				.append(",7,\"").append( fkaText)
				.append("\" ");
				fkaText = fkaText.substring(0,255);
			}
			
			String nkaText = e.getNKAText().trim().replace("\"", "'");
			if( nkaText.length() > 255 ){
				
				if( nkaText.length() > 1600 ){
					log("nkaText exceeds 1600 characters!!! Can't pass to procedure " +
							"change BL_InsertBLTFPAdditionalTemp");
					throw new RuntimeException();
				}
				
				query.append( "\nEXEC BL_InsertBLTFPAdditionalTemp ")
				.append(e.getEntityNumber() )
				.append(",8,\"").append( nkaText)
				.append("\" ");
				nkaText = nkaText.substring(0,255);
			}
			
			// The address follows the same truncate-and-overflow rule as the name.
			String addressText = e.getAddressText().trim().replace("\"", "'");
			
			if( addressText.length() > 255 ){
				
				if( addressText.length() > 1600 ){
					log("addressText exceeds 1600 characters!!! Can't pass to procedure " +
							"change BL_InsertBLTFPAdditionalTemp");
					throw new RuntimeException();
				}
				
				query.append( "\nEXEC BL_InsertBLTFPAdditionalTemp ")
				.append(e.getEntityNumber() )
				.append(",9,\"").append(addressText)
				.append("\" ");
				addressText = addressText.substring(0,255);
			}
			
			// Fields not limited to 255 characters pass through quoteText, which doubles double
			// quotes instead of replacing them; the file id comes from the field set by
			// checkFileUnprocessed.
			query.append("\nEXEC BL_InsertBLTFPEntityTemp ") 
			.append(e.getEntityNumber() ).append(",")
				.append(e.getEntityType() ).append(",")
				.append(this.fileId).append(" , \"")
				.append(name).append("\",\"")
				.append(quoteText(e.getBlockedCountry())).append("\",\"")
				.append(ofacListingText).append("\",\"")
				.append(akaText).append("\",\"")
				.append(fkaText).append("\",\"")
				.append(nkaText).append("\",\"")
				.append(addressText).append("\",\"")
				.append(quoteText(e.getAddressCity())).append("\",\"")
				.append(quoteText(e.getAddressCountry())).append("\",\"")
				.append(quoteText(e.getAddressCHIPS())).append("\",\"")
				.append(quoteText(e.getAddressSWIFT())).append("\",")
				.append(e.getEntityListing());
			// Flushes when i is a multiple of 20: i=0 sends the first entity alone, i=20 sends
			// entities 1 through 20, and so on.
			if( i % 20 == 0  ){
				verifyAndInsert(query.toString() );
				query.setLength(0);
			}
			
		}  // end of loop !!
		
		// Sends whatever the last partial batch left in the buffer.
		if( query.length() > 0  ){
			verifyAndInsert(query.toString());
		}
		
		log(" processing StopDescriptors!!! ");
		// Stop descriptors go before tokens, and both read tables that the parser filled when it
		// was constructed.
		processStopDescriptors( parser );

		// process tokens
		processTokens(parser);

		log("Entries inserted !");
	}

	/**
	 * String.valueOf turns null into the text "null". Doubling double quotes keeps the value
	 * inside a double-quoted literal: a"b becomes a""b.
	 */
	private static String quoteText(Object value)
	{
		return String.valueOf(value).replace("\"", "\"\"");
	}

	/**
	 * For single-quoted SQL literals: O'Neil becomes O''Neil.
	 */
	private static String quoteLiteral(String value)
	{
		return value.replace("'", "''");
	}

	/**
	 * On a failed execute, every character that ISO-8859-1 cannot encode is replaced by a space
	 * and the batch is retried once. Length and positions are unchanged. A second failure throws
	 * with the cleaned text.
	 */
	private void verifyAndInsert(String insert) throws Exception
	{
		if( !sql.execute(insert))
		{
			// problem is may be that these is some character which can't be handled here !! 
				CharsetEncoder csEncoder = Charset.forName("ISO-8859-1").newEncoder();

				char[] insertChars = insert.toCharArray();

				csEncoder.reset();

				for(int x=0;x<insert.length(); x++)
				{
					if(!csEncoder.canEncode(insertChars[x])){
						insertChars[x] = ' ';
					}
				}

				if( !sql.execute(new String( insertChars )))
				{
					throw new Exception("Could not execute query " + new String(insertChars));
				}
		}
	}

	/**
	 * Assigns stop ids from 1 in parser order. For each descriptor it writes one descriptor row
	 * and then one link row for each entity not yet linked to that id. Batches are sent once the
	 * buffer passes 30500 characters. Entity numbers are trimmed and parsed as int, so a
	 * non-numeric entry throws NumberFormatException.
	 */
	private boolean processStopDescriptors( TFPParser parser ) throws Exception
	{
		TFPStopDescriptor tfpsd;
		int j,i,stopId=1;
		int totalEntities;
		StringBuilder sb = new StringBuilder();
		String stopDescriptor,encoderString,entityStopId;
		String[] entities;
		ArrayList<TFPStopDescriptor> sdVector;

		sdVector = parser.getStopDescriptors();
		
		if( sdVector == null || sdVector.size() <= 0 )
		{
			throw new IOException("Invalid stop descriptors while sending stream data !!");
		}
		totalEntities = sdVector.size();
		log("Processing stop descriptors "+totalEntities);

		for(i=0;i<totalEntities;i++)
		{
			tfpsd = sdVector.get(i);
			entities = tfpsd.getEntitiesAssociated();
			stopDescriptor = tfpsd.getStopCombinationText();
			encoderString = tfpsd.getStopDescriptor();

			// A descriptor with no entities aborts the whole load.
			if( entities.length == 0 ){ throw new Exception( "No entities passed for descriptor " + stopDescriptor ); }
			// now insert one record in stop-descriptor....

			sb.append(" EXEC BL_InsertBLTFPStopDescrTemp ").append(stopId).append(",\"").append(quoteText(encoderString)).append("\",\"").append(quoteText(stopDescriptor)).append("\"");
			for( j=0; j < entities.length;j++)
			{
				entityStopId = stopId+"|"+entities[j];
				// A repeated entity under the same stop id is logged and skipped rather than
				// inserted twice.
				if( entityStopIdSaved.get(entityStopId) == null )
				{
					sb.append("\nEXEC BL_InsertBLTFPStopDeEntityTemp ").append(stopId).append(",").append(Integer.parseInt(entities[j].trim()));
					entityStopIdSaved.put(entityStopId,"YES");
				}
				else{
					log("WARNING DUPLICATE ENTRY FOR "+stopId+","+entities[j]);
				}
			}
						// The progress log fires only when a flush happens on an index that is a
						// multiple of 100.
						if( sb.length() > 30500 ){
				if( i % 100 == 0 ) log(" processed " + i );
				if(sql.execute( sb.toString() ) == false ){
					throw new Exception("Could not execute sql query " + sb);
				}
				sb.setLength(0);
			}
			stopId++;
		}
		if( sb.length() > 0 ){
			if(sql.execute( sb.toString() ) == false ){
				throw new Exception("Could not execute sql query " + sb);
			}
		}
		
		log("Processing stop descriptors finished");
		return true;
	}

	/**
	 * Writes every token and its encoder value to the temp token table, flushing each time the
	 * buffer passes 30000 characters. A null token or one containing the '|' separator aborts the
	 * load with IOException.
	 */
	private boolean processTokens( TFPParser parser ) throws Exception
	{
		Integer encoderValue;
		StringBuilder sb = new StringBuilder();
		log("Processing tokens ");
		HashMap<String,Integer> tokenTable =  parser.getTokenEncoderTable();
		if( tokenTable == null || tokenTable.isEmpty() ){
			throw new IOException("Invalid token encoder map table while sending stream data ");
		}

		// fill in token table....

		for( String token :  tokenTable.keySet())
		{
			if( token == null || token.indexOf(TOKEN_ENCODER_SEPARATOR) >= 0 )
			{
				throw new IOException("Invalid token in map table while sending stream data "+token);
			}
			encoderValue = tokenTable.get(token);
			sb.append("\nEXEC BL_InsertBLTFPTokenTemp \"").append(quoteText(token)).append("\",").append(encoderValue.toString());
			if( sb.length() > 30000 ){
				if( !sql.execute( sb.toString() ) ){
					throw new Exception("Could not save in database BLTFPTokenTemp ");
				}
				sb.setLength(0);
			}
		}
		if( sb.length() > 0 ){
			if(sql.execute( sb.toString() ) == false ){
				throw new Exception("Could not execute sql query " + sb);
			}
		}
		return true;
	}

	/**
	 * Fills both maps used by updateExclusionDatabase. The first query lists, from this user's
	 * temp tables, the entity and stop combination pairs that the permanent tables do not already
	 * link. The second lists temp combinations that have an exact match rule, ordered by stop id
	 * and entity.
	 */
	private void loadNewStopDescriptor() throws Exception
	{
		// stop combinations of the new file that are not yet linked to the same entity in database
		log("Logging new stop descriptors ");
		newStopCombinations.clear();
		sql.execute("SELECT B.EntityNumber,A.StopCombination FROM BLTFPStopDescriptorTemp a , BLTFPStopDescriptorEntityTemp b "
					+ "WHERE a.StopId = b.StopId AND a.SuserId = suser_id() AND b.SuserId = suser_id() AND NOT EXISTS( SELECT * FROM BLTFPStopDescriptorEntities d,BLTFPStopDescriptor e "
					+ "WHERE b.EntityNumber = d.EntityNumber AND d.stopid = e.stopId and A.StopCombination = e.StopCombination )");

		while( ! sql.eoq() )
		{
			newStopCombinations.put(sql.getColumn(2).trim().toUpperCase() , new Integer( sql.getColumn(1) ) );
			sql.skip();
		}
		log("New stop combinations " + newStopCombinations.size());
		exactMatchSCEntities.clear();
		if( !sql.execute("select a.stopcombination,b.entityNumber from BLTFPStopDescriptorTemp a, BLTFPStopDescriptorEntityTemp b " 
			+"where exists (select * from bltfpexactmatch b where a.stopcombination = b.stopcombination) "
			+ "AND a.SuserId = suser_id() AND b.SuserId = suser_id() "
			+ "and a.stopid = b.stopid order by a.stopid,b.entityNumber")){
			log("Error in checking exact match disable query");
		}
		String stop = "";
		boolean first = true;
		StringBuilder entities = new StringBuilder();
		// Groups consecutive rows with the same uppercased combination into one comma list. Rows
		// (A,1),(A,3),(B,2) give A→"1,3" and B→"2"; the leading comma is removed by substring(1).
		while( !sql.eoq() ){
			if( first ){
				first = false;
				stop = sql.getColumn(1).trim().toUpperCase();
				entities.append(",").append(sql.getColumn(2).trim());
			}else if( stop.equals(sql.getColumn(1).trim().toUpperCase()) ){
				entities.append(",").append(sql.getColumn(2).trim());
			}else{
				exactMatchSCEntities.put(stop, entities.toString().substring(1));
				entities.setLength(0);
				stop = sql.getColumn(1).trim().toUpperCase();
				entities.append(",").append(sql.getColumn(2).trim());
			}
			sql.skip();
		}
		// Stores the last group, which the loop never closes. With no rows, stop stays empty and
		// nothing is stored.
		if( stop.length() > 0 ){
			log("exact match last entry "+stop+">>"+entities.toString().substring(1));
			exactMatchSCEntities.put(stop, entities.toString().substring(1));
		}
	}
	/**
	 * 12-hour time with milliseconds and AM/PM, appended to every log line.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss SSS a");
	
	private void log( String s ){
		BlackListProcessor.log("TFPFileProcessor >> "+ s +" >> " + formatter.format( new Date() ));
	}
	public String getOption(){
		return "2222249";
	}
	
	/**
	 * Runs the exclusion checks for the file recorded by checkFileUnprocessed. It then stores the
	 * collected comments and inserts a row keyed by the file id. Any exception is logged and
	 * rethrown as RuntimeException with the cause attached.
	 */
	public void generate( int ref , String date ){
		int fileId=	 -1;
		log("Reference : "+ref +" , Date : " + date );
		try{

			fileId = getFileId();
			updateExclusionDatabase();
			
			// Because an empty buffer gets a default text, the next check always passes and each
			// file gets exactly one comment row.
			if( fileUploadComments.length() == 0 ){
				fileUploadComments.append("No fuzzy token or exact match stop combination disabled.");
			}
			
			if( fileUploadComments.length() > 0 ){
				// Single quotes become backticks so the comments fit in the single-quoted literal;
				// a failed insert is only logged.
				String query = "INSERT BLCFACFileTemp(FileId,Comments) SELECT "+fileId+",'"+fileUploadComments.toString().replaceAll("'","`") +"'";
				if( !sql.execute( query ) ){
					log("Query failed " + query);
				}
				fileUploadComments.setLength(0); // clear again
			}
			
			sql.execute("INSERT E_2222249 ( FileId ) SELECT "+fileId );

		}catch( Exception e ){
			log("Unable to generate reference " + ref + " , file id " + fileId );
			e.printStackTrace();
			throw new RuntimeException("Unable to generate reference " + ref, e);
		}
		log("File uploading completed successfully!!");
	}
	
	/**
	 * Only logs the text; the flag is ignored.
	 */
	public void message( Object text , boolean more ){
		log(text.toString());
	}
	
	
	/**
	 * Runs five checks in order: exclusion tokens, exact match rules, match-text rules, fuzzy
	 * exclusion tokens and abbreviations. The first three depend on the maps filled by
	 * loadNewStopDescriptor. Disable requests go into E_ tables, and reasons are added to
	 * fileUploadComments.
	 */
	private void updateExclusionDatabase() throws Exception{
		
		// processing exclusions
		
		log("Processing exclusions ");

		int fileId = getFileId();
		ExclusionText ex ;
		ArrayList<Integer> inserted;
		Integer entity;
		SQL tSQL;

		loadNewStopDescriptor();

		sql.execute("SELECT ISNULL( RTRIM( Token ) , '' ), TokenId from BLExclusionToken WHERE Status = 0 ");
		// Inserts go through tSQL so the shared connection keeps iterating its current result.
		tSQL = new SQL();

		while( !sql.eoq() ){
	
			ex = new ExclusionText();
			ex.setExclusionText(sql.getColumn(1));
			// The TokenId column is held in ExclusionText's entity number and written back as
			// TokenId in the insert below.
			ex.setEntityNumber( sql.getResult().getInt(2) );

			inserted = new ArrayList<Integer>();

			// Each new combination that this token matches disables the token for that
			// combination's entity, at most once per entity. inserted is reset per token, so the
			// same entity can be disabled under several tokens.
			for( String sc : newStopCombinations.keySet()){
				entity = newStopCombinations.get(sc);
				if( ex.matches(sc) && !inserted.contains(entity) ){
					exclusionDBupdated = true;
					inserted.add(entity);
					log( " Exclusion Disabled " + ex.getEntityNumber() + " for tokens " + sc + " and entity = " + entity );
					tSQL.execute(" INSERT E_2222245 ( TokenId , FileID , DictionaryId , EntityNumber , Status , Action ) "
							+ " SELECT " + ex.getEntityNumber() + "," + fileId + " , 1 , " + entity + ", 0 , 1 " );
				}
			}
			sql.skip();
		}

		//Checking for exact match stop combinations

		sql.execute("SELECT distinct STOPCombination, Entities from BLTFPExactMatch A WHERE A.Status = 0");
		while( !sql.eoq() ){
			String sc = sql.getColumn(1).trim().toUpperCase();
			String entities = sql.getColumn(2).trim();
			// A rule is disabled when its combination has no links in the new file or its entity
			// list differs as a string. Example: db "1,3" against new "1,3,4" is disabled.
			if( exactMatchSCEntities.get(sc) == null || !exactMatchSCEntities.get(sc).equals(entities) ){
				if( exactMatchSCEntities.get(sc) == null ){
					log("Could not get active stop combination entities..  disabling "+sc);
					fileUploadComments.append("Could not get active stop combination entities..  disabling ").append(sc).append("\n");
				}else{
					log("Exact match exclusion Disabled for token " + sc 
						+ "\nnew=" + exactMatchSCEntities.get(sc)
						+ "\ndb=" + entities );
					fileUploadComments.append("Exact match rule for ").append(sc).append(" is disabled due to entity updates.\n");
				}
				tSQL.execute(" INSERT E_2222358(StopCombination,MatchText,Action,Status,Entities) SELECT '"+quoteLiteral(sc)+"','',4,1,'"+quoteLiteral(entities)+"'");
			}
			sql.skip();
		}
		
		// checking for match text stop combination
		
		log("Checking for match text overriding rules");
		// Text mapped to "" when its rules are kept and to the new entity list when they are
		// disabled. Later rows for the same text reuse that decision without querying again.
		HashMap<String,String> processedMatchTexts = new HashMap<>();
		sql.execute("SELECT MatchText, MatchRule,Entities from BLTFPMatchTextOverrideRule A WHERE A.Status = 0");
		while( !sql.eoq() ){
			String matchText = sql.getColumn(1).trim().toUpperCase();
			String matchRule = sql.getColumn(2).trim();
			String entities = sql.getColumn(3).trim();
			sql.skip();
			if( processedMatchTexts.get(matchText) != null ){
				if( processedMatchTexts.get(matchText).length() > 0 ){
					log("Exact match exclusion disabled for rule "+matchRule);
					tSQL.execute("INSERT E_2222168( MatchText,MatchRule,Action,Status,Entities) SELECT '"
						+quoteLiteral(matchText)+"','"+quoteLiteral(matchRule)+"','E',1,'"+quoteLiteral(entities)+"'");
				}
				continue;
			}
			String newEntities = getMatchTextEntityList(matchText);
			if( entities.equals(newEntities) ){
				processedMatchTexts.put(matchText, "");
				continue;
			}
			// Only an entity that appears in the upload and not in the existing list disables the
			// rule. Existing "1,2,3" with new "1,3" is kept, while new "1,4" is disabled. An empty
			// new list splits to [""], which is not among the existing entries, so it also
			// disables.
			boolean added = false;
			String[] existing = entities.split(",");
			String[] uploading = newEntities.split(",");
			List<String> existingList = Arrays.asList(existing);
			List<String> uploadingList = Arrays.asList(uploading);
			for( String e: uploadingList ){
				if( existingList.indexOf(e) == -1 ){
					added = true;
					break;
				}
			}
			if( added ){
				log("Match text disabled >> " + matchText 
					+"\nnew=" + newEntities + "\nexisting =" + entities);
				fileUploadComments.append("\nExact match rule for ").append(matchText).append(" is disabled due to entity updates.");
				processedMatchTexts.put(matchText, newEntities);
				tSQL.execute("INSERT E_2222168( MatchText,MatchRule,Action,Status,Entities) SELECT '"
					+quoteLiteral(matchText)+"','"+quoteLiteral(matchRule)+"','E',1,'"+quoteLiteral(entities)+"'");
			}else{
				log("\nOnly deletion for "+matchText+"\nnew=" + newEntities + "\nexisting =" + entities);
				processedMatchTexts.put(matchText, "");
			}
		}
		
		// Checking for match text entity name

		log("Done with match text processing ...Checking for match text entity name match");
		sql.execute("SELECT MatchText, Entities from BLGWLNameMatchTextOverride A WHERE A.Status = 0");
		while( !sql.eoq() ){
			String matchText = sql.getColumn(1).trim().toUpperCase();
			String entities = sql.getColumn(2).trim();
			sql.skip();
			String newEntities = getNameMatchTextEntityList(matchText);
			if( entities.equals(newEntities) ){
				continue;
			}
			// Same added-entity rule as the match-text section, but without memoizing repeated
			// texts.
			boolean added = false;
			String[] existing = entities.split(",");
			String[] uploading = newEntities.split(",");
			List<String> existingList = Arrays.asList(existing);
			List<String> uploadingList = Arrays.asList(uploading);
			for( String e: uploadingList ){
				if( existingList.indexOf(e) == -1 ){
					added = true;
					break;
				}
			}
			if( added ){
				log("Match text - Entity Name disabled >> " + matchText 
					+"\nnew=" + newEntities + "\nexisting =" + entities);
				fileUploadComments.append("\nMatch text - Entity Name rule for ").append(matchText).append(" is disabled due to entity updates.");
				tSQL.execute("INSERT E_2222199( MatchText, Action,Status,Entities) SELECT '"
					+quoteLiteral(matchText)+"','E',1,'"+quoteLiteral(entities)+"'");
			}else{
				log("\nOnly removals for name match "+matchText+"\nnew=" + newEntities + "\nexisting =" + entities);
			}
		}
		
		// Active fuzzy exclusion tokens, with Status != 0, keyed by trimmed token with their
		// status parsed as int.
		sql.execute("SELECT Token, Status from BlacklistFuzzyExclusionToken A WHERE A.Status != 0");
		HashMap<String,Integer> whiteListWordsExisting = new HashMap<String,Integer>();
		String whiteToken;
		while( !sql.eoq() ){
			while( !sql.eoq() ){
				whiteToken = sql.getColumn(1).trim();
				whiteListWordsExisting.put(whiteToken,Integer.parseInt(sql.getColumn(2).trim()));
				sql.skip();
			}
		}
		ArrayList<String> newTokens = new ArrayList<>();
		ArrayList<String> disabledTokens  = new ArrayList<>();
		// Tokens in this user's temp table that the permanent token table lacks, uppercased; if
		// none exist, both later sections find no new tokens.
		sql.execute("SELECT Token from BLTFPTokenTemp A WHERE Suserid = suser_id() AND NOT EXISTS "
			+ "(SELECT * FROM BLTFPToken B WHERE A.Token = B.Token)");
		if( !sql.eoq() )
		{
			while( !sql.eoq() ){
				newTokens.add(sql.getColumn(1).trim().toUpperCase());
				sql.skip();
			}
			if( !whiteListWordsExisting.isEmpty() && !newTokens.isEmpty() )
			{
				log("New tokens are added... checking fuzzy exclusions...");
				// Each old token is disabled by the first new token that fuzzy-matches it, which
				// gives one comment per old token; disabledTokens keeps the inserts unique.
				for( String oldToken : whiteListWordsExisting.keySet() )
				{
					for( String newToken : newTokens )
					{
						if( BlackListSearcherTFPFuzzySearch.checkFuzzyMatchLimited(oldToken,newToken) ){
							if( !disabledTokens.contains(oldToken) ){
								disabledTokens.add(oldToken);
							}
							fileUploadComments.append("\nFuzzy exclusion token ").append(oldToken).append(" is disabled due to ").append(newToken);
							log("Exclusion token "+oldToken+" disabled due to "+ newToken);
							break;
						}						
					}
				}
			}
			for( String token : disabledTokens ){
				// A failed disable insert is recorded in the comments and the log instead of
				// aborting.
				if(!sql.execute("INSERT E_2222162(Action,Token, Status) SELECT 'E','"+quoteLiteral(token)+"',0") ){
					fileUploadComments.append("\nDisable failed..........Contact IT. Token>>").append(token);
					log("Disable failed..........Contact IT. Token>>"+token);
				}
			}
		}
		
		//Checking for abbreviations
		
		sql.execute("SELECT Abbreviation from BLTFPAbbreviation A WHERE A.Status = 0");
		if( !sql.eoq() )
		{
			String oldToken;
			ArrayList<String> abbreviationExisting = new ArrayList<>();
			while( !sql.eoq() ){
				abbreviationExisting.add(sql.getColumn(1).trim());
				sql.skip();
			}
			HashMap<String,Character> disableMap = new HashMap<String,Character>();
			if( !abbreviationExisting.isEmpty() && !newTokens.isEmpty() )
			{
				log("New tokens are added... checking abbreviations...");
				for( Iterator<String> it = abbreviationExisting.iterator(); it.hasNext();)
				{
					oldToken = it.next();
					for( String newToken : newTokens )
					{
						// Equality with a new token requests deletion ('D'); otherwise a fuzzy
						// match requests disabling ('A'). The first new token that matches in
						// either way decides.
						if( newToken.toUpperCase().equals(oldToken) ){
							disableMap.put(oldToken,'D');
							fileUploadComments.append("\nAbbreviation token ").append(oldToken).append(" is deleted due to new token ").append(newToken);
							log("Abbreviation token "+oldToken+" deleted due to "+ newToken);
							break;
						}else if( BlackListSearcherTFPFuzzySearch.checkFuzzyMatchLimited(oldToken,newToken) ){
							disableMap.put(oldToken,'A');
							fileUploadComments.append("\nAbbreviation token ").append(oldToken).append(" disabled due to fuzzy match with ").append(newToken);
							log("Abbreviation token "+oldToken+" disabled due to "+ newToken);
							break;
						}						
					}
				}
			}
			for( String token : disableMap.keySet() ){
				if(!sql.execute("INSERT E_2222166(Action,Abbreviation,TFPToken, Status) SELECT '"+disableMap.get(token)+"','"+quoteLiteral(token)+"','',1") ){
					fileUploadComments.append("\nAbbreviation Disable failed..........Contact IT. Token ").append(token );
					log("Abbreviation disable failed..........Contact IT. Token>>"+token);
				}
			}
		}
	}
	private String getNameMatchTextEntityList(String matchText){
		throw new RuntimeException("Deprecated class!! use XML version!!");
	}
	/**
	 * Returns ascending distinct entity numbers, joined by commas, for stop descriptors whose
	 * encoded string contains the encoder value of every word in the text, or "" when any word has
	 * no token or no descriptor matches. The four LIKE forms match the value as a whole list
	 * element. Example: value 12 matches "12", "12,40", "7,12" and "7,12,40" but not "120,40".
	 */
	private String getMatchTextEntityList(String matchText){
		SQL sql = new SQL();
		StringBuilder query = new StringBuilder();
		StringBuilder text = new StringBuilder();
		query.append("Select distinct entitynumber from BLTFPStopDescriptorEntityTemp where Suserid = suser_id() AND stopid in ")
			.append("(select stopId from BLTFPStopDescriptorTemp where ")
			.append("Suserid = suser_id()");
		String mToken;
		String token;
		String[] matchTokens = matchText.split("\\s+");
		for( int i = 0 ; i < matchTokens.length;i++){
			mToken = matchTokens[i];
			if( mToken.length() == 0 ) continue;
			// LIKE is used for the lookup, so % or _ in a word act as wildcards.
			sql.execute("SELECT Value FROM BLTFPTokenTemp WHERE Suserid = suser_id() AND Token LIKE '"+quoteLiteral(mToken)+"'");
			if( sql.eoq() ){
				return "";
			}
			token = quoteLiteral(sql.getColumn(1).trim());
			query.append(" AND (encodedString like '").append(token).append("' ")
				.append("or encodedString like '").append(token).append(",%' ")
				.append("or encodedString like '%,").append(token).append("' ")
				.append("or encodedString like '%,").append(token).append(",%') ");
		}
		sql.execute(query.toString()+") order by entityNumber" );
		if( sql.eoq() ){
			return "";
		}
		while( !sql.eoq() ){
			text.append(",");
			text.append(sql.getColumn(1).trim());
			sql.skip();
		}
		return text.toString().substring(1);
	}
	
	private void waitForAWhile() throws Exception
	{
		// Thread.sleep is static and pauses the calling thread for 10 s; an interrupt surfaces as
		// InterruptedException to the caller.
		Thread.currentThread().sleep( A_WHILE );
	}

	/**
	 * Skipped when no processor was set.
	 */
	private void doShutDown()
	{
		if(processor != null )
		{
			processor.doShutdown();
		}
	}

	/**
	 * Checked at the top of each loop in run, so a file already in progress finishes or fails
	 * before the loop ends.
	 */
	public void setStopRequested()
	{
		stopRequested = true;
	}
	private void alertUsers( String s ){
		
	}
	/**
	 * Polls until one file loads and its transaction is authorized, then leaves the loop and calls
	 * doShutDown. An empty poll sleeps without counting as a failure. Each exception closes the
	 * stream and retries, and after 21 failures the stop flag ends the loop.
	 */
	public void run()
	{
		int fileId;
		log("Running the parse thread >> ");
		int numberOfFailedAttempts = 0;
		
		while (!stopRequested) {
			try {
				checkFileUnprocessed();
				fileId = getFileId();

				if (fileId <= 0) {
					waitForAWhile();
					continue;
				}
				
				dataInputStream = getFile(fileId);

				if (dataInputStream == null) {
					throw new Exception("No file found for passed file Id ! ");
				}
				
				parseFile(dataInputStream, fileId);
				
				// The transaction must return exactly 1; anything else counts as a failure.
				if (BlackListProcessor.makeTransaction(this) != 1) {
					throw new Exception("Could not process file " + fileId + ",transaction failed to authorize ");
				}
				
				// we have now made the transaction !! 
				if (tfpDBupdated) {
					// processor must have been set through setBlackListProcessor before this
					// point.
					processor.markDirtyForASearcher(TFP_SHORTNAME);
					processor.markDirtyForASearcher(OFAC_DB_SHORTNAME);
				}
				
				// if we are doing change of exclusions !!

				if (exclusionDBupdated) {
					processor.markDirtyForASearcher(EX_DB_SHORTNAME);
					log("Going for processing exclusion tokens disabled!!");
					ArrayList<BlackListedEntity> blEntity;
					
					// After the cleanup procedure, the next MatchId is the current maximum plus
					// one; ISNULL gives 0 on an empty table, so the first id is 1.
					String query = "EXEC FM_CleanBLTables";

					if (!sql.execute(query)) {
						// mark as error
						throw new RuntimeException("Unable to execute query : " + query);
					}
					SQL sql1 = new SQL();
					String qry = "SELECT ISNULL(MAX(MatchId),0) FROM BLExclusionTokenMatchHistory ";
					sql1.execute(qry);
					int matchId = Integer.parseInt(sql1.getColumn(1));

					query = " SELECT Distinct Token FROM BLExclusionToken WHERE Status = 1 ";
					if (!sql.execute(query)) {
						// mark as error
						throw new RuntimeException("Unable to execute query : " + query);
					}
					
					// One match row is inserted with the incremented id: a current maximum of 41
					// gives MatchId 42.
					if (!sql.eoq()) {
						
						blEntity = null;
						matchId++;
						String token = sql.getColumn(1).trim();
						qry = "INSERT BLExclusionTokenMatch(SourceText," + "MatchId," + "Action," + "Status)" + " SELECT '" + token.replace("'", "''") + "'," + matchId + "," + "''," + "0";
						if (!sql1.execute(qry))
							throw new RuntimeException("main loop qry failed "+qry);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Closing quietly lets the next attempt open a fresh stream even if close itself
				// fails.
				try { if (dataInputStream != null) dataInputStream.close(); } catch (Exception ex) {}
				numberOfFailedAttempts++;
				if (numberOfFailedAttempts > MAX_NUMBER_OF_FAILED_ATTEMPTS) {
					setStopRequested();
					// alert users
					alertUsers("TFP database update processor failed due to repeated failures, please check logs !!");
				}
				continue;
			}
			// a file has been processed successfully
			break;
		}
		doShutDown();
	}
 
	/**
	 * Requires exactly one argument and prints usage otherwise. It loads properties from
	 * config/tfpproperties relative to the working directory, then runs the processor on a thread
	 * and waits until it finishes one file or gives up.
	 */
	public static void main( String[] arg )
	{
		try
		{
			if( arg.length != 1 ){
				System.out.println("usage TFPFileProcessor <CFACFileName>");
				return;
			}
			Properties props = new Properties();
			try( FileInputStream in = new FileInputStream( "config/tfpproperties" ) ){
				props.load( in );
			}
			TFPFileProcessor t = new TFPFileProcessor( props );
			t.initialize();
			Thread t1 = new Thread( t );
			t1.start();
			t1.join();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


}
