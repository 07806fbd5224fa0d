/*
 * Name token record with exactly ten fields: field 2 is the token's synonym number, 3 an encoder
 * value, 4 the text length, 5 the padded text and 6 the base token number. A token is a base token
 * when fields 6 and 2 hold the same number.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * Name tokenization
 *
 */
public class TFPRecord51  extends TFPRecord {
	
	@Override
	protected void print() {
		BlackListProcessor.log ("           " +fields[5]);
	}	
	
	public int getTokenSize() throws Exception {
		if (fields==null || fields.length != 10) throw new Exception("Invalid record type for 51 !!");
		return Integer.parseInt(fields[4].trim());
	}
	
	public int getBaseTokenNumber() throws Exception {
		return Integer.parseInt(getBaseTokenString());
	}
	
	public int getTokenSynonym() throws Exception {
		return Integer.parseInt(getTokenSynonymString());
	}
	
	public String getTokenSynonymString() throws Exception {
		if (fields==null || fields.length != 10) throw new Exception("Invalid record type for 51 !!");
		return fields[2].trim();
	}
	
	public String getBaseTokenString() throws Exception {
		if (fields==null || fields.length != 10) throw new Exception("Invalid record type for 51 !!");
		return fields[6].trim();
	}
	
	/**
	 * Compares the parsed numbers, so "007" in field 6 and "7" in field 2 count as equal.
	 */
	public boolean isABaseToken() throws Exception {
		return (getBaseTokenNumber() == getTokenSynonym());
	}
	
	
	
	/**
	 * Cuts field 5 to the length in field 4.
	 */
	public String getTokenText() throws Exception {
		if (fields==null || fields.length != 10) throw new Exception("Invalid record type for 51 !!");
		int size = getTokenSize();
		return fields[5].substring(0, size);
	}

	
	
	/**
	 * Declared public here, wider than the protected base declaration.
	 */
	@Override
	public String getRecordText() {
		return "           " + fields[5];
	}
	
	public Integer getTokenEncoderValue() throws Exception {
		if (fields==null || fields.length != 10) throw new Exception("Invalid record type for 51 !!");
		return new Integer(fields[3].trim());
	}

}
