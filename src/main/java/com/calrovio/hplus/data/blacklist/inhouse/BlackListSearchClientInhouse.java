/*
 * Turns one in-house search reply line into blacklist hits for the client base class, and supplies
 * the request prefix "BLR" plus PROTOCOL_TOKENIZER plus "INHS". parseResponse takes the payload
 * after PROTOCOL_TOKENIZER, answers null for NOMATCH, and throws for ERROR or malformed replies.
 * Otherwise it splits the payload on "|" into entries and each entry on char 30 into entity number
 * and matched combinations, giving one BlackListedEntity per entry.
 */
package com.calrovio.hplus.data.blacklist.inhouse;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearchClientImpl;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import java.util.ArrayList;
import java.util.StringTokenizer;

// handle response from inhouse
public class BlackListSearchClientInhouse extends BlackListSearchClientImpl
{
    private static final String initialString = "BLR" + BlackListProcessor.PROTOCOL_TOKENIZER + BlackListSearchClientInhouse.SHORTNAME;
    public static final String SHORTNAME = "INHS";

    protected String getInitialString()
    {
        return initialString;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric field, not the declared
     * BlackListProcessingException.
     */
    private int getInhouseEntity(String intString) throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        return Integer.parseInt(intString);
    }

    protected ArrayList<BlackListedEntity> parseResponse(String sourceString, String response) throws BlackListProcessingException
    {
        if (response == null || response.trim().equals(""))
        {
            throw new BlackListProcessingException(sourceString + ">>Invalid response from blacklist processor!!");
        }
        String[] responseTokens = response.split(BlackListProcessor.PROTOCOL_TOKENIZER + "");
        if (responseTokens.length != 2)
        {
            throw new BlackListProcessingException(sourceString + ">>Invalid response from blacklist processor !! " + response);
        }
        String responseToken = responseTokens[1];
        if (responseToken == null | responseToken.trim().equals(""))
        {
            throw new BlackListProcessingException(sourceString + ">>Invalid response from blacklist processor !!!");
        }

        if(responseToken.equals("NOMATCH")) 
            return null;
        
        if (responseToken.startsWith("ERROR"))
        {
            throw new BlackListProcessingException("Error occured from blacklist processor !!" + responseToken);
        }

        // StringTokenizer skips empty pieces, so "||" between entries is tolerated, and the count
        // is zero only when the payload is nothing but "|" characters.
        StringTokenizer st = new StringTokenizer(responseToken, "|");
        if (st.countTokens() <= 0)
        {
            throw new BlackListProcessingException(sourceString + ">>Invalid response from blacklist processor !!!! " + response);
        }

        ArrayList<BlackListedEntity> entities = new ArrayList<BlackListedEntity>();
        String token;
        String[] responseFields;
        while (st.hasMoreTokens())
        {
            //split into entity
            token = st.nextToken();
            // An entry needs two or three fields, and a third field is accepted but ignored. "42",
            // char 30, "ACME", char 28, "ACME LTD" gives entity 42 with matched text "ACME",
            // newline, "ACME LTD". String.split drops trailing empty strings, so an entry ending
            // right after char 30 has one field and is rejected.
            responseFields = token.split((char) 30 + "");
            if (responseFields.length != 2 && responseFields.length != 3)
            {
                throw new BlackListProcessingException(sourceString + ">>Invalid response from blacklist processor !!!! " + response + "," + token);
            }
            BlackListedEntity entity = new BlackListedEntity();
            entity.setSourceText(sourceString);
            entity.setDictionaryShortName(BlackListSearchClientInhouse.SHORTNAME);
            // matched combinations arrive separated by char 28, show each on its own line
            entity.setMatchedText(responseFields[1].replace((char) 28, '\n'));
            int entityNumber = getInhouseEntity(responseFields[0].trim());
            entity.setEntityNumber(entityNumber);
            entities.add(entity);
        }
        return entities;
    }
}
