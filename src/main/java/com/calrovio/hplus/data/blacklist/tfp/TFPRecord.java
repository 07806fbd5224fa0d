/*
 * Turns one fixed-position text line into a typed record object. getTFPRecord reads the first two
 * characters as a type code and looks up that code's field parser in a shared static table. It
 * splits the line into the fields array and creates the subclass named TFPRecord plus the code by
 * reflection. The table is filled from config/tfpproperties on first use: the TYPES key lists the
 * codes, and SIZE-<code> and DATATYPE-<code> give each parser its layout. Subclasses read their
 * values from fields by index.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Base class for all Typed fixed Position Records
 *
 */
public abstract class TFPRecord {
	/**
	 * Maps each two-character type code to its parser; null means not loaded yet, and getTFPRecord
	 * then loads it before parsing.
	 */
	private static HashMap<String,TFPFieldParser> typeFieldParserTable =null;
	static final String packageName = "com.calrovio.hplus.data.blacklist.tfp";
	protected String[] fields;
	static final int ENTITY_NUMBER_FIELD=2;
	
	public static boolean initializeFieldParserTable(){
		try {
			Properties p  = new Properties();
			try (FileInputStream in = new FileInputStream("config/tfpproperties")) {
				p.load(in);
			}
			initialize(p);
		} catch (Exception e){
			e.printStackTrace();
			typeFieldParserTable = null; // a partly filled table is loaded again on the next call
			return false;
		}
		return true;
	}
	
	
	/**
	 * For a line beginning "03", the parser stored under "03" splits it and a TFPRecord03 is
	 * returned; a blank line, an unknown code or a missing class ends in an exception.
	 */
	public static TFPRecord getTFPRecord(String sourceString) throws Exception  {
		if (typeFieldParserTable==null){
			if( !initializeFieldParserTable()) throw new Exception("not initialized yet " );
		} 
			
		// reads the string first two to get the proper parser type
		String type = getTypeString(sourceString);
		if (type==null || type.trim().equals("")) throw new Exception("Not a good type string " + type);
		final TFPFieldParser p = typeFieldParserTable.get(type);
		if (p==null) throw new Exception("could not get a proper field parser for type  " + type);
		String[] fields = p.parseSource(sourceString);
		TFPRecord record = (TFPRecord) Class.forName(packageName+".TFPRecord"+type).newInstance();
		record.setFields(fields);
		return record;
	}
	
	/**
	 * Null or blank input gives an empty string so the caller rejects it; a line of one character
	 * makes substring throw.
	 */
	private static String getTypeString(String source){
		if (source == null || source.trim().equals("")) return "";
		return source.substring(0, 2);
	}


	public static void initialize(Properties p) throws Exception {
		String typeString = p.getProperty("TYPES"); // get a list of types
		if (typeString==null || typeString.trim().equals("")) throw new Exception("Error!! invalid type string ");
		
		// Codes are used exactly as split, without trimming, so "01, 03" stores the second parser
		// under " 03"; a value of only commas splits to an empty array, which the next check
		// rejects.
		String[] recordTypes = typeString.split(",");
		if (recordTypes==null || recordTypes.length<=0) throw new Exception("Error!! invalid record types string ");
		
		// An existing table is kept, so calling initialize again adds or replaces entries rather
		// than starting over.
		if (typeFieldParserTable == null) typeFieldParserTable = new HashMap<String,TFPFieldParser>();
		
		for (int i=0;i<recordTypes.length;i++){
			String sizeTable = p.getProperty("SIZE-"+recordTypes[i]);
			if (sizeTable==null || sizeTable.trim().length()<=0) throw new Exception("Error!! invalid record types string ");
			String dataTypeTable = p.getProperty("DATATYPE-"+recordTypes[i]);
			if (dataTypeTable==null||dataTypeTable.trim().length()<=0) throw new Exception("Error!! invalid record types string ");
			TFPFieldParser parser = new TFPFieldParser(sizeTable,dataTypeTable);
			typeFieldParserTable.put(recordTypes[i], parser);
		}
	}
	
	public static void main(String[] args) {
        try {
	        Properties p  = new Properties();
			p.load(new FileInputStream("config/tfpproperties"));
			TFPRecord.initialize(p);
        } catch (Exception e){
        	e.printStackTrace();
        }
        
	}

	protected final void setFields(String[] fields){
		this.fields =  fields;
	}
	
	/**
	 * Parses field 2 as a long; a missing or non-numeric value yields 0 instead of an exception.
	 */
	public long getEntityNumber(){
		try {
			return Long.parseLong(fields[ENTITY_NUMBER_FIELD].trim());
		} catch(Exception e){
			return 0;
		}
	}
	
	protected abstract void print();
	
	protected abstract String getRecordText();
}
