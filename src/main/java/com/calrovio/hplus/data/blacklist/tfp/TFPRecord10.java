/*
 * Listing remarks for an entity: field 6 gives the length of the remark text held padded in field
 * 7.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * OFAC remarks
 *
 */
public class TFPRecord10 extends TFPRecord {
	static final int  OFAC_LISTING=7;
	static final int OFAC_LISTING_SIZE=6;
	
	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields 10 !!";
			return ",Entity#:" + fields[2] + ", Ofac listing = " + fields[7] ;
		} catch(Exception e){
			return "invalid fields in Record10";
		}
	}
	
	

	@Override
	protected void print() {
		BlackListProcessor.log ("           " +fields[OFAC_LISTING].trim());
	}
	

	@Override
	protected String getRecordText() {
		return "           " + fields[OFAC_LISTING].trim();
	}
	
	
	/**
	 * Cuts field 7 to the length in field 6, dropping the padding; a non-numeric size or one
	 * beyond the text throws.
	 */
	protected String getOFACText(){
		int ofacTextSize = Integer.parseInt(fields[OFAC_LISTING_SIZE].trim());
		return fields[OFAC_LISTING].substring(0, ofacTextSize);
	}
}
