/*
 * Lists the entity numbers an exclusion applies to: field 4 holds their count and the numbers
 * follow from field 5.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * Entity numbers of an exclusion
 *
 */
public class TFPRecord32  extends TFPRecord {
	
	@Override
	protected void print() {
		BlackListProcessor.log ("           " +fields[7]);
	}	
	
	
	public int  getEntityNumberCount() throws Exception {
		// Field 4 is parsed untrimmed, so spaces around the digits throw NumberFormatException.
		return Integer.parseInt(fields[4]);
	}
	
	/**
	 * A count of 3 copies fields 5 to 7 as stored; a count of zero or less throws.
	 */
	public String[] getEntities() throws Exception {
		int count =  getEntityNumberCount();
		if (count <=0) throw new Exception("Invalid entity count !!");
		String[] entityList = new String[count];
		for (int i=0;i<count;i++){
			entityList[i] = fields[5+i];
		}
		return entityList;
	}
	 
	 
	@Override
	protected String getRecordText() {
		return "           " + fields[7];
	}

}
