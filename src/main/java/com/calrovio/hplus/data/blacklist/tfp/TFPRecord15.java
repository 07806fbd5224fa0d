/*
 * Alternate-name record for an entity: field 5 holds the kind code, 1, 2 or 3 as in the constants,
 * field 7 the name length and field 8 the padded name.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * AKA, FKA, NKA
 *
 */

public class TFPRecord15 extends TFPRecord {
	public static final int RECORD_TYPE = 5;
	
	public static final int AKA = 1;
	public static final int FKA = 2;
	public static final int NKA = 3;

	public static final int NAME_SIZE = 7;
	public static final int NAME_TEXT = 8;

	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields 15 !!";
			return ",Entity#:" + fields[2] + ", AKA-FKA-NKA = " + fields[8] ;
		} catch(Exception e){
			return "invalid fields in Record15";
		}
	}

	@Override
	protected void print() {
		BlackListProcessor.log ("           " +fields[NAME_TEXT].trim());
	}
	
	@Override
	protected String getRecordText() {
		return "           " + fields[NAME_TEXT].trim();
	}
	
	/**
	 * Checks the given code, not this record's, so callers pass getType() to test the record
	 * itself.
	 */
	public boolean isValidType(int type){
		return (  type == AKA || type == NKA || type == FKA);
	}
	
	public int getType(){
		return Integer.parseInt(fields[RECORD_TYPE].trim());
	}
	
	/**
	 * Returns field 8 cut to the length in field 7; a size beyond the text throws.
	 */
	public String getText(){
		int akaTextSize = Integer.parseInt(fields[NAME_SIZE].trim());
		return fields[NAME_TEXT].substring(0, akaTextSize);
	}
}
