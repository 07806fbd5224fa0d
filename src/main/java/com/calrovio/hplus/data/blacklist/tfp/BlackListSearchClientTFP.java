/*
 * Turns a text reply from the blacklist processor into BlackListedEntity objects tagged with the
 * TFP dictionary short name. The reply must split into exactly two parts on the protocol
 * separator. The second part is NOMATCH (giving null), an ERROR text (thrown as
 * BlackListProcessingException), or a '|'-separated list of match records. Each record carries
 * matched text, a stop combination and a comma-separated entity list, and each entity becomes one
 * BlackListedEntity carrying the original source text.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearchClientImpl;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class BlackListSearchClientTFP extends BlackListSearchClientImpl
{
	/**
	 * Request prefix for this dictionary, "BLR" and "TFP" joined by the protocol separator; the
	 * base class reads it through getInitialString.
	 */
	private static final String initialString = "BLR"+BlackListProcessor.PROTOCOL_TOKENIZER+"TFP";
	protected String getInitialString()
	{
		return initialString;
	}
	
	protected synchronized ArrayList<BlackListedEntity> parseResponse(String source, String response) throws BlackListProcessingException 
	{
		if (response == null || response.isEmpty())
		{
			throw new BlackListProcessingException(source+">>Invalid response from blacklist processor !!");
		}
		
		String[] responseTokens = response.split(BlackListProcessor.PROTOCOL_TOKENIZER+"");
		if (responseTokens.length != 2)
			throw new BlackListProcessingException(source+">>Invalid response from blacklist processor !!! "+response);
		String responseToken = responseTokens[1];
			
		if (responseToken == null || responseToken.isEmpty())
		{
			throw new BlackListProcessingException(source+">>Invalid response from blacklist processor !!!!");
		}
		
		if (responseToken.equals("NOMATCH"))
		{
			// No match gives null rather than an empty list, so callers must check for null before
			// iterating.
			return null;
		}
		
		
		if (responseToken.startsWith("ERROR"))
		{
			throw new BlackListProcessingException(source+">>Error occured from blacklist processor !!"+responseToken);
		}

		StringTokenizer st = new StringTokenizer(responseToken, "|");
		
		if (st.countTokens() <= 0)
		{
			throw new BlackListProcessingException(source+">>Invalid response from blacklist processor !!!!! "+response);
		}
		
		ArrayList<BlackListedEntity> result = new ArrayList<BlackListedEntity>();
		
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			// Each record splits on 0x1C into matched text, stop combination and entity list; a
			// record with fewer than three parts fails here with an index error, not a
			// BlackListProcessingException.
			responseTokens = token.split("\u001C");
			String matchText = responseTokens[0];
			String sc = responseTokens[1];
			String[] entities = responseTokens[2].split(",");
			
			for (String entity : entities)
			{
				// Entity fields split on 0x1E in the order entity number, entity type, list id,
				// file id; a non-numeric field throws NumberFormatException from parseInt.
				String[] responseFields = entity.split("\u001E");
				if (responseFields.length < 4)
				{
					throw new BlackListProcessingException(source+">>Invalid response from blacklist processor !! "+response+","+token);
				}
				
				BlackListedEntity blackListedEntity  = new BlackListedEntity();
				blackListedEntity.setEntityNumber(Integer.parseInt(responseFields[0]));
				blackListedEntity.setSourceText(source);
				blackListedEntity.parseMatchedText(matchText, sc);
				blackListedEntity.setEntityType(Integer.parseInt(responseFields[1]));
				blackListedEntity.setFileId(Integer.parseInt(responseFields[3]));
				blackListedEntity.setListId(Integer.parseInt(responseFields[2]));
				blackListedEntity.setDictionaryShortName(TFPXMLFileProcessor.TFP_SHORTNAME);
				result.add(blackListedEntity);
			}
			
		}
		return result;
	}


}
