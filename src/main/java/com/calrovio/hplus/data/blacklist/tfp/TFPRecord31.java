/*
 * Exclusions header: field 2 holds the entity count, field 3 the number of entity records, field 5
 * the stop combination length and field 6 its padded text; field 7 is what print and getRecordText
 * show.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * Exclusions header
 *
 */
public class TFPRecord31  extends TFPRecord {
	
	@Override
	protected void print() {
		BlackListProcessor.log ("           " +fields[7].trim());
	}	
	
	
	/**
	 * Each getter demands exactly eight fields and throws before parsing otherwise.
	 */
	public int  getEntityCount() throws Exception {
		if (fields==null || fields.length != 8) throw new Exception("Invalid fields while doing entity count !!");
		return Integer.parseInt(fields[2].trim());
	}
	
	public  int getNumberOfEntityRecords() throws Exception { 
		if (fields==null || fields.length != 8) throw new Exception("Invalid fields while doing entity records !!");
		return Integer.parseInt(fields[3].trim());
	}
	
	public  int getStopCombinationTextSize() throws Exception { 
		if (fields==null || fields.length != 8) throw new Exception("Invalid fields while doing stop combination text size !!");
		return Integer.parseInt(fields[5].trim());
	}
	
	/**
	 * Cuts field 6 to the length read from field 5.
	 */
	public  String getStopCombinationText() throws Exception {
		if (fields==null || fields.length != 8) throw new Exception("Invalid fields while doing stop combination text !!");
		return  fields[6].substring(0,getStopCombinationTextSize());
	}
	 
	 
	@Override
	protected String getRecordText() {
		return "           " + fields[7].trim();
	}

}
