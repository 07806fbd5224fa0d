/*
 * Holds one stop combination phrase, split into its distinct tokens with occurrence counts, plus
 * the entities it applies to. Matching is tracked per match id: registerMatch records which tokens
 * were seen and with what match type. match then reports whether every stop token was seen and the
 * weakest type among them, and removeMatches discards the record for that id. Every access to the
 * per-id register is synchronized on the register map.
 */
package com.calrovio.hplus.data.blacklist.tfp;

import com.calrovio.hplus.data.blacklist.BlackListProcessor;
import com.calrovio.hplus.data.blacklist.BlackListedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class TFPStopCombination {
	private String stopCombination;
	private ArrayList<BlackListedEntity> entitiesAssociated = null;
	/**
	 * Token to how often it occurs in the phrase.
	 */
	private HashMap<String,Integer> stopTokens = new HashMap<String,Integer>();
	private int numberOfWords= 0;
	/**
	 * Match id to the tokens seen for it, each kept with the highest match type registered.
	 */
	private HashMap<Long,TreeSet<StopCombinationTokenMatch>> matchRegister= new HashMap<Long,TreeSet<StopCombinationTokenMatch>>(); 

	/**
	 * The phrase is trimmed first; a null phrase throws from trim and a blank one throws
	 * RuntimeException.
	 */
	public TFPStopCombination(String sc){
		stopCombination= sc.trim();
		if (stopCombination==null || stopCombination.isEmpty()) throw new RuntimeException("invalid stop combination ");
		entitiesAssociated = new ArrayList<BlackListedEntity>();
		parseTokens();
	}
	
	public String toString(){
		return "SC:"+stopCombination+",tokens = " + stopTokens.keySet();
	}
	
	/**
	 * Splits on BlackListProcessor.TOKEN_SEPARATORS and counts repeats; with space as a separator,
	 * "AL AL BANK" gives AL=2 and BANK=1, and numberOfWords is 2, the number of distinct tokens.
	 */
	private void parseTokens(){
		StringTokenizer st = new StringTokenizer(stopCombination,BlackListProcessor.TOKEN_SEPARATORS);
		String token;
		while (st.hasMoreTokens()){
			token= st.nextToken();
			token= token.trim();
			if (token.length()>0){
				if (stopTokens.get(token)!=null){
					stopTokens.put(token, stopTokens.get(token)+1);
				}else stopTokens.put(token, 1);
			}
		}
		numberOfWords= stopTokens.size();
	}
	
	public void addEntity(BlackListedEntity entity){
		entitiesAssociated.add(entity);
	}
	


	public String getStopCombination() {
		return stopCombination;
	}
	

	public Integer[] getEntities() {
		Integer[] entityNumbers = new Integer[entitiesAssociated.size()];
		for (int i = 0; i < entityNumbers.length; i++)
			entityNumbers[i] = entitiesAssociated.get(i).getEntityNumber();
		return entityNumbers;
	}
	
	public Collection<String> getStopTokens(){
		return stopTokens.keySet();
	}
	
	public Integer getStopTokenCount(String token){
		return stopTokens.get(token);
	}



	public ArrayList<BlackListedEntity> getEntitiesAssociated() {
		return entitiesAssociated;
	}

	public int getNumberOfWords() {
		return numberOfWords;
	}
	
	
	/**
	 * Whether a token is already present follows StopCombinationTokenMatch's ordering; a present
	 * token, found via tailSet(...).first(), keeps the higher of its old and new match type.
	 */
	public void registerMatch(long matchId, int matchType, ArrayList<String> matchToken){
		synchronized( matchRegister){
		    TreeSet<StopCombinationTokenMatch> map = matchRegister.get(matchId);
		    if (map==null) map = new TreeSet<StopCombinationTokenMatch>();
		    StopCombinationTokenMatch sctm;
		    StopCombinationTokenMatch sctmExisting;
		    for (String token: matchToken){
			     sctm = new StopCombinationTokenMatch(token,matchType);
		         if (map.contains(sctm)){
		        	 sctmExisting = map.tailSet(sctm,true).first();
		        	 if (sctmExisting.getMatchType() < matchType)
		        		 sctmExisting.setMatchType(matchType);        	
		        	 
		         } else map.add(sctm); // register the new token if not already there
		    } 
		    matchRegister.put(matchId, map); // store the updated set
		}
	}

	/**
	 * Starts at 2 and lowers to the smallest registered type; any stop token not registered gives
	 * 0. Tokens AL and BANK registered with types 1 and 2 give 1.
	 */
	public int match(long matchId){
		synchronized( matchRegister){
	        TreeSet<StopCombinationTokenMatch> map = matchRegister.get(matchId);
	        if (map==null || map.isEmpty()) return 0; // if there is nothing in the map do not match any 
	    	StopCombinationTokenMatch sctm;
		    int matchType= 2;
	        for (String stopToken: stopTokens.keySet()){
	           sctm = new StopCombinationTokenMatch(stopToken,matchType);
	           if (!map.contains(sctm)) return 0;
	           sctm = map.tailSet(sctm,true).first();
	           if (sctm.getMatchType()< matchType ) matchType = sctm.getMatchType();
	        }
            return matchType;
		}
	}
	
	/**
	 * After removal, match for that id returns 0 until tokens are registered again.
	 */
	public void removeMatches(long matchId){
		synchronized( matchRegister){
			matchRegister.remove(matchId);
		}
	}
	
}
