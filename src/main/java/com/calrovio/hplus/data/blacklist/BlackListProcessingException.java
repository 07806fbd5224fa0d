/*
 * Checked exception for blacklist setup that also prints its message to standard output when it is
 * built.
 */
package com.calrovio.hplus.data.blacklist;

public class BlackListProcessingException extends Exception 
{
	public BlackListProcessingException(String s)
	{
		super(s);
		System.out.println("Exception " + s);
	}
}
