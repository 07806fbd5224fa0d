/*
 * Continuation of an entity name: field 6 holds the length of the name piece and field 7 the
 * padded text.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * Entity name continuation
 *
 */
public class TFPRecord04  extends TFPRecord {
	static final int CONT_NAME_TEXT_SIZE=6;
	static final int CONT_NAME = 7;
	
	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields 04 !!";
			return "entity#:" + fields[2] +  ", Entity continue name = " + fields[7];
		} catch(Exception e){
			return "invalid fields in Record04";
		}
	}

	@Override
	protected void print() {
		BlackListProcessor.log ("           " +fields[CONT_NAME].trim());
	}
	
	@Override
	protected String getRecordText() {
		return "           " + fields[CONT_NAME].trim();
	}
	
	/**
	 * Unlike TFPRecord03.getNameText, the size is not capped, so a size larger than field 7 makes
	 * substring throw.
	 */
	public String getContinuationNameText(){
		int nameSize = Integer.parseInt(fields[CONT_NAME_TEXT_SIZE].trim());
		return fields[CONT_NAME].substring(0, nameSize);
	}
}
