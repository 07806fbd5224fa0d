/*
 * Pairs one stop combination with the tokens that led to it, a match type (NO_MATCH, PARTIAL_MATCH
 * or EXACT_MATCH) and a fuzzy level. Match checks go straight through to the combination.
 * registerMatch passes a match on only for fuzzy match ids or exact matches. Equality and ordering
 * go by the combination's text, so a source word can be compared with another source word or with
 * a bare combination.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;

import java.util.ArrayList;

public class TFPStopCombinationSourceWord implements Comparable {

    /**
     * Matching, registration, equality, ordering and hashing all go through this object, so it
     * must not be null.
     */
    private TFPStopCombination stopCombination;
    
    public static final int NO_MATCH = 0;
    public static final int PARTIAL_MATCH = 1;
    public static final int EXACT_MATCH = 2;
    private int matchType;
    
    /**
     * Starts with the single token given to the constructor and grows only through
     * addStopCombinationToken. The getter and registerMatch hand out this same list, so a caller's
     * changes to it show up here.
     */
    private ArrayList<String> stopCombinationToken; // tokens of the stop combination
    private float fuzzyLevel;
    
    public TFPStopCombinationSourceWord(TFPStopCombination stopCombination,
         String stopCombinationToken,int matchType,float fuzzyLevel){
             
       this.stopCombination = stopCombination;
       this.stopCombinationToken = new ArrayList<String>(1);
       this.stopCombinationToken.add(stopCombinationToken);
       this.matchType = matchType;
       this.fuzzyLevel = fuzzyLevel;
             
    }//constructor
    
    public int matches(long matchId){
      return stopCombination.match(matchId);  
    }//matches
    
    public void registerMatch(long matchId){
        // A non-fuzzy id is registered only when this word is an exact match. A partial match or
        // no match under a non-fuzzy id is dropped without notice.
        if(BlackListSearcherTFPFuzzySearch.IsFuzzyMatchId(matchId)||matchType==TFPStopCombinationSourceWord.EXACT_MATCH){
             stopCombination.registerMatch(matchId,matchType,stopCombinationToken);
        }
    }//registerMatch
    
    public float getFuzzyLevel(){
        return fuzzyLevel;
    }//getFuzzyLevel
    
    public int getMatchType(){
        return matchType;
    }//getMatchType
     public void setMatchType(int matchType){
        this.matchType = matchType;
    }//setMatchType
    
    public ArrayList<String> getStopCombinationToken(){
        return stopCombinationToken;
    }//getStopCombinationToken
    
    public void addStopCombinationToken(String stopCombinationToken){
        // contains uses String.equals, so "Abc" and "abc" both get kept. An exact repeat is only
        // logged.
        if(!this.stopCombinationToken.contains(stopCombinationToken)){
            this.stopCombinationToken.add(stopCombinationToken);
        }else{
            BlackListProcessor.log("contains check worked new sct not added "+ stopCombinationToken+" in "+this.stopCombination.getStopCombination());
        }
    }//addStopCombinationToken
 
    public void setFuzzyLevel(float fuzzyLevel){
        this.fuzzyLevel = fuzzyLevel;
    }//setFuzzyLevel
    
    public int hashCode(){
        return stopCombination.hashCode();
    }//hashcode
    
    public boolean equals(Object obj){
        if(obj instanceof TFPStopCombinationSourceWord){
          return stopCombination.getStopCombination().equals(((TFPStopCombinationSourceWord)obj).getTFPStopCombination().getStopCombination());  
        }else if(obj instanceof TFPStopCombination){
           return stopCombination.getStopCombination().equals(((TFPStopCombination)obj).getStopCombination());
        }else{
           return false;
        }
    }//equals
    
    public TFPStopCombination getTFPStopCombination(){
        return stopCombination;
    }//getTFPStopCombination
    
    /**
     * Orders by combination text, for example "abc" before "abd" gives a negative result. Any
     * argument other than a combination or a source word throws a RuntimeException.
     */
    public int compareTo(Object obj){
        if(obj instanceof TFPStopCombination){
            return stopCombination.getStopCombination().compareTo((((TFPStopCombination)obj)).getStopCombination());
        }else if(obj instanceof TFPStopCombinationSourceWord){
            return stopCombination.getStopCombination().compareTo((((TFPStopCombinationSourceWord)obj)).getTFPStopCombination().getStopCombination());
        }else{
            throw new RuntimeException("Invalid object for comparison");
        }
    }//compareTo
    
    
    public String toString(){
        return stopCombinationToken+"["+stopCombination.getStopCombination()+"],"+matchType+","+fuzzyLevel;
    }//toString

}//TFPStopCombinationSourceWord
