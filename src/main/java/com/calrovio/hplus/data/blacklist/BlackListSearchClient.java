/*
 * Contract for a dictionary client that BlackListSearch creates by class name: the pool limit is
 * set first, then initialize, then searchFor, getStatus or shutdownService.
 */
package com.calrovio.hplus.data.blacklist;

import java.util.ArrayList;

public interface BlackListSearchClient {
	
	public void initialize() throws BlackListProcessingException;
		
	public ArrayList<BlackListedEntity> 
		searchFor(String argClientAlias, String argWord, int aContext, boolean addStar, boolean processParty) throws BlackListProcessingException;
		
	public String getStatus() throws BlackListProcessingException;	
		
	public void shutdownService() throws BlackListProcessingException;
		
	public void setConnectionPoolLimit(int aPoolSize);
}
