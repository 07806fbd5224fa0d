/*
 * Turns a searcher reply into EXD dictionary matches. The reply is split on the group separator
 * into exactly two fields. The second field is NOMATCH, an ERROR message, or a decimal entity
 * number. A number becomes one BlackListedEntity tagged with SHORTNAME.
 */
package com.calrovio.hplus.data.blacklist.ex;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListSearchClientImpl;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import java.util.ArrayList;

/**
 * Client for the exclusion dictionary (EXD) blacklist searcher.
 ***/
public class BlackListSearchClientEX extends BlackListSearchClientImpl {
	public static final String SHORTNAME = "EXD";
	/**
	 * Built once from SHORTNAME, so this prefix follows any change to that constant.
	 */
	private static final String initialString = "BLR\u001d" + SHORTNAME;

	protected String getInitialString() {
		return initialString;
	}

	protected ArrayList<BlackListedEntity> parseResponse(String s,
			String response) throws BlackListProcessingException {
		String[] responseTokens;
		String responseToken;
		if (response == null || response.trim().equals(""))
			throw new BlackListProcessingException(
					"Invalid response from blacklist processor !!");

		responseTokens = response.split("\u001d");
		if (responseTokens.length != 2) {
			throw new BlackListProcessingException(
					"Invalid response from blacklist processor !! " + response);
		}

		responseToken = responseTokens[1];
		if (responseToken == null | responseToken.trim().equals(""))
			throw new BlackListProcessingException(
					"Invalid response from blacklist processor !!");
		if (responseToken.equals("NOMATCH")) {
			return null;
		} else if (responseToken.startsWith("ERROR")) {
			throw new BlackListProcessingException(
					"Error occured from blacklist processor !!"
							+ responseToken);
		}

		// A second field that is neither NOMATCH nor an ERROR message and is not an integer throws
		// NumberFormatException here, not BlackListProcessingException.
		int entityNumber = new Integer(responseToken.trim()).intValue();
		ArrayList<BlackListedEntity> entities = new ArrayList<BlackListedEntity>();
		BlackListedEntity entity = new BlackListedEntity();
		entity.setMatchedText(s);
		entity.setSourceText(s);
		entity.setDictionaryShortName(SHORTNAME);
		entity.setEntityNumber(entityNumber);
		entities.add(entity);
		return entities;
	}

	public static void main(String[] args) {
	}

	protected boolean includeContext() {
		return true;
	}
}
