/*
 * Place record for an entity, with city, country, CHIPS and SWIFT values at fields 3 to 6;
 * getRecordText and print show the non-blank ones, and the getters return them untrimmed.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * Entity place
 *
 */
public class TFPRecord20 extends TFPRecord {
	public static final int  CITY=3;
	public static final int COUNTRY=4;
	public static final int CHIPS=5;
	public static final int SWIFT=6;
	
	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields 20 !!";
			return ",Entity#:" + fields[2] + ", CITY = " + fields[3] +
				", COUNTRY = " + fields[4] + "," + fields[6];
		} catch(Exception e){
			return "invalid fields in Record20";
		}
	}
	
	

	@Override
	protected void print() {
		BlackListProcessor.log (getRecordText());
	}

	/**
	 * Appends each non-blank value trimmed, putting a comma before it only when something is
	 * already written, then indents by eleven spaces. City PARIS, blank country and CHIPS, and
	 * SWIFT X1 give "           PARIS,X1".
	 */
	@Override
	protected String getRecordText() {
		StringBuilder sb = new StringBuilder();
		if (!(fields[CITY]==null || fields[CITY].trim().equals(""))) {
			sb.append(fields[CITY].trim());
		}
		
		if (!(fields[COUNTRY]==null || fields[COUNTRY].trim().equals(""))) {
			if (!sb.toString().equals(""))
			    sb.append(",").append(fields[COUNTRY].trim());
			else sb.append(fields[COUNTRY].trim());
		}
		
		if (!(fields[CHIPS]==null || fields[CHIPS].trim().equals(""))) {
			if (!sb.toString().equals(""))
			    sb.append(",").append(fields[CHIPS].trim());
			else sb.append(fields[CHIPS].trim());
		}
		
		if (!(fields[SWIFT]==null || fields[SWIFT].trim().equals(""))) {
			if (!sb.toString().equals(""))
			    sb.append(",").append(fields[SWIFT].trim());
			else sb.append(fields[SWIFT].trim());
		}
		
		return "           " + sb.toString();
	}
	
	/**
	 * Returned as stored, with any fixed-width padding.
	 */
	public String getCity(){
		return fields[CITY];
	}
	
	public String getCountry(){
		return fields[COUNTRY];
	}
	
	public String getChipsUID(){
		return fields[CHIPS];
	}
	
	public String getSWIFT(){
		return fields[SWIFT];
	}
	
	
}
