package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListFileProcessor;
import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.SQLFactory;
import com.calrovio.hplus.data.blacklist.TransactionProcessor;
import com.calrovio.hplus.data.blacklist.ex.ExclusionText;

import comet.DatabaseInputStream;
import comet.SQL;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>Title: TFPXMLFileProcessor </p>
 * <p>Description: Loads unprocessed GWL XML files from the database, parses them with
 * TFPXMLParser and inserts the entities, stop descriptors, synonyms and groups into the
 * temp tables. Existing exclusions affected by the new data are disabled.</p>
 */
public class TFPXMLFileProcessor  implements BlackListFileProcessor,TransactionProcessor {

	// File id of the file to be processed
	private int fileId = -1;

	// SQL connection
	private SQL sql = null;

	private TFPXMLParser parser;

	public static final char STOP_DESCRIPTOR_SEPARATOR = '|';

	public static Integer versionUpdated = null;

	public static final int MAX_NUMBER_OF_FAILED_ATTEMPTS = 20;

	public static final int A_WHILE = 10000; //10 secs

	public static final int MAX_TOLERANCE = 60;

	public static final long MAX_TOLERANCE_IN_MILLIS = 10L * 365 * 24 * 3600 * 1000L;

	// flag to stop the thread
	private boolean stopRequested = false;

	private boolean exclusionDBupdated = false;

	private boolean tfpDBupdated = false;

	// instance of blacklist processor
	private BlackListProcessor processor = null;

	// map for logging new combinations
	private HashMap<String,Integer> newStopCombinations = new HashMap<String,Integer>();

	//map for saving the exact match stop combinations and its entities for processing existing exclusions.
	private HashMap<String,String> exactMatchSCEntities = new HashMap<String,String>();

	// Short name for OFAC database used to update the DB state
	public static String OFAC_DB_SHORTNAME = "OFAC";

	// Short name for Exclusion database used to update the DB state
	public static String EX_DB_SHORTNAME = "EXD";

	public static String TFP_SHORTNAME = "TFP";

	// stream of the XML file being processed
	private InputStream dataInputStream;

	/**
	 * <p>Constructor </p>
	 */
	public TFPXMLFileProcessor() throws Exception { }

	@Override
	public void setProperties(Properties p) throws BlackListProcessingException {
	}

