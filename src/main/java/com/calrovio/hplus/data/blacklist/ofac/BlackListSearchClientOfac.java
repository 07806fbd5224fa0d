package com.calrovio.hplus.data.blacklist.ofac;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListSearchClientImpl;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import comet.SQL;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Client that queries the OFAC blacklist processor and parses its responses.
 */
public class BlackListSearchClientOfac extends BlackListSearchClientImpl {
	
	public static final String SHORTNAME = "OFAC";
	
	private static final String initialString = "BLR\u001dOFAC";
	
	private SQL sql = new SQL();

	@Override
	protected String getInitialString() {
		return initialString;
	}
	@Override
	protected ArrayList<BlackListedEntity> parseResponse(String sourceString,
			String response) throws BlackListProcessingException {
		//First token is the response header, second holds the matches.
		
		if (response == null || response.isEmpty()) {
			throw new BlackListProcessingException("Invalid response from blacklist processor !!");
		}
		
		String[] responseTokens = response.split("\u001d");
		if (responseTokens.length != 2) {
			throw new BlackListProcessingException("Invalid response from blacklist processor !! " + response);
		}
		
		String responseToken = responseTokens[1];
		
		if (responseToken == null | responseToken.isEmpty()) {
			throw new BlackListProcessingException("Invalid response from blacklist processor !!");
		}
		
		if (responseToken.equals("NOMATCH")) {
			// No match yields null rather than an empty list, so callers must test for null.
			return null;
		}
		
		if (responseToken.startsWith("ERROR")) {
			throw new BlackListProcessingException("Error occured from blacklist processor !!" + responseToken);
		}
		
		StringTokenizer st = new StringTokenizer(responseToken, "|");
		
		if (st.countTokens() <= 0) {
			throw new BlackListProcessingException("Invalid response from blacklist processor !! " + response);
		}
		ArrayList<BlackListedEntity> entities = new ArrayList<BlackListedEntity>();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String[] responseFields = token.split("\u001e");
			
			if (responseFields.length != 2) {
				throw new BlackListProcessingException("Invalid response from blacklist processor !! " + response + "," + token);
			}
			
			BlackListedEntity blackListedEntity = new BlackListedEntity();
			blackListedEntity.setSourceText(sourceString);
			blackListedEntity.setMatchedText(responseFields[0].replace("\u001c".charAt(0), '\n'));
			blackListedEntity.setDictionaryShortName(SHORTNAME);
			// A non-numeric number throws the unchecked NumberFormatException, not
			// BlackListProcessingException.
			int entityNumber = Integer.parseInt(responseFields[1].trim());
			blackListedEntity.setEntityNumber(entityNumber);
			blackListedEntity.setFileId(getFileId(entityNumber));
			entities.add(blackListedEntity);
		}
		return entities;
	}
	
	
	private int getFileId(int entity) {
		// Takes FileId from the first row; a failed query or an empty result throws a
		// RuntimeException, which escapes parseResponse unchecked.
		if (sql.execute("SELECT FileId FROM BLOFACEntity WHERE EntityNumber = " + entity) && !sql.eoq()) {
			return Integer.parseInt(sql.getColumn(1));
		}
		throw new RuntimeException("Could not get OFAC file Id for Entity " + entity);
	}
}
