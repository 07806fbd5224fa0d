/*
 * Runnable contract for a socket-bound searcher: it receives its socket and reader through
 * setters, reports initialization as a boolean and can be marked dirty.
 */
package com.calrovio.hplus.data.blacklist;

import java.io.BufferedReader;
import java.net.Socket;

public interface BlackListSearcher extends Runnable{
	
	public boolean initialize() throws BlackListProcessingException;	
	
	public void setSocket(Socket aSocket) throws BlackListProcessingException;	
	public void setReader(BufferedReader aReader) throws BlackListProcessingException;
	public void markDirty() throws BlackListProcessingException;
	
}