	@Override
	public void initialize()throws BlackListProcessingException{

		try
		{
			if (sql == null)
			{
				// Created once. Repeated calls keep the same connection.
				sql	 = SQLFactory.getSQL(true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new BlackListProcessingException("Error while initializing !!");
		}
	}

	/**
	 * <p>Sets the black list processor instance, used for marking searchers dirty and for shutdown.</p>
	 * @param processor
	 */
	@Override
	public void setBlackListProcessor(BlackListProcessor processor) {
		this.processor =  processor;
	}

	private void checkFileUnprocessed() throws Exception
	{

		sql.setSQL("DECLARE @x INT EXEC @x =  BL_GetUnprocessedFile @DictionaryType = 1   "
				+ " SELECT @x");
		// When no row comes back the id is -1, which run treats as nothing to process.
		if(sql.execute() && sql.eoq())
		{
			fileId = -1;
		}
		else
			fileId = sql.getResult().getInt(1);
	}

	/**
	 * <p>Returns the current file id </p>
	 * @return file id
	 */
	private int getFileId() {
		return fileId;
	}

	/**
	 * <p>method to get the file from the dictionary database.<BR>
	 * There should be some check on the file status, that the file is unparsed. This check 
	 * is not implemented..</p>
	 * @param fileId id
	 * @return the input stream for processing, or null if the file could not be read
	 * @throws java.lang.Exception
	 */
	private InputStream getFile(int fileId) throws Exception
	{
		log( "Processing file " + fileId);
		try {
			return new BufferedInputStream(new DatabaseInputStream(""+fileId, "BLCFACFileData"));		
		} catch (Exception e) {
			e.printStackTrace();
			log( "Exception in getting file details from cfac db " + fileId );
			return null;
		}
	}

	private boolean checkLaterFilesExists(Date jDate)
	{
		comet.Date date = new comet.Date(jDate);
		SQL sql = new SQL();
		// Any file not in status 4 and dated after this file's creation date blocks processing.
		boolean execStatus = sql.execute("IF EXISTS(SELECT * FROM BLCFACFile WHERE Status != 4 AND Date > '"
				+ date.getText() + "') SELECT 1 ");
		if (!execStatus)
			throw new RuntimeException("Unable to contact database ");
		return !sql.eoq();
	}

	/**
	 * <p>Parses the dictionary file and inserts its data into the temp tables.</p>
	 * @param ip ip
	 * @param fileId id
	 * @throws java.lang.Exception
	 */
	@SuppressWarnings("unchecked")
	private void parseFile(InputStream ip,int fileId) throws Exception{

		log( "Parsing file ");
		parser = new TFPXMLParser(ip);
		ArrayList<TFPXMLEntity> v = parser.getEntities();

		// An empty entity, stop descriptor or synonym set aborts before any database change. An
		// empty group set is only logged.
		if  (v.size() <= 0)
			throw new Exception("Could not get any entities from file");

		Date creationDate = parser.getCreationDate();

		// check if later files exist
		if (checkLaterFilesExists(creationDate))
			throw new Exception("Unable to procede, later files have already been loaded, check file date " + creationDate);

		// This parses all the entities and its data and sets it to the entity object in the 
		// vector
		int totalEntities = v.size();
		log("Entity size is " + totalEntities);

		// This parses all the stop descriptors which are termed as stop Combination in the database
		// Each are associated to a set of entities as in the database
		ArrayList<TFPXMLStopDescriptor> stopDescriptors = parser.getStopDescriptorVector();

		if (stopDescriptors.isEmpty())
			throw new Exception("Could not get any stop desc from file");

		// This parses all the group entities and stores them in map as <SetIdentifer,Int Vector>
		HashMap<Integer,ArrayList<Integer>> groupEntities = parser.getGroupEntitiesMap();

		if (groupEntities.isEmpty())
			log("Could not get any group entities from file");

		// This parses all the Synonyms and stores them in map as <KeyString,List<SynonymString>
		HashMap<String,ArrayList<String>> keySynonyms = parser.getKeySynonymsMap();

		if (keySynonyms.isEmpty())
			throw new Exception("Could not get any Synonyms from file");

		// set this file as in process status
		if (!sql.execute("BL_CFACFileStatus @FileId = " + fileId + " , @Status = 2 "))
			throw new Exception("Failed: BL_CFACFileStatus Query");

		sql.setSQL("BL_GWLClearTemp 1");
		if (!sql.execute())
			throw new Exception("Unable to clear temp tables !!! ");
		// Set once the temp tables are cleared. After a successful transaction, run uses it to
		// mark the TFP and OFAC searchers dirty.
		tfpDBupdated = true;

		StringBuilder query = new StringBuilder();
		int progress = -1;
		for( int i = 0; i < totalEntities; i++) {

			// i*10/totalEntities is the decile reached, 0 to 9. Each decile is logged once. For
			// example, with 250 entities, i=25 gives decile 1 and logs 20 %.
			if (i*10/totalEntities > progress) {
				progress = i*10/totalEntities;
				log(" Progress ... " + ((progress+1)*10) + " % ");
			}

			TFPXMLEntity e = v.get(i);
			String ofacListing = e.getOFACListingText();
			// One listing over 1858 characters aborts the whole file.
			if (ofacListing.length() > 1858) {
				log("OFAC Listing exceeds 1858 characters!!!" + ofacListing + " >> " + ofacListing.length());
				throw new RuntimeException("OFAC Listing exceeds 1858 characters!!!");
			}

			// build the query
			query.append("\nEXEC BL_InsertBLGWLEntityTemp ").append(e.getEntityNumber()).append(",").append(e.getEntityType()).append(",").append(e.getListId()).append(",");
			// The name goes between double quotes without escaping. validateEntityName removes
			// every character except letters, digits and whitespace, so no quote can reach the
			// literal. The listing is escaped by doubling its double quotes.
			query.append(fileId).append(",'").append(escapeLiteral(String.valueOf(e.getVersion()), '\'')).append( "',\"").append(validateEntityName(e.getName()) ).append("\",\"").append(escapeLiteral(ofacListing, '"')).append("\",'");
			query.append(escapeLiteral(String.valueOf(e.getSourceList()), '\'')).append("'");

			// execute when its near to max limit
			if (query.length() > 30000) {
				verifyAndInsert(query.toString());
				query.setLength(0);
			}
		}

		if (query.length() > 0) {
			verifyAndInsert(query.toString());
			query.setLength(0);
		}

		//	Just like the inserting entities in the main holding table for
		// the current version, insert the deleted entities in the main table
		// for current version in the intermediate table.
		Set<Integer> deletedEntities = parser.getDeletedEntities();
		
		log("Entities removed in new file >> " + deletedEntities.size());

		// delayed commit for large numbers of deletions
		if (deletedEntities.size() > 1000)
			query.append("set delayed_commit on\n");
		
		for (Integer entity:deletedEntities) {

			query.append("\nEXEC BL_InsertBLGWLEntityDelTemp ").append(entity);

			if (query.length() > 30000) {
				verifyAndInsert(query.toString());	
				query.setLength(0);
			}
		}
		

		if (deletedEntities.size() > 1000)
			query.append("set delayed_commit off\n");

		if (query.length() > 0) {
			verifyAndInsert(query.toString());	
			query.setLength(0);
		}
		
		// Counts only rows of the current login. A mismatch aborts before any stop descriptor is
		// inserted.
		sql.execute("Select ISNULL(count(*),0) from BLGWLEntityDeleteTemp WHERE SUserId = suser_id()");
		
		log("total delets = " + deletedEntities.size() + ", sql.getColumn(1) = " + sql.getColumn(1));
		if (Integer.parseInt(sql.getColumn(1)) != deletedEntities.size())
			throw new Exception("Count mismatch in data in BLGWLEntityDeleteTemp.. Can not proceed!!");


		log(" processing StopDescriptors!!! ");
		if (!processStopDescriptors(stopDescriptors))
			throw new Exception("Count mismatch in data in BLGWLStopDescriptorEntityTemp.. Can not proceed!!");
		if (!processSynonyms(keySynonyms))
			throw new Exception("Count mismatch in data in BLGWLSynonymTemp.. Can not proceed!!");
		if (!processGroups(groupEntities))
			throw new Exception("Count mismatch in data in BLGWLEntityGroupTemp.. Can not proceed!!");
		log("Entries inserted !");
	}

	/**
	 * <p>In the dictionary database, only the characters [a-z,A-Z] and [0-9] are 
	 * kept for processing, the other characters are replaced by whitespace and
	 * runs of whitespace are collapsed.</p>
	 * @param name
	 * @return checked name
	 */
	private String validateEntityName(String name)
	{
		if (null != name)
		{
			// Example: "O'Brien & Co." becomes "O Brien Co" after replacing, collapsing and
			// trimming.
			name = name.replaceAll("[^a-zA-Z0-9\\s]"," ").replaceAll("\\s+"," ");
		}
		return name.trim();	
	}

	/**
	 * <p>Doubles every occurrence of the given quote character so that the value can be
	 * placed inside a literal delimited by that character.</p>
	 * @param value the text
	 * @param quote the literal delimiter
	 * @return the text for use inside the literal
	 */
	private static String escapeLiteral(String value, char quote)
	{
		if (value == null)
			return null;
		String q = String.valueOf(quote);
		// Example: "O'Neil" with a single quote gives "O''Neil". Callers wrap fields in
		// String.valueOf, so a null field arrives here as the text null.
		return value.replace(q, q + q);
	}

	private void verifyAndInsert(String insert) throws Exception {

		// The batch is tried as is first. If it fails, every character that ISO-8859-1 cannot
		// encode is replaced by a space, and the batch is retried once. Length and positions stay
		// the same: "Łódź" becomes " ód ". A second failure throws with the full cleaned text.
		if (!sql.execute(insert)) {
			CharsetEncoder csEncoder = Charset.forName("ISO-8859-1").newEncoder();

			// replace characters that can not be encoded in ISO-8859-1 by spaces and retry
			char[] insertChars = insert.toCharArray();
			// canEncode throws IllegalStateException while an encoding operation is in progress,
			// so the encoder is put back into its reset state first.
			csEncoder.reset();
			for (int x=0; x<insert.length(); x++) {
				if (!csEncoder.canEncode(insertChars[x])) {
					insertChars[x] = ' ';
				}
			}
			if (!sql.execute(new String(insertChars))) {
				throw new Exception("Could not execute query " + new String(insertChars));
			}
		}
	}

	/**
	 * <p>Processes the given stop descriptor vector</p>
	 * @param sdVector s d vector
	 * @return status
	 */
	private boolean processStopDescriptors(ArrayList<TFPXMLStopDescriptor> sdVector) {

		StringBuilder sb = new StringBuilder();
		// Ids are assigned from 1 in list order. Descriptor rows and their entity rows share the
		// id, and later queries join on StopId.
		int stopId = 1;

		// check if the passed vector have stop descriptors	
		if ((sdVector == null) || (sdVector.size() <= 0))
			throw new RuntimeException("Invalid stop descriptors while sending stream data !!");

		int totalSDs = sdVector.size(), totalInserts = 0;

		log("Processing stop descriptors >> " + totalSDs);

		for (TFPXMLStopDescriptor tfpsd:sdVector) {

			ArrayList<Integer> entities = tfpsd.getEntitiesAssociated();

			// just double check that there can not be an empty stw
			if (entities.isEmpty())
				throw new RuntimeException("No entities passed for descriptor " + tfpsd.getStopCombinationText());

			// The setting is appended before every descriptor. A flushed batch can therefore hold
			// it several times, while the off statement is added only once, after the loop.
			sb.append("set delayed_commit on\n");
			 sb.append(" EXEC BL_InsertBLGWLStopDescrTemp ").append(stopId).append(",'").append(escapeLiteral(String.valueOf(tfpsd.getStopCombinationText()), '\'')).append("'");

			for (Integer entity:entities) {
				totalInserts++;
				sb.append("\nEXEC BL_InsertBLGWLStopDeEntityTemp ").append(stopId).append(",").append(entity);
			}

			// Flushed after a whole descriptor, so a descriptor and its entities are never split
			// across batches. Progress is logged only when the flush falls on a multiple of 50.
			if (sb.length() > 100000) {

				if (stopId % 50 == 0)
					log("SD processed " + stopId);

				if (!sql.execute(sb.toString())) {			
					throw new RuntimeException("Could not execute sql query " + sb);
				}
				sb.setLength(0);
			}
			stopId++;
		}
		sb.append("\nset delayed_commit off");
		if (!sql.execute(sb.toString()))
			throw new RuntimeException("Could not execute sql query " + sb);

		sql.execute("Select ISNULL(count(*),0) from BLGWLStopDescriptorEntityTemp WHERE SUserId = suser_id()");
		log("totalInserts = " + totalInserts + ", sql.getColumn(1) = " + sql.getColumn(1));
		// A mismatch is logged and reported as false, not thrown.
		if (Integer.parseInt(sql.getColumn(1)) != totalInserts) {
			log("Count mismatch in data in BLGWLStopDescriptorEntityTemp.. Can not proceed!!");
			return false;
		}

		log("Processing stop descriptors finished");
		return true;
	}


	/**
	 * <p>the syn tags are part of the dictionary and the rules associated..but these sets are not 
	 * updatable, this table is inserted for processing the rules and if a synonym is provided in 
	 * the rule, the rule gets expanded into multiple rules.</p>
	 * @param keySynonyms key synonyms
	 * @return false if the inserted count does not match
	 */
	private boolean processSynonyms(HashMap<String,ArrayList<String>> keySynonyms) throws Exception {

		log("Processing synonyms " + keySynonyms.size());
		StringBuilder sb = new StringBuilder("set delayed_commit on\n");
		int totalInserts = 0;

		// A key with no text is rejected before its synonyms are appended. The length check runs
		// after each key, so one key's synonyms stay in one batch.
		for(String s:keySynonyms.keySet()) {

			//check if token is valid, since a constriant is enabled on that. simple check
			if((s == null) || (s.length() == 0))
				throw new IOException("Invalid token in synonym table while sending stream data " + s);

			ArrayList<String> synonyms = keySynonyms.get(s);

			for(String word:synonyms){
				totalInserts++;
				sb.append("\nEXEC BL_InsertGWLSynonymTemp '").append(escapeLiteral(s, '\'')).append("','").append(escapeLiteral(word, '\'')).append("'");
			}

			if (sb.length() > 50000) {
				if (!sql.execute(sb.toString()))
					throw new Exception("Could not save in database BL_InsertGWLSynonymTemp ");
				sb.setLength(0);
			}
		}

		sb.append("\nset delayed_commit off");
		if (!sql.execute(sb.toString()))
			throw new Exception("Could not execute sql query " + sb);

		sql.execute("Select ISNULL(count(*),0) from BLGWLSynonymTemp WHERE SUserId = suser_id()");

		log("totalInserts = " + totalInserts + ", sql.getColumn(1) = " + sql.getColumn(1));
		if (Integer.parseInt(sql.getColumn(1)) != totalInserts) {
			log("Count mismatch in data in BLGWLSynonymTemp.. Can not proceed!!");
			return false;
		}

		return true;
	}


	private boolean processGroups(HashMap<Integer,ArrayList<Integer>> entities) throws Exception {

		log("Processing groups ");
		int totalInserts = 0;
		StringBuilder sb = new StringBuilder("set delayed_commit on\n");

		for(Integer group:entities.keySet()){

			//check if token is valid, since a constriant is enabled on that. simple check
			if((group == null) || (group <= 0))
				throw new IOException("Invalid token in synonym table while sending stream data " + group);

			ArrayList<Integer> entityList = entities.get(group);

			for(Integer entity:entityList){
				totalInserts++;
				sb.append("\nEXEC BL_InsertGWLEntityGroupTemp ").append(group).append(",").append(entity);
			}

			if (sb.length() > 75000) {
				if (!sql.execute(sb.toString()))
					throw new Exception("Could not save in database BL_InsertGWLEntityGroupTemp ");
				sb.setLength(0);
			}
		}

		sb.append("\nset delayed_commit off");
		if (!sql.execute(sb.toString()))
			throw new Exception("Could not execute sql query " + sb);

		sql.execute("Select ISNULL(count(*),0) from BLGWLEntityGroupTemp WHERE SUserId = suser_id()");

		log("totalInserts = " + totalInserts + ", sql.getColumn(1) = " + sql.getColumn(1));
		if (Integer.parseInt(sql.getColumn(1)) != totalInserts) {
			log("Count mismatch in data in BLGWLEntityGroupTemp.. Can not proceed!!");
			return false;
		}

		return true;
	}

	private void loadNewStopDescriptor () throws Exception {
		log("Logging new stop descriptors ");

		newStopCombinations.clear();
		if (!sql.execute("SELECT B.EntityNumber,A.StopCombination FROM BLGWLStopDescriptorTemp a , BLGWLStopDescriptorEntityTemp b " +
						"WHERE a.SUserId = b.SUserId AND a.StopId = b.StopId AND a.SuserId = suser_id() " +
						"AND NOT EXISTS( SELECT * FROM BLGWLStopDescriptorEntity d, BLGWLStopDescriptor e " +
						"WHERE b.EntityNumber = d.EntityNumber AND d.stopid = e.stopId and A.StopCombination = e.StopCombination )")) {
			alertUsers("Could not load new stop combinations!!",true);
		}
		while (!sql.eoq()) {
			// Keyed by the trimmed, uppercased combination. When a combination has several new
			// entities, only the entity of the last row read is kept.
			newStopCombinations.put(sql.getColumn(2).trim().toUpperCase(),new Integer(sql.getColumn(1)));
			sql.skip();
		}

		log("New stop combinations " + newStopCombinations.size());

		//get the existing entities and put them in the HM
		exactMatchSCEntities.clear();

		// Rows come ordered by stop id, then entity number, so rows for one combination are
		// adjacent. Each run becomes one comma list, with the leading comma cut off. For example,
		// rows (ABC,5), (ABC,9), (XYZ,3) give ABC -> "5,9" and XYZ -> "3". If stop is still empty
		// after the loop, no row was read and nothing is stored.
		String stop = "";
		boolean first = true;
		StringBuilder entities = new StringBuilder();
		if (!sql.execute("select a.stopcombination,b.entityNumber from BLGWLStopDescriptorTemp a, BLGWLStopDescriptorEntityTemp b " +
					"where exists (select * from bltfpexactmatch b where a.stopcombination = b.stopcombination) " +
					"AND a.SuserId = suser_id() AND b.SuserId = A.SUserId and a.stopid = b.stopid order by a.stopid,b.entityNumber")) {
			alertUsers("Error in checking exact match disable query",true);
		}
		while (!sql.eoq()) {
			if (first) {
				first = false;
				stop = sql.getColumn(1).trim().toUpperCase();
				entities.append(",").append(sql.getColumn(2).trim());
			} else if (stop.equals(sql.getColumn(1).trim().toUpperCase())) {
				entities.append(",").append(sql.getColumn(2).trim());
			} else {
				exactMatchSCEntities.put(stop,entities.toString().substring(1));
				entities.setLength(0);
				stop = sql.getColumn(1).trim().toUpperCase();
				entities.append(",").append(sql.getColumn(2).trim());
			}
			sql.skip();
		}

		if (stop.length() > 0)
			exactMatchSCEntities.put(stop,entities.toString().substring(1));
	}
	
	private static SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss SSS a");
	
	private static void log (String s) {	
		BlackListProcessor.log("TFPXMLFileProcessor >> " + s + " >> " + (formatter.format(new Date())));
	}
	
	
	/**
	 * Option for reference generation, this method returns TFP option.
	 * @return the option
	 */
	@Override
	public String getOption() {
		return "2222249";	
	}
	
	/**
	 * Option for reference generation, updates the exclusions and saves the file upload details.
	 * Alerts the users if the generation fails.
	 * @param ref the reference
	 * @param date date of reference
	 */
	@Override
	public void generate(int ref, String date) { 
		log("Reference : "+ ref+ " , Date : "+date);
		
		try {
			updateExclusionDatabase();

			if (fileUploadComments.length() == 0)
				fileUploadComments.append("No fuzzy token or exact match stop combination disabled.");
		
			if (!sql.execute("Delete BLCFACFileTemp"))
				log("Query failed Delete BLCFACFileTemp");
			
			// Single quotes are turned into backticks so the literals stay closed.
			String query = "INSERT BLCFACFileTemp(FileId, Comments, ExtractSummary, RMARevoked) SELECT "+fileId + ",'" + 
				fileUploadComments.toString().replaceAll("'", "`")+"\nReference : "+ ref + ", Date : "+date + "','" +
				parser.getExtractsummary().replaceAll("'","`") + "','" + rmaRevoked + "'";
			System.out.println("query = " + query);
			if (!sql.execute(query))
				log("Query failed " + query);
			
			// Cleared after the insert so the next reference starts with no comments.
			fileUploadComments.setLength(0);
			if (!sql.execute("INSERT E_2222249 ( FileId ) SELECT " + fileId))
				alertUsers("Failed to INSERT E_2222249");
		} catch (Exception e) {
			e.printStackTrace();
			alertUsers("Unable to generate reference " + ref + " , file id " + fileId);
			throw new RuntimeException("Unable to generate reference " + ref, e);
		}
		
		log("File uploading completed successfully!!");
	}
	
	/**
	 * logs a message
	 * @param o  text message.
	 * @param more boolean 
	 */
	public void message(Object o,boolean more) { 
		log(o.toString()); 
	}
	
	private StringBuilder fileUploadComments = new StringBuilder();

	/**
	 * Grows during updateExclusionDatabase and is written into the BLCFACFileTemp row.
	 */
	private String rmaRevoked = "0"; 
	
	/**
	 * <p> Main method to check for the valid disable matches if any for the exclusion tokens</p>
	 * @throws java.lang.Exception
	 */  
	private void updateExclusionDatabase () throws Exception {
		log("Processing exclusions ");
		
		// Must run first: newStopCombinations and exactMatchSCEntities are read by every step
		// below.
		loadNewStopDescriptor();

		sql.execute("SELECT Token, TokenId from BLExclusionToken WHERE Status = 0 ");

		ExclusionText ex;

		// Inserts go through a second SQL object. This keeps the result set being walked on sql
		// from being replaced by the insert.
		SQL tSQL = new SQL();
		while (!sql.eoq()) {					
			ex = new ExclusionText();
			ex.setExclusionText(sql.getColumn(1).trim());
			ex.setEntityNumber(sql.getResult().getInt(2));

			ArrayList<Integer> inserted = new ArrayList<Integer>();
			for (String sc:newStopCombinations.keySet()) {
				Integer entity = newStopCombinations.get(sc);
				if (ex.matches(sc) && !inserted.contains(entity)) {
					exclusionDBupdated = true;
					inserted.add(entity);
					log(ex.getExclusionText() + " Exclusion Disabled, Token Id ( " + ex.getEntityNumber() +
							"), for tokens " + sc + " and entity = " + entity);
					
					tSQL.execute(" INSERT E_2222245 ( TokenId , FileID , DictionaryId , EntityNumber , Status , Action ) " +
							" SELECT " + ex.getEntityNumber() + "," + fileId + " , 1 , " + entity + ", 0 , 1 ");
				}
			}
			sql.skip();
		}
		
		//code for exact match tokens...check if stop combination and the entities associated is same
		sql.execute("SELECT distinct STOPCombination, Entities from BLTFPExactMatch A WHERE A.Status = 0");
		
		while (!sql.eoq()) {
			String sc = sql.getColumn(1).trim().toUpperCase();
			String entities = sql.getColumn(2).trim();

			// The stored Entities text is compared as a whole string with the list built from the
			// new data. Order and spacing therefore matter. A combination that no longer appears
			// in the new data is disabled as well.
			if ((exactMatchSCEntities.get(sc) == null) || (!exactMatchSCEntities.get(sc).equals(entities))) {

				if (exactMatchSCEntities.get(sc) == null) {
					log("Could not get active stop combination entities..  disabling " + sc);
					fileUploadComments.append("Could not get active stop combination entities..  disabling ").append(sc).append("\n");
				} else {
					log("Exact match exclusion disabled for token " + sc);
					fileUploadComments.append("Exact match rule for ").append(sc).append(" is disabled due to entity updates.\n");
				}

				tSQL.execute(" INSERT E_2222358(StopCombination,MatchText,Action,Status,Entities) SELECT '" + escapeLiteral(sc, '\'') + "','',4,1,'" + escapeLiteral(entities, '\'') + "'"); 
			}
			sql.skip();
		}		

		// checking for match text overriding rules
		log("Checking for match text overriding rules");
		sql.execute("SELECT MatchText, MatchRule,Entities FROM BLTFPMatchTextOverrideRule A WHERE A.Status = 0");

		HashMap<String,String> processedMatchTexts = new HashMap<String,String>();

		while (!sql.eoq()) {
			String matchText = sql.getColumn(1).trim().toUpperCase();
			String matchRule = sql.getColumn(2).trim();
			String entities = sql.getColumn(3).trim();
			sql.skip();
			
			// Only the first row for a match text is checked against the new data. Later rows with
			// the same text are skipped if that text was ALLMATCHED. Otherwise they are disabled
			// with status 1, even when the first row only had removals.
			if (processedMatchTexts.get(matchText) != null) {
				if (processedMatchTexts.get(matchText).equals("ALLMATCHED"))
					continue;

				log("Exact match exclusion disabled for rule " + matchRule + ", matchText= " + matchText);
				tSQL.execute("INSERT E_2222168( MatchText,MatchRule,Action,Status,Entities) SELECT '" + escapeLiteral(matchText, '\'') + "','" + 
						escapeLiteral(matchRule, '\'') + "','E',1,'" + escapeLiteral(entities, '\'') + "'" );
				continue;
			}

			String newEntities = getMatchTextEntityList(matchText);

			if (entities.equals(newEntities)) {
				processedMatchTexts.put(matchText,"ALLMATCHED");
				continue;
			} 

			// so the entity issue is not equal

			boolean added = false;
			String[] existing = entities.split(",");
			String[] uploading = newEntities.split(",");
			List<String> existingList = Arrays.asList(existing);
			List<String> uploadingList = Arrays.asList(uploading);

			// A rule is disabled only if the upload brings an entity the rule did not list. For
			// example, existing "5,9" and new "5" is removals only: the rule stays active with the
			// new list and status 0. New "5,12" adds 12, so the rule is disabled with status 1.
			for (String e:uploadingList) {
				if (existingList.indexOf(e) == -1) {
					added = true;
					break;
				}
			}

			if (added) {
				log("Match text disabled >> " + matchText);
				fileUploadComments.append("\nExact match rule for ").append(matchText).append(" is disabled due to entity updates.");
				processedMatchTexts.put(matchText,newEntities);
				tSQL.execute("INSERT E_2222168( MatchText,MatchRule,Action,Status,Entities) SELECT '" + escapeLiteral(matchText, '\'') + "','" + 
						escapeLiteral(matchRule, '\'') + "','E',1,'" + escapeLiteral(entities, '\'') + "'" );
			} else {
				log("\n Only removals for " + matchText + "\nnew=" + newEntities + "\nexisting =" + entities);
				tSQL.execute("INSERT E_2222168( MatchText,MatchRule,Action,Status,Entities) SELECT '" + escapeLiteral(matchText, '\'') + "','" + 
						escapeLiteral(matchRule, '\'') + "','E',0,'" + escapeLiteral(newEntities, '\'') + "'" );
				processedMatchTexts.put(matchText,"");
			}
		}


		log("Done with match text processing ...Checking for match text entity name match");
		sql.execute("SELECT MatchText, Entities from BLGWLNameMatchTextOverride A WHERE A.Status = 0");

		while (!sql.eoq()) {
			String matchText = sql.getColumn(1).trim().toUpperCase();
			String entities = sql.getColumn(2).trim();
			sql.skip();

			String newEntities = getNameMatchTextNewEntityList(matchText);

			// null for a match text of more than two words, which this check does not cover
			if (newEntities == null || entities.equals(newEntities)) 
				continue;

			// so the entity issue is not equal

			boolean added = false;
			String[] existing = entities.split(",");
			String[] uploading = newEntities.split(",");
			List<String> existingList = Arrays.asList(existing);
			List<String> uploadingList = Arrays.asList(uploading);

			for (String e:uploadingList) {
				// Splitting an empty string gives one empty element. Skipping empty elements keeps
				// an empty new list from counting as an added entity.
				if (!e.isEmpty() && (existingList.indexOf(e) == -1)) {
					added = true;
					break;
				}
			}

			if (added && newEntities.isEmpty())
				throw new RuntimeException(newEntities + "..Can not have new empty and disable for matchText " + matchText );

			if (added) {
				fileUploadComments.append("\nMatch text - Entity Name rule for ").append(matchText).append(" is disabled due to entity updates.");
				tSQL.execute("INSERT E_2222199( MatchText, Action,Status,Entities) SELECT '" + escapeLiteral(matchText, '\'') + "','E',1,'" + 
						escapeLiteral(newEntities, '\'') + "'" );
			}
		}
		
		sql.execute("SELECT Token, Status from BlacklistFuzzyExclusionToken A WHERE A.Status != 0");

		HashMap<String,Integer> whiteListWordsExisting = new HashMap<String,Integer>();
		// The inner loop drains every row, so the outer body runs only once.
		while (!sql.eoq()) {
			
			while (!sql.eoq()) {
				
				whiteListWordsExisting.put(sql.getColumn(1).trim(), Integer.parseInt(sql.getColumn(2).trim()) );
				sql.skip();
			}			
		}

		ArrayList<String> disabledTokens = new ArrayList<String>();
		HashMap<String,String> newTokens = new HashMap<String,String>();

		if (!newStopCombinations.isEmpty()) {
			for (String sc:newStopCombinations.keySet()) {
				// Each token maps to the combination it came from. A token found in several
				// combinations keeps the last one.
				StringTokenizer st = new StringTokenizer(sc,BlackListProcessor.TOKEN_SEPARATORS);
				while (st.hasMoreTokens())
					newTokens.put(st.nextToken().trim(),sc);
			}

			if ( !whiteListWordsExisting.isEmpty() && !newTokens.isEmpty() ){

				log(newTokens.size() + " New tokens are added... checking fuzzy exclusions...");

				for (String oldToken:whiteListWordsExisting.keySet()){
					for (String newToken:newTokens.keySet()){
						// Stops at the first matching new token, so each old token gets one
						// comment line.
						if (BlackListSearcherTFPFuzzySearch.checkFuzzyMatchLimited(oldToken,newToken)){
							if (!disabledTokens.contains(oldToken))
								disabledTokens.add(oldToken);
							fileUploadComments.append("\nFuzzy exclusion token ").append(oldToken).append(" is disabled due to ").append(newTokens.get(newToken));
							log("Exclusion token " + oldToken + " disabled due to " + newTokens.get(newToken));
							break;
						}
					}
				}
			}
			
			for (String token:disabledTokens)
				if (!sql.execute("INSERT E_2222162(Action,Token, Status) SELECT 'E','" + escapeLiteral(token, '\'') + "',0")) {
					fileUploadComments.append("\nDisable failed..........Contact IT. Token>>").append(token);
					log("Disable failed..........Contact IT. Token>>" + token);
				}
		}

		// Now, abbreviation tables ..check if the tokens are fuzzy matching/same as the new tokens
		sql.execute("SELECT Abbreviation from BLTFPAbbreviation A WHERE A.Status = 0");

		if (!sql.eoq()) {
			ArrayList<String> abbreviationExisting = new ArrayList<String>();
			
			while (!sql.eoq()) {
				abbreviationExisting.add(sql.getColumn(1).trim());
				sql.skip();
			}	

			// Key is the abbr and value is the action
			HashMap<String,Character> disableMap = new HashMap<String,Character>();

			if (!abbreviationExisting.isEmpty() && !newTokens.isEmpty()) {
				log("Checking abbreviations...");
	
				for (String oldToken:abbreviationExisting){
					for (String newToken:newTokens.keySet()) {
						// Exact equality is checked before the fuzzy match, so a token equal to a
						// new one is deleted (D), not disabled (A). Only the new token is
						// uppercased.
						if (newToken.toUpperCase().equals(oldToken)) {
							disableMap.put(oldToken,'D'); // D for delete
							fileUploadComments.append("\nAbbreviation token ").append(oldToken).append(" is deleted due to new token ").append(newTokens.get(newToken));
							log("Abbreviation token " + oldToken + " deleted due to " + newToken);
							break;
						} else if (BlackListSearcherTFPFuzzySearch.checkFuzzyMatchLimited(oldToken,newToken)){
							disableMap.put(oldToken,'A'); // A for Abbreviation disable
							fileUploadComments.append("\nAbbreviation token ").append(oldToken).append(" disabled due to fuzzy match with ").append(newTokens.get(newToken));
							log("Abbreviation token " + oldToken + " disabled due to " + newToken);
							break;
						}
					}
				}
			}
			
			for (String token:disableMap.keySet())
				if (!sql.execute("INSERT E_2222166(Action,Abbreviation,TFPToken, Status) SELECT '" + disableMap.get(token) + "','" + escapeLiteral(token, '\'') + "','',1")) {
					fileUploadComments.append("\nAbbreviation Disable failed..........Contact IT. Token ").append(token);
					log("Abbreviation disable failed..........Contact IT. Token>>" + token);
				}
		}

		//now, check for BIC codes of all the existing RMA banks against each BIC
		
		String query = "select DISTINCT a.stopcombination from BLGWLStopDescriptorTemp a, BLGWLStopDescriptorEntityTemp b " +
			"where b.suserid = suser_id() and b.SuserId = A.SUserId " +
			"and a.stopid = b.stopid and char_length(a.stopcombination) BETWEEN 8 AND 12 " +
			"and a.stopcombination LIKE '%[A-Z][A-Z][A-Z][A-Z][A-Z][A-Z][0-9A-Z][0-9A-Z]%' " +
			"and (exists (select * from BLGWLEntityTemp c where b.suserid = c.suserid and b.entitynumber = c.entitynumber and C.EntityType = 5) " +
			"or exists (select * from BLGWLEntity c where b.entitynumber = c.entitynumber and C.EntityType = 5))";

		if (!sql.execute(query))
			throw new RuntimeException("Errorr in querry!!");

		log( sql.eoq() + " << checking BIC codes of RMA institutions q = " + query);
		ArrayList<String> stopCombos = new ArrayList<String>();
		HashMap<Integer,String> disabledInst = new HashMap<Integer, String>(800);
		
		while (!sql.eoq()) {
			stopCombos.add(sql.getColumn(1).toUpperCase().trim());
			sql.skip();
		}
		
		log("stopCombos.size = " + stopCombos.size());
		// The BIC is cut to its first 8 characters and searched inside each combination. For
		// example, ABCDEFGH matches ABCDEFGHXXX.
		if (sql.execute("select HeadOffice, convert(char(8), BICCode) from FMFIOfficeRMA A, FMFIOffice B "+
				"Where A.status & 1025 != 0 AND HeadOffice = InstitutionId") && !sql.eoq()) {

			while (!sql.eoq()) {
				String bic = sql.getColumn(2).trim().toUpperCase();
				for (String oldToken:stopCombos) {
					// Each head office is revoked at most once, by the first combination that
					// matches.
					if (oldToken.contains(bic) && !disabledInst.containsKey(Integer.parseInt(sql.getColumn(1).trim()))) {
						disabledInst.put(Integer.parseInt(sql.getColumn(1).trim()),bic);
						rmaRevoked += "," + sql.getColumn(1).trim();
						fileUploadComments.append("\nRMA revoked due to ").append(bic).append(" matching with ").append(oldToken);
						log("RMA revoked due to " + bic + " matching with " + oldToken);
						break;
					}
				}
				sql.skip();
			}

			log("RMA disabledInst.>>" + disabledInst.size());
			for (Integer inst:disabledInst.keySet())	{
				query = "INSERT E_2222180 (HeadOffice,Action, DDReviewedDate, StatusDate, ExpiryDate, Status ) SELECT HeadOffice,2,DDReviewedDate, " +
					"StatusDate, ExpiryDate,0 FROM FMFIOfficeRMA WHERE headOffice = " + inst;
				if (!sql.execute(query)) {
					fileUploadComments.append("\nRMA Disable failed..........Contact IT. Inst ").append(inst);
					log("RMA disable failed..........Contact IT. inst>>" + inst);
					throw new RuntimeException("RMA disable failed!! q = " + query);
				}
			}
		} else
			throw new RuntimeException("Errorr in bic querry!!");
	}

	/**
	 * Loaded only while null and never reset by this class.
	 */
	private static HashMap <Integer,String> blNewEntityList;

	private static void loadNewEntityNames ()
	{
		blNewEntityList = new HashMap<Integer,String>(120);

		SQL sql = new SQL();
		if (!sql.execute("SELECT EntityNumber, Name FROM BLGWLEntityTemp WHERE SUserId = suser_id()") || sql.eoq())
			throw new RuntimeException("Could not load new entities for searching !!! ");

		while(!sql.eoq()) {
			int entityNumber = new Integer(java.lang.Integer.parseInt(sql.getColumn(1)));
			blNewEntityList.put(entityNumber, getAlphaNumeric(sql.getColumn(2)));
			sql.skip();
		}
	}
	
	private static String getAlphaNumeric (String s)
	{
		// Uppercases, turns other characters into spaces and drops one-character tokens. For
		// example, "Al-Noor Co. A" becomes "AL NOOR CO".
		s = s.trim().toUpperCase().replaceAll("[^A-Z0-9\\s]"," ").replaceAll("\\s+", " ").trim();
		StringTokenizer st = new StringTokenizer(s," ");
		StringBuilder sb = new StringBuilder();

		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if(token!=null && token.trim().length()>1)
			{
				sb.append(token.trim());
				sb.append(" ");
			}
		}
		
		return sb.toString().trim();
	}

	private String getNameMatchTextNewEntityList (String matchText) {	

		if (blNewEntityList == null)
			loadNewEntityNames();
		
		matchText = getAlphaNumeric(matchText);

		String[] words = matchText.split(" ");

		// More than two words returns null. One word forms no pair and yields "". Two words are
		// searched as an adjacent pair in each entity name.
		if ((words == null) || (words.length > 2)){
			System.out.println("words length mismatch!!!= " + words.length + "  in matchText " + matchText);
			return null;
		}

		ArrayList<Integer> v = new ArrayList<Integer>();

		String sourceSubset = "";
		
		for (int i=0; i < (words.length - 1); i++)
		{
			sourceSubset = words[i] + " " + words[i+1];

			for (int entity:blNewEntityList.keySet())
			{
				String entityTitle = blNewEntityList.get(entity);

				if (entityTitle.contains(sourceSubset))
					v.add(entity);
			}
		}
		
		if (v.isEmpty())
			return "";

		// Sorted so the comma list can be compared with stored Entities text.
		Collections.sort(v);
		
		StringBuilder text = new StringBuilder();
		
		for (int i:v)
			text.append(",").append(i);
		
		return text.toString().substring(1);
	}
	
	private String getMatchTextEntityList(String matchText) {	

		SQL sql = new SQL();
		StringBuilder query = new StringBuilder("Select distinct entitynumber from BLGWLStopDescriptorEntityTemp " +
				"where Suserid = suser_id() AND stopid in (select stopId from BLGWLStopDescriptorTemp where Suserid = suser_id()");
		StringBuilder text = new StringBuilder();
		
		String[] matchTokens = matchText.split("\\s+");

		for (String token:matchTokens) {
			if (token.length() == 0)
				continue;
			token = escapeLiteral(token, '\'');
			// Each token must appear as a whole word in the combination: equal to it, at the
			// start, at the end or in the middle. All tokens are ANDed.
			query.append(" AND (StopCombination like '").append(token).append("' or StopCombination like '").append(token).append(" %' or StopCombination like '% ").
				append(token).append("' or StopCombination like '% ").append(token).append(" %') ");
		}
		
		// Closes the subquery opened above. Ordering by entity number gives a sorted list.
		sql.execute(query.toString() + ") order by entityNumber");
		
		if (sql.eoq())
			return "";

		while (!sql.eoq()) {
			text.append(",");
			text.append(sql.getColumn(1).trim());
			sql.skip();
		}

		return text.toString().substring(1);
	}
	
	/**
	 * Stops processing for a specified period of time
	 * @throws java.lang.Exception
	 */
	private void waitForAWhile () throws Exception {
		Thread.currentThread();
		Thread.sleep(A_WHILE);
	}

	/**
	 * <p>Shutsdown the black listing thread involved in searching. </p>
	 */ 	
	private void doShutDown () {
		if(processor != null)
			processor.doShutdown();
	}

	/**
	 * <p>sets the stop requested boolean flag</p>
	 */
	public void setStopRequested() {
		stopRequested = true;
	}

	/**
	 * <p> Alerts the users via the database and throws a runtime exception if stop is set.</p>
	 * @param s s 
	 * @param stop stop
	 */
	public static final void alertUsers(String s, boolean stop){
		// With stop set this always throws after alerting. loadNewStopDescriptor relies on this to
		// halt when a query fails.
		alertUsers(s);
		if (stop)
			throw new RuntimeException(s);
	}

	/**
	 * <p> Alerts the users via the database. </p>
	 * @param s s 
	 */
	public static final void alertUsers(String s){

		log(s);
		// Done if sql is not shared for alerting...
		SQL sql = new SQL();
		if (!sql.execute("EXEC FM_UpdateBLStatus @UploadError = 1"))
			log("Failed to alert users!!!");
	}

	/**
	 * <p>Polls for an unprocessed file, parses it and runs the transaction. Stops after a file
	 * has been processed or after too many failed attempts.</p>
	 */
	@Override
	public void run()
	{
		log("Running the parse thread ! ");

		int numberOfFailedAttempts = 0;

		while(!stopRequested)
		{
			try
			{
				checkFileUnprocessed();

				int fileId = getFileId();

				// if there is a file available for processing the
				// get the input stream
				if (fileId > 0)
				{
					dataInputStream = getFile(fileId);

					if (dataInputStream == null)
					{
						alertUsers("GWL database update processor failed.., please check logs !!");
						throw new RuntimeException("No file found for passed file Id ! ");
					}

					parseFile(dataInputStream,fileId);
					
					int tranStatus = 0;
					tranStatus = BlackListProcessor.makeTransaction(this);
					
					// Anything other than 1 counts as a failed attempt via the exception.
					if (tranStatus != 1)
					{
						alertUsers("GWL database update processor failed, please check logs !! tranStatus=" + tranStatus);
						throw new RuntimeException("Could not process file " + fileId + ",transaction failed to authorize ");
					}

					// Searchers are marked dirty only after the transaction returned 1.
					if (tfpDBupdated) {
						processor.markDirtyForASearcher(TFP_SHORTNAME);
						processor.markDirtyForASearcher(OFAC_DB_SHORTNAME);
					}
					if (exclusionDBupdated) {
						processor.markDirtyForASearcher(EX_DB_SHORTNAME);
						log("Going for processing exclusion tokens disabled!!");
					}
				}
				else
				{
					waitForAWhile();
					continue;
				}
				break;
			}	
			catch (Exception e) 
			{
				e.printStackTrace();
				numberOfFailedAttempts++;

				// The 21st failure ends the loop. A processed file ends it earlier through the
				// break.
				if(numberOfFailedAttempts > MAX_NUMBER_OF_FAILED_ATTEMPTS)
				{
					setStopRequested();
					alertUsers("GWL database update processor failed due to repeated failures, please check logs !!");
					break;
				}
				continue;
			}
		}
		doShutDown();
	}

	// test method
	public static void main(String[] arg) {
		try {
			if(arg.length != 1) {	
				System.out.println("usage TFPXMLFileProcessor <CFACFileName>");
				return;
			}

			TFPXMLFileProcessor t = new TFPXMLFileProcessor();
			t.initialize();
			Thread t1 = new Thread(t);
			t1.start();
			t1.join();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
