/*
 * Header or trailer record of a file: toString summarises fields 2, 3, 4 and 9 for logging, and
 * getCreationDate turns the date and time fields into a Date.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Container header & trailer records
 *
 */
public class TFPRecord01  extends TFPRecord {
	
	
	public static int DATE_FIELD=4;
	public static int TIME_FIELD=5;
	
	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields !!";
			return "File Type :" + fields[2] + "," + fields[3] + ", created on " + fields[4] + "," + fields[9];
		} catch(Exception e){
			return "invalid fields in Record01";
		}
	}


	@Override
	protected void print() {
		BlackListProcessor.log(toString());
	}


	@Override
	protected String getRecordText() {
		return toString();
	}
	
	/**
	 * Joins trimmed fields 4 and 5 and parses them with the pattern yyyyMMddHHmmss, so field 4
	 * must hold the eight date digits and field 5 the six time digits; a blank field throws before
	 * parsing.
	 */
	public Date getCreationDate() throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		if ((fields[DATE_FIELD]==null || fields[DATE_FIELD].trim().equals("")) )
	        throw new Exception ("Invalid date in header !!");
		
		if ((fields[TIME_FIELD]==null ||  fields[TIME_FIELD].trim().equals("")))
	        throw new Exception ("Invalid date in header !!");

		return df.parse(fields[DATE_FIELD].trim() + fields[TIME_FIELD].trim()) ;
	}

}
