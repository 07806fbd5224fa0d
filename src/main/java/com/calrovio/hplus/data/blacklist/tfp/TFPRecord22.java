/*
 * Address record for an entity: field 6 counts the address lines, and from field 7 each line takes
 * a pair of fields, its length followed by its padded text.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

/**
 * Entity address lines
 *
 */
public class TFPRecord22  extends TFPRecord {
	public static final int  ADDRESS_START=7;
	public static final int NUMBER_OF_ADDRESS_LINES=6;
	
	
	@Override
	public String toString() {
		try {
			if (fields==null) return "Error in fields 20 !!";
			return "Entity#:" + fields[2] + ", Address = " + 
			    fields[8] + "," + fields[10] + "," + fields[12] + "," + fields[14]
			    + "," + fields[16]  ;
		} catch(Exception e){
			return "invalid fields in Record20";
		}
	}
	
	
	
	
	/**
	 * Only the texts of the first five lines, fields 8 to 16, are joined, each trimmed and with no
	 * separator between them.
	 */
	@Override
	protected String getRecordText() {
		StringBuilder address = new StringBuilder();
		
		if (fields[8]!=null && !fields[8].trim().equals("")){
			address.append(fields[8].trim());
		}
		
		if (fields[10]!=null && !fields[10].trim().equals("")){
			address.append(fields[10].trim());
		}
		
		if (fields[12]!=null && !fields[12].trim().equals("")){
			address.append(fields[12].trim());
		}
		
		if (fields[14]!=null && !fields[14].trim().equals("")){
			address.append(fields[14].trim());
		}
		
		if (fields[16]!=null && !fields[16].trim().equals("")){
			address.append(fields[16].trim());
		}
		
		return "           " + address.toString();
	}
	


	@Override
	protected void print() {
		BlackListProcessor.log(getRecordText());
	}
	
	/**
	 * A count of n walks 2n fields in steps of two: with n = 2 it reads sizes from fields 7 and 9
	 * and cuts texts from fields 8 and 10. A size beyond its text makes substring throw.
	 */
	public String getAddressText() throws Exception {
		int numberOfLines = 2 *Integer.parseInt(fields[NUMBER_OF_ADDRESS_LINES].trim());
		StringBuilder sb = new StringBuilder();
		int size;
		for (int i=0;i<numberOfLines;i+=2){
			size= Integer.parseInt(fields[i+ADDRESS_START].trim());
			sb.append(fields[i+ADDRESS_START+1].substring(0, size));		
		}
		return sb.toString();
	}
	
	
}
