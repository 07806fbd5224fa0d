/*
 * Downloads a zipped list extract from the given stream into CFACFile.zip in the working
 * directory, then reads five entries in a fixed order: ENTITY.XML through this class's own SAX
 * callbacks, STOPDESC.XML, GROUP.XML and SYNONYMS.XML through their own parser classes, and
 * extractsummary.txt as UTF-8 text. The constructor first loads every stored EntityNumber and
 * Version from BLGWLEntity and then runs the whole parse, so every getter is filled once
 * construction returns. During the entity pass, each entity met is removed from that version map,
 * and only entities whose version is new or changed are collected. The ids left in the map
 * afterwards are therefore the stored entities that the file no longer lists.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import comet.SQL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TFPXMLParser extends DefaultHandler 
{
	private InputStream input  = null;
	
	static String tokenSeparators = BlackListProcessor.TOKEN_SEPARATORS;

	private ArrayList<TFPXMLEntity>  		entityTable = new ArrayList<TFPXMLEntity>();
	/**
	 * Stored entity number to version string, loaded before parsing and pruned as ENTITY.XML names
	 * each entity; initial capacity is 75000.
	 */
	private HashMap<Integer,String> 	    existingEntityVersion = new HashMap<Integer, String>(75000);
	
	private ArrayList<TFPXMLStopDescriptor> stopDescriptorVector;
	private HashMap<Integer,ArrayList<Integer>> groupEntitiesMap;
	private HashMap<String,ArrayList<String>>   keySynonymsMap;
	
	private Date creationDate =null;
	
	/**
	 * Text gathered since the last start tag: reset in startElement and appended to in characters,
	 * so at an end tag it holds that element's text when the element has no children.
	 */
	private String				tmpValue;
	private String                          extractsummary;
	/**
	 * Entity being built; it is only set, and only written to, while modifiedEntity is true.
	 */
	private TFPXMLEntity                    tmpEntity;
	/**
	 * Becomes true at the start tag of an entity whose version is new or changed, and false at one
	 * whose version is unchanged; it gates all field capture in endElement.
	 */
	private boolean							modifiedEntity = false;

	/**
	 * One connection wrapper shared by the constructor's load query and the version update in
	 * endElement.
	 */
	private SQL sql = new SQL();
	
	public TFPXMLParser(InputStream ip) throws Exception 
	{
		input = ip;
		
		// The load must succeed before parsing, because the version map decides which entities are
		// collected; without it every entity would count as new.
		if(sql.execute("SELECT EntityNumber, Version FROM BLGWLEntity"))
		{
			while(!sql.eoq())
			{
				// Column 1 must hold an integer; any other value throws NumberFormatException from
				// the constructor.
				existingEntityVersion.put(Integer.parseInt(sql.getColumn(1)), sql.getColumn(2));
				sql.skip();
			}
		}
		else
		{
			throw new RuntimeException("SQL Failed!!! TFPXMLParser initiation!!");
		}
		
		// Parsing runs inside the constructor, so a parse failure means no parser object is
		// returned.
		parse();
	}
	
	
	public String getExtractsummary() {
		return extractsummary;
	}
	
	public ArrayList<TFPXMLStopDescriptor> getStopDescriptorVector()
	{
		return stopDescriptorVector;
	}
	
	public HashMap<Integer,ArrayList<Integer>>  getGroupEntitiesMap()
	{
		return groupEntitiesMap;
	}
	
	public HashMap<String,ArrayList<String>> getKeySynonymsMap()
	{
		return keySynonymsMap;
	}

	public ArrayList<TFPXMLEntity> getEntities()
	{
		return entityTable;
	}
	
	public Set<Integer> getDeletedEntities()
	{
		// Only meaningful after construction: this is a live key view of the map, holding the
		// stored entity numbers that ENTITY.XML did not mention.
		return this.existingEntityVersion.keySet();
	}
	
	public Date getCreationDate()
	{
		return creationDate;
	}
	private SimpleDateFormat formatter =  new SimpleDateFormat("hh:mm:ss SSS a");;
	
	/**
	 * Requires exactly 14 characters in the yyyyMMddHHmmss layout; any other length throws before
	 * parsing is attempted.
	 */
	public Date getCreationDate(String s) throws ParseException
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		if(s.length()!=14)
			throw new RuntimeException("Invalid date in header !!");
		return df.parse(s);
	}
	
	private void log(String s)
	{
		BlackListProcessor.log(getClass().getSimpleName() + " >> " + s + " >> " + formatter.format(new Date()));
	}
	
	private void parse() throws Exception
	{
		// A relative path, so the copy lands in the process working directory; a leftover copy is
		// deleted first, and a failed delete stops the run.
		File outputFile = new File("CFACFile.zip");
		
		if(outputFile.exists())
		{
			log("Deleting existing file with length "+outputFile.length());
			if(!outputFile.delete())
			{
				log("Failed to delete the file!!!");
				throw new RuntimeException("Failed to delete existing file");
			}
		}
		
		byte[] buf = new byte[1024]; 
		try (FileOutputStream fos = new FileOutputStream(outputFile))
		{
            int len; 
            // Copies the stream in 1 KB chunks until read reports end of stream; the input stream
            // itself is not closed here.
            while ((len = input.read(buf)) > 0)
            { 
            	fos.write(buf, 0, len); 
            }
		}
        
        log("File downloaded to "+outputFile.getAbsolutePath()+" File length "+outputFile.length());
        
        // Entry names are matched exactly. Any required entry that is missing throws, but only
        // after the earlier entries have been processed.
        // closing the zip closes the entry streams read from it
        try (ZipFile zipFile = new ZipFile(outputFile))
        {
            ZipEntry 		zipEntity   = zipFile.getEntry("ENTITY.XML");
        
            if(zipEntity==null)
            	throw new RuntimeException("Failed to get entity.xml!!");
        
            InputStream is = zipFile.getInputStream(zipEntity);

			SAXParserFactory 	factory   = SAXParserFactory.newInstance();
			// external entities and DTDs are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser 			parser    = factory.newSAXParser(); 
			// Drives startElement, characters and endElement below, which fill entityTable and
			// prune existingEntityVersion.
			parser.parse(is, this);
		
			// check "new" entities only...
			if(this.entityTable.isEmpty())
			{
				// An empty table only raises an alert and a log line; the remaining entries are
				// still parsed.
				TFPXMLFileProcessor.alertUsers("No entity modifications in this file!!",false);
				log("System will fail to upload this file... IT please discard the entry!! Use BL_DeleteErrorFile");
			}
		
            zipEntity = zipFile.getEntry("STOPDESC.XML");
        
            if(zipEntity==null)
            	throw new RuntimeException("Failed to get STOPDESC.xml!!");
        
            is = zipFile.getInputStream(zipEntity);

            // Each sub-parser parses its entry inside its own constructor, so its result can be
            // read right away.
            TFPXMLParserStopDesc sdParser = new TFPXMLParserStopDesc(is);
            this.stopDescriptorVector = sdParser.getStopDescriptors();
            log("total stop desc = "+this.stopDescriptorVector.size());
        
            // parse group
            zipEntity = zipFile.getEntry("GROUP.XML");
        
            if(zipEntity==null)
            	throw new RuntimeException("Failed to get group.xml!!");
        
            is = zipFile.getInputStream(zipEntity);
        
            TFPXMLParserGroup groupParser = new TFPXMLParserGroup(is);
            this.groupEntitiesMap = groupParser.getGroupEntities();
        
            log("total groups = "+this.groupEntitiesMap.size());
        
            // parse synonyms
            zipEntity = zipFile.getEntry("SYNONYMS.XML");
        
            if(zipEntity==null)
            	throw new RuntimeException("Failed to get synonym.xml!!");
        
            is = zipFile.getInputStream(zipEntity);

            TFPXMLParserSynonyms synParser =  new TFPXMLParserSynonyms(is);
            this.keySynonymsMap = synParser.getKeySynonyms();
            log("total syns = "+this.keySynonymsMap.size());

            // parse extract summary
            zipEntity = zipFile.getEntry("extractsummary.txt");
        
            if(zipEntity==null)
            	throw new RuntimeException("Failed to get extractsummary.txt!!");
        
            // Decoded as UTF-8 whatever the platform default charset is.
            InputStreamReader in = new InputStreamReader(zipFile.getInputStream(zipEntity), "UTF-8");
        
            int bufferSize = 1024;
            char[] buffer  = new char[bufferSize];
            StringBuilder out = new StringBuilder();
            for (;;) 
            {
                // Appends exactly the count read each time and stops when read returns -1 at end
                // of stream.
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
            this.extractsummary = out.toString();
            System.out.println("extractsummary = "+this.extractsummary);
        }
	}
	
	
	public void startElement(String uri, String localName, String elementName, Attributes atts) throws SAXException 
	{
		tmpValue = "";
		
		if(elementName.equalsIgnoreCase("entity"))
		{
			// A missing or non-numeric id attribute makes Integer.parseInt throw
			// NumberFormatException, which aborts the parse.
			int 		entityNumber = Integer.parseInt(atts.getValue("id"));
			String 		version = atts.getValue("version"); 
			
			String 		oldVersion = this.existingEntityVersion.get(entityNumber);

			// Removed whether or not the version changed, so the keys that survive are exactly the
			// entities absent from the file.
			this.existingEntityVersion.remove(entityNumber);
			
			// Versions are compared as strings: stored "3" and file "3" skip the entity, while
			// file "4", or an id with no stored row, collects it; "3" and "03" count as different.
			if(oldVersion!=null && oldVersion.equals(version)) // no changes ... Do NOT get data
			{
				this.modifiedEntity = false;
			}
			else // new id or difference version... get atleast the ids
			{
				this.modifiedEntity = true;
				tmpEntity = new TFPXMLEntity();
				tmpEntity.setEntityNumber(entityNumber);
				tmpEntity.setVersion(version);
			}
		}
		else if(modifiedEntity && elementName.equals("sdf") && atts.getValue("name") != null)
			tmpEntity.setSdfText(atts.getValue("name"));
	}
	
	public void endElement(String uri, String localName, String element) throws SAXException 
	{
		if(modifiedEntity) // data is only kept for modified entities
		{
			// The entity is added at its end tag, after its child elements have set their fields.
			if(element.equals("entity"))
				entityTable.add(tmpEntity);
			else if(element.equals("name"))
				tmpEntity.setName(tmpValue);
			
			// Tags not listed below are ignored; listId and entityType text must be integers, or
			// NumberFormatException ends the parse.
			if(element.equals("title"))
				tmpEntity.setTitle(tmpValue);
			else if(element.equals("listId"))
	        	tmpEntity.setListId(Integer.parseInt(tmpValue));
	        else if(element.equalsIgnoreCase("entityType"))
	            tmpEntity.setEntityType(Integer.parseInt(tmpValue));
	        else if(element.equals("createdDate"))
	        	tmpEntity.setCreatedDate(tmpValue);
	        else if(element.equals("lastUpdateDate"))
	        	tmpEntity.setLastUpdateDate(tmpValue);
	        else if(element.equals("bic"))
	            tmpEntity.setAddressSWIFT(tmpValue);
	        else if(element.equals("aba"))
	            tmpEntity.setAddressFED(tmpValue);
	        else if(element.equals("uid"))
	            tmpEntity.setAddressCHIPSUID(tmpValue);
	        else if(element.equals("dob"))
	        	tmpEntity.setDob(tmpValue);
	        else if(element.equals("passportNum"))
	        	tmpEntity.setPassportNum(tmpValue);
	        else if(element.equals("ssn"))
	        	tmpEntity.setSsn(tmpValue);
	        else if(element.equals("source"))
	            tmpEntity.setSourceList(tmpValue);
	        else if(element.equals("address1"))
	        	tmpEntity.setAddress1(tmpValue);
	        else if(element.equals("address2"))
	        	tmpEntity.setAddress2(tmpValue);
	        else if(element.equals("city"))
	        	tmpEntity.setAddressCity(tmpValue);
	        else if(element.equals("state"))
	        	tmpEntity.setAddressState(tmpValue);
	        else if(element.equals("province"))
	        	tmpEntity.setAddressProvince(tmpValue);
	        else if(element.equals("country"))
	        	tmpEntity.setAddressCountry(tmpValue);
	        else if(element.equals("postalCode"))
	        	tmpEntity.setPostalCode(tmpValue);
	        else if(element.equals("affiliatedCountry"))
	        	tmpEntity.setAffiliatedCountry(tmpValue);
	        else if(element.equals("affiliatedCountryName"))
	        	tmpEntity.setAffiliatedCountryName(tmpValue);
	        else if(element.equals("sdf") && tmpValue.trim().length() > 0) // or it carries its name attribute only
	        	tmpEntity.setSdfText(tmpValue);
	        else if(element.equals("province"))
	        	tmpEntity.setAddressProvince(tmpValue);
	        else if(element.equals("countryName"))
	        	tmpEntity.setCountryName(tmpValue);
		}
        else if(element.equalsIgnoreCase("version"))
        {
        	// Runs only while modifiedEntity is false; the element text becomes the creation date
        	// and is sent to FM_UpdateBLStatus, with single quotes doubled so it stays inside the
        	// SQL string literal.
        	log("reached end of version .. tmpV = "+tmpValue);
        	
        	try
        	{
        		// A wrong length or unparsable text stops the whole parse with a RuntimeException.
        		this.creationDate = getCreationDate(tmpValue);
        	}
        	catch(ParseException e)
        	{
        		log("date parsing error "+tmpValue);
        		e.printStackTrace();
        		throw new RuntimeException("date parsing error "+tmpValue);
        	}
        	
        	// we have to update the BLParameter version
        	if(sql.execute("EXEC FM_UpdateBLStatus @TFPFileVersion = '"+tmpValue.replace("'", "''")+"'"))
        	{}
        	else
        	{
        		throw new RuntimeException("Could not update BLParameter version!! "+tmpValue);
        	}
        	
        	log("creation date = "+this.creationDate);
        }
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Concatenates because SAX may deliver one element's text over several calls.
		this.tmpValue = this.tmpValue + new String(ch, start, length);
	}

	/**
	 * Returns the same list as getStopDescriptorVector.
	 */
	public ArrayList<TFPXMLStopDescriptor> getStopDescriptors()
	{
		return this.stopDescriptorVector;
	}
}
