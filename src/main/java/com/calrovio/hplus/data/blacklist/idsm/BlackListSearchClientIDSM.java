/*
 * Turns one IDSM search reply line into blacklist hits for the client base class, and supplies the
 * request prefix "BLR" plus PROTOCOL_TOKENIZER plus "IDSM". parseResponse splits the reply on
 * PROTOCOL_TOKENIZER. It answers null for NOMATCH and throws for an ERROR reply or any malformed
 * shape. Otherwise it builds a single BlackListedEntity from the entity number and the matched
 * stop combination.
 */
package com.calrovio.hplus.data.blacklist.idsm;

import com.calrovio.hplus.data.blacklist.BlackListProcessingException;
import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListSearchClientImpl;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import java.util.ArrayList;
import java.util.StringTokenizer;

// handle response from IDSM
public class BlackListSearchClientIDSM extends BlackListSearchClientImpl
{
    /**
     * SHORTNAME is a compile-time constant, so using it here before its declaration still yields
     * "IDSM" rather than null.
     */
    private static final String initialString = "BLR" + BlackListProcessor.PROTOCOL_TOKENIZER + BlackListSearchClientIDSM.SHORTNAME;
    public static final String SHORTNAME = "IDSM";

    protected String getInitialString()
    {
        return initialString;
    }

    protected ArrayList<BlackListedEntity> parseResponse(String sourceString, String response) throws com.calrovio.hplus.data.blacklist.BlackListProcessingException
    {
        if (response == null || response.trim().equals(""))
        {
            throw new BlackListProcessingException("Invalid response from blacklist processor ids !!");
        }
        String[] responseTokens = response.split(BlackListProcessor.PROTOCOL_TOKENIZER + "");
        if (responseTokens.length != 2)
        {
            throw new BlackListProcessingException("Invalid response from blacklist processor ids !! " + response);
        }
        String responseToken = responseTokens[1];
        if (responseToken == null | responseToken.trim().equals(""))
        {
            throw new BlackListProcessingException("Invalid response from blacklist processor ids !!");
        }

        // No match is signalled by null rather than an empty list, so callers must test for null.
        if (responseToken.equals("NOMATCH"))
        {
            return null;
        }

        if (responseToken.startsWith("ERROR"))
        {
            throw new BlackListProcessingException("Error occured from blacklist processor ids !!" + responseToken);
        }
        
        // The payload is the entity number, char 30, then the combination; "42", char 30, "ACME"
        // gives entity 42 with matched text "ACME". StringTokenizer skips empty pieces, so a reply
        // with an empty combination counts one token and is rejected.
        StringTokenizer st = new StringTokenizer(responseToken, (char) 30 + "");
        if (st.countTokens() != 2)
        {
            throw new BlackListProcessingException("Invalid response from blacklist processor idsm!! " + response);
        }

        // A non-numeric first field throws NumberFormatException here, not
        // BlackListProcessingException.
        int entityNumber = new Integer(st.nextToken().trim()).intValue();
        ArrayList<BlackListedEntity> entities = new ArrayList<BlackListedEntity>();
        BlackListedEntity entity = new BlackListedEntity();
        entity.setMatchedText(st.nextToken());
        entity.setSourceText(sourceString);
        entity.setDictionaryShortName(BlackListSearchClientIDSM.SHORTNAME);
        entity.setEntityNumber(entityNumber);
        entities.add(entity);
        return entities;
    }


}
