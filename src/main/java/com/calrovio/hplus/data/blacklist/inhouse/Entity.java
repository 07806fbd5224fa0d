/*
 * Holds one in-house blacklist entity: its number, its detail text and its stop-combination rules
 * with each rule's match text. match(String) asks every TFPExactMatchRule whether it matches the
 * source. match(TreeSet) checks that every token of each combination text is in a set of tokens.
 * Both reset matchedCombinations, fill it with the satisfied texts joined by char 28, and return
 * true only when something non-blank was recorded. getMatchedCombinations reads that result, so
 * call it right after match on the same object.
 */
package com.calrovio.hplus.data.blacklist.inhouse;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.StringUtility;
import com.calrovio.hplus.data.blacklist.tfp.TFPExactMatchRule;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;

// check if entity is blacklisted 
// - if there is a stopcombination that is satisfied
public class Entity
{

    private int entityNumber;
    private String entityText;
    private String[] stopCombinationText;
    private ArrayList<TFPExactMatchRule> stopCombinationRule;
    public static int INDIVIDUAL = 0;
    public static int ENTITY = 1;
    private StringBuffer matchedCombinations;

    public Entity()
    {
    }

    /**
     * At least one rule is required, otherwise a RuntimeException is thrown; the in-house
     * searcher's load turns it into a failed table load.
     */
    public Entity(int entityNumber, String entityText, ArrayList<TFPExactMatchRule> stopCombo)
    {
        this.entityNumber = entityNumber;
        this.entityText = entityText;
        if (stopCombo == null || stopCombo.size() <= 0)
        {
            throw new RuntimeException("Invalid stop combination rules " + entityNumber + "," + entityText);
        }
        stopCombinationRule = stopCombo;
        stopCombinationText = new String[stopCombo.size()];
        for (int i = 0; i < stopCombo.size(); i++)
        {
            stopCombinationText[i] = stopCombo.get(i).getMatchText();
        }
    }

    public String getEntityText()
    {
        return entityText;
    }

    public void setEntityText(String entityText)
    {
        this.entityText = entityText;
    }

    public String toString()
    {
        return getEntityText();
    }

    private String[] getTokens(String s)
    {
        s = s.toUpperCase();
        StringTokenizer st = new StringTokenizer(s, BlackListProcessor.TOKEN_SEPARATORS);

        // The array is sized from countTokens before reading, so it holds exactly the upper-cased
        // pieces between TOKEN_SEPARATORS characters.
        String[] tokens = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
        {
            tokens[i++] = st.nextToken();
        }
        return tokens;
    }

    // compares source against the stop combination rules
    public synchronized boolean match(String source)
    {
        // Only an Entity made by the no-argument constructor has no rules and throws here.
        if (stopCombinationRule == null || stopCombinationRule.size() <= 0)
        {
            throw new RuntimeException("Invalid stop combination rules ");
        }

        if (source == null || source.trim().equals(""))
        {
            return false;
        }

        matchedCombinations = new StringBuffer();
        boolean appended = false;
        // Each rule is checked on its own and all satisfied ones are recorded: rules "ACME" and
        // "ACME TRADING" both satisfied give "ACME", char 28, "ACME TRADING".
        for (TFPExactMatchRule rule : stopCombinationRule)
        {
            if (rule.checkForExactMatchWordToken(source))
            {
                String s = rule.getMatchText();
                if (!appended)
                {
                    matchedCombinations.append(s);
                    appended = true;
                }
                else
                {
                    //append separator
                    matchedCombinations.append((char) 28).append(s);
                }
            }
        }
        //if string only has whitespaces return false
        return !(StringUtility.isWhite(matchedCombinations.toString()));
    }

    /**
     * check for any matches
     * if so retrieve corresponding text and add it to matchedcombination attribute
     *
     */
    public synchronized boolean match(TreeSet source)
    {
        //reset matched combination 
        matchedCombinations = new StringBuffer();

        if (stopCombinationText == null || stopCombinationText.length == 0)
        {
            return false;
        }

        for (int i = 0; i < stopCombinationText.length; i++)
        {
            //if empty phrase skip
            if (StringUtility.isWhite(stopCombinationText[i]))
            {
                continue;
            }
            //get the tokens of the array
            String[] tokens = getTokens(stopCombinationText[i]);

            if (tokens == null || tokens.length == 0)
            {
                continue;
            }
            int j = 0;

            //all tokens of the combination must be present in source
            for (j = 0; j < tokens.length; j++)
            {
                // Only presence counts, not order or adjacency: "Acme Trading" gives tokens ACME
                // and TRADING, which a set holding ACME, LTD and TRADING satisfies. The tokens are
                // upper-cased, so the set must hold upper-case strings to match.
                if (!source.contains(tokens[j]))
                {
                    break;
                }
            }
            if (j < tokens.length)
            {
                continue;
            }

            if (matchedCombinations.length() == 0)
            {
                matchedCombinations.append(stopCombinationText[i]);
            }
            else
            {
                matchedCombinations.append((char) 28).append(stopCombinationText[i]);
            }
        }
        return !(StringUtility.isWhite(matchedCombinations.toString()));
    }

    public synchronized String getMatchedCombinations()
    {
        // Null until the first match call on this object.
        if (matchedCombinations == null)
        {
            return null;
        }
        return matchedCombinations.toString();
    }

    public int getId()
    {
        return entityNumber;
    }
}
