/*
 * Entity header record: reads entity number, type, blocked country, name and a listing source code
 * from fixed field positions. A static block loads the listing table from the BLTFPListing
 * database table when the class is first initialised, which happens when getTFPRecord first
 * creates a TFPRecord03. A failed query throws there, and the class cannot be used.
 * getEntitySource maps the record's source code through that table.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import comet.SQL;

import java.util.HashMap;

/**
 * Entity header
 *
 */
public class TFPRecord03  extends TFPRecord {
	private static final int BLOCKED_COUNTRY =4;
	private static final int ENTITY_NAME_SIZE=10;
	private static final int ENTITY_NAME = 11;
	private static final int ENTITY_TYPE=3;
	private static final int ENTITY_SOURCE=12;
	
	/**
	 * Maps each listing code to its numeric listing value, shared by all instances.
	 */
	private static final HashMap<String,Integer> entityListing = new HashMap<String,Integer>(); 
	
	static { // load the entity listing type from DB
		// this should ideally happen during initialization phase of server
		
		SQL sql = new SQL();
		boolean result = sql.execute("SELECT Code,Listing FROM BLTFPListing ");
		if (!result) throw new RuntimeException ("Error in query!!!!! BLTFPListing");
		
		while (!sql.eoq()){
			// Listing codes are stored trimmed and upper-cased, as getEntitySource looks them up.
			entityListing.put(sql.getColumn(1).trim().toUpperCase(), Integer.parseInt(sql.getColumn(2).trim()));
			sql.skip();
		}	
	}
	
	
	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields 03 !!";
			return "Entity#:" + fields[2] + ", type = " + fields[3] +  ",blocked country =" + fields[4] + ", name ="+fields[11];
		} catch(Exception e){
			return "invalid fields in Record03";
		}
	}


	@Override
	protected void print() {
		BlackListProcessor.log (fields[2] + "--> " + fields[11].trim() + ",Blocked in " + fields[4].trim()+ fields[ENTITY_NAME_SIZE]);
	}

	
	@Override
	protected String getRecordText() {
		return  fields[ENTITY_NUMBER_FIELD] + "--> " + fields[ENTITY_NAME].trim() + ",Blocked in " + fields[BLOCKED_COUNTRY].trim();
	}
	
	
	/**
	 * Field 10 gives the name length and field 11 the padded name; the length is capped at the
	 * text, so a size of 40 over a 25-character field returns all 25. A non-numeric size logs the
	 * record and throws RuntimeException.
	 */
	public String getNameText(){
		try {
			int nameSize = Integer.parseInt(fields[ENTITY_NAME_SIZE].trim());
			if (nameSize>fields[ENTITY_NAME].length()) nameSize = fields[ENTITY_NAME].length();
			return fields[ENTITY_NAME].substring(0, nameSize);
		} catch(Exception e){
			e.printStackTrace();
			print();
			throw new RuntimeException("Error while getting name text " + toString());
		}
	}
	
	public String getBlockedCountry(){
		return fields[BLOCKED_COUNTRY].trim();
	}
	
	public int getEntityType(){
		return Integer.parseInt(fields[ENTITY_TYPE].trim());
	}

	public void printEntitySource(){
		BlackListProcessor.log ("Problem size = " + fields.length + " fields[ENTITY_SOURCE]>>"+fields[ENTITY_SOURCE]);
	}
	
	/**
	 * The source code is trimmed and upper-cased to match the keys; an unknown code is logged,
	 * then unboxing the null lookup result throws NullPointerException.
	 */
	public int getEntitySource(){
		if (entityListing.get(fields[ENTITY_SOURCE].trim().toUpperCase())==null) printEntitySource();
		return entityListing.get(fields[ENTITY_SOURCE].trim().toUpperCase());
	}

}
