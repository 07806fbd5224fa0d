/*
 * Matches upper-cased rule text against a source string word by word, using regular expressions. A
 * rule is split on the rule separator into parts, and each part is normalized and stored. In the
 * equal-words mode, each word that has synonyms is replaced by an alternation group such as
 * (KEY|SYN), and the text after the negative marker becomes a negative rule.
 * checkForExactMatchToken needs every stored part to occur space-bounded in the source, and
 * rejects the source when all parts of any negative rule also occur. The synonym map is static,
 * shared by every instance, and rebuilt only when a different version string is passed in.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.StringUtility;

import comet.SQL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class TFPExactMatchRule
{

    /**
     * Stored parts, each used directly as a regular expression, so characters such as '.' or '('
     * inside a part keep their regex meaning.
     */
    private ArrayList<String> exactMatchRule;
    private ArrayList<String> negetiveMatchRules = new ArrayList<>();
    /**
     * Raw rule parts, each followed by a space, as returned by getMatchText.
     */
    private StringBuilder matchText = new StringBuilder();
    private static final HashMap<String, String> equalWordsTFP = new HashMap<>();
    private String positiveRuleText = null;
    /**
     * Version the synonym map was last built for; it starts empty, so passing an empty version
     * never triggers a build.
     */
    private static String tfpFileVersion = "";
    
    /**
     * Character class of all token separators, matching one or more in a row; Pattern.quote keeps
     * them literal inside the brackets.
     */
    public static final String STOP_COMBINATION_SPLIT = "[" + Pattern.quote(BlackListProcessor.TOKEN_SEPARATORS) + "]+";

    /**
     * Rebuilds the synonym map by joining each key and its synonyms into one group: key K with
     * synonyms A and B gives "(K|A|B)", and a key with no synonyms gives "(K)". Returns false when
     * no synonyms were loaded, and callers turn that into an exception.
     */
    private static boolean initialize()
    {
        equalWordsTFP.clear();

        SQL sql = new SQL();
        HashMap<String, HashSet<String>> synonymSet = new HashMap<>();
        BlackListSearcherTFPFuzzy.populateStopWordSynonyms(synonymSet);

        if (synonymSet.isEmpty())
        {
            System.out.println("");
            return false;
        }

        for (String key : synonymSet.keySet())
        {
            HashSet<String> synonyms = synonymSet.get(key);
            StringBuilder regex = new StringBuilder("(" + key + "|");
            Iterator<String> i = synonyms.iterator();
            while (i.hasNext())
            {
                regex.append(i.next()).append("|");
            }
            // Drops the trailing '|' left by the loop before the group is closed.
            regex = regex.deleteCharAt(regex.length() - 1);
            regex.append(")");
            equalWordsTFP.put(key, regex.toString());
            sql.skip();
        }

        return true;
    }

    public TFPExactMatchRule(String exactMatchText)
    {
        if (StringUtility.isWhite(exactMatchText))
        {
            throw new RuntimeException("");
        }
        exactMatchText = exactMatchText.toUpperCase();
        storeExactMatchRules(exactMatchText);
    }

    /**
     * The version check runs first so the synonym map is current before the equal-words rule is
     * built from it.
     */
    public TFPExactMatchRule(String exactMatchText, boolean getTFPEqualWords, String tfpVersion)
    {
        // check if need for initialize again
        if (!tfpFileVersion.equals(tfpVersion))
        {
            if (!initialize())
            {
                throw new RuntimeException("");
            }
            tfpFileVersion = tfpVersion;
        }

        if (StringUtility.isWhite(exactMatchText))
        {
            throw new RuntimeException("");
        }
        exactMatchText = exactMatchText.toUpperCase();
        if (getTFPEqualWords)
        {
            storeExactMatchRulesWithEqualWords(exactMatchText);
        } else
        {
            storeExactMatchRules(exactMatchText);
        }
    }

    /**
     * Returns the synonym group for a token, or the token unchanged when it has none, rebuilding
     * the map first if the version differs.
     */
    public static String getEqualsWordsTFP(String token, String tfpVersion)
    {
        // check if need for initialize again
        if (!tfpFileVersion.equals(tfpVersion))
        {
            if (!initialize())
            {
                throw new RuntimeException("");
            }
            tfpFileVersion = tfpVersion;
        }

        String regex = equalWordsTFP.get(token);
        if (regex != null)
            return regex;
        else
            return token;
    }

    /**
     * Every part is normalized and stored as it is; negative markers get no special handling in
     * this mode.
     */
    private void storeExactMatchRules(String matchText)
    {
        exactMatchRule = new ArrayList<>();
        String tokens[] = matchText.split(BlackListProcessor.TFP_EXACTMATCHRULE_SEPARATOR);
        String token;
        for (int i = 0; i < tokens.length; i++)
        {
            token = tokens[i];
            if (!StringUtility.isWhite(token))
            {
                addMatchRuleToken(token);
                this.matchText.append(token).append(" ");
            }
        }

    }

    /**
     * The text before the negative marker becomes the positive rule, and the full text goes to
     * addNegetiveRule, which keeps only what follows the marker.
     */
    private void storeExactMatchRulesWithEqualWords(String matchText)
    {
        exactMatchRule = new ArrayList<>();
        if (matchText.contains(BlackListProcessor.TFP_EXACTMATCH_NEGETIVE_RULE))
        {
            positiveRuleText = matchText.substring(0, matchText.indexOf(BlackListProcessor.TFP_EXACTMATCH_NEGETIVE_RULE));
            positiveRuleText = positiveRuleText.substring(0, positiveRuleText.length() - BlackListProcessor.TFP_EXACTMATCH_NEGETIVE_RULE.length());
            addNegetiveRule(matchText);
            matchText = positiveRuleText;
        } else
        {
            positiveRuleText = matchText;
        }
        String tokens[] = matchText.split(BlackListProcessor.TFP_EXACTMATCHRULE_SEPARATOR);
        String token;

        for (int i = 0; i < tokens.length; i++)
        {
            token = tokens[i];
            if (!StringUtility.isWhite(token))
            {
                addMatchRuleTokenWithEqualWords(token);
                this.matchText.append(token).append(" ");
            }
        }

    }

    public static String getNormalizedString(String source)
    {
        return getNormalizedString(source, " ");
    }
    
    /**
     * Splits on any separator character, trims each token and joins the tokens with the given
     * separator. The final trim strips only whitespace, so a non-space separator stays after the
     * last token.
     */
    public static String getNormalizedString(String source, String separator)
    {
        StringBuilder sb = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(source, BlackListProcessor.TOKEN_SEPARATORS);
        for (; tokenizer.hasMoreTokens();)
        {
            String token = tokenizer.nextToken().trim();
            sb.append(token).append(separator);
        }

        return sb.toString().trim();
    }

    private void addMatchRuleToken(String token)
    {
        // A part made only of separators normalizes to blank and is skipped.
        String s = getNormalizedString(token);
        if (!StringUtility.isWhite(s))
        {
            exactMatchRule.add(s);
        }
    }

    /**
     * Splits the part into words and replaces each word that is a synonym key with its group,
     * while other words stay literal. The words are joined by single spaces, the form the matching
     * regex expects.
     */
    private void addMatchRuleTokenWithEqualWords(String rule)
    {
        String[] tokens = rule.split(STOP_COMBINATION_SPLIT);
        StringBuilder ruleRegex = new StringBuilder();
        for (String s : tokens)
        {
            if (!StringUtility.isWhite(s))
            {
                String regex = equalWordsTFP.get(s);
                if (regex == null)
                    ruleRegex.append(s).append(" ");
                else
                    // equal word found
                    ruleRegex.append(regex).append(" ");
            }
        }
        exactMatchRule.add(ruleRegex.toString().trim());

    }

    /**
     * A blank source throws. Each stored part s must match the whole source alone, at its start
     * followed by a space, or after a space. For the part "AL QAEDA", the source "THE AL QAEDA
     * GROUP" matches, but "XAL QAEDA" does not, because s must start the source or follow a space.
     */
    public boolean checkForExactMatchToken(String source)
    {
        if (StringUtility.isWhite(source))
        {
            throw new RuntimeException("" + source);
        }
        String s;
        String regexp;
        String neg;

        for (Iterator<String> it = exactMatchRule.iterator(); it.hasNext();)
        {
            s = it.next();
            regexp = s + "|" + s + " .*|.* " + s + "( .*)?";
            if (!source.matches(regexp))
            {
                return false;
            }
        }

        // A negative rule blocks the match only when all of its parts are found: a negative rule
        // with parts A and B rejects "A X B" but not "A X".
        if (!negetiveMatchRules.isEmpty())
        {
            for (Iterator<String> i = negetiveMatchRules.iterator(); i.hasNext();)
            {
                neg = i.next();
                String negetive[] = neg.split(BlackListProcessor.TFP_EXACTMATCHRULE_SEPARATOR);
                String n;
                boolean allMatch = true;
                for (int j = 0; j < negetive.length; j++)
                {
                    n = negetive[j];
                    regexp = n + "|" + n + " .*|.* " + n + " .*|.* " + n;
                    if (!source.matches(regexp))
                    {
                        allMatch = false;
                        break;
                    }
                }
                if (allMatch)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the same positive test as checkForExactMatchToken, written with separate
     * alternatives for a part in the middle and at the end, and without the negative rules.
     */
    public boolean checkForExactMatchWordToken(String source)
    {
        if (StringUtility.isWhite(source))
        {
            throw new RuntimeException("" + source);
        }
        String s;
        String regexp;
        for (Iterator<String> it = exactMatchRule.iterator(); it.hasNext();)
        {
            s = it.next();
            regexp = s + "|" + s + " .*|.* " + s + " .*|.* " + s;
            if (!source.matches(regexp))
            {
                return false;
            }
        }

        return true;
    }

    public String getMatchText()
    {
        if (matchText != null)
        {
            return matchText.toString();
        } else
        {
            return "";
        }
    }

    /**
     * Set only by the equal-words constructor; it is null after the single-argument constructor.
     */
    public String getPosititiveMatchText()
    {
        return positiveRuleText;
    }

    /**
     * Stores the normalized text that follows the first negative marker in matchText; the text is
     * expected to contain that marker.
     */
    public void addNegetiveRule(String matchText)
    {
        negetiveMatchRules.add(getNormalizedString(matchText.substring(matchText.indexOf(BlackListProcessor.TFP_EXACTMATCH_NEGETIVE_RULE) + BlackListProcessor.TFP_EXACTMATCH_NEGETIVE_RULE.length())));
    }

}
