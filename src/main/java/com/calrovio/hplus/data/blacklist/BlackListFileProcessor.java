/*
 * Contract for update threads, which BlackListProcessor sets up with setProperties, initialize and
 * setBlackListProcessor, in that order, before starting them; fileUploadComments is one builder
 * shared by all of them.
 */
package com.calrovio.hplus.data.blacklist;

import java.util.Properties;

public interface BlackListFileProcessor extends Runnable 
{
	public final static StringBuilder fileUploadComments = new StringBuilder();
	public abstract void setProperties(Properties p) throws BlackListProcessingException; 
	public abstract void initialize() throws BlackListProcessingException;
	public abstract void setBlackListProcessor(BlackListProcessor bp);
}
