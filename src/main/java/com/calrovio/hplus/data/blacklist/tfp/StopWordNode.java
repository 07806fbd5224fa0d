package com.calrovio.hplus.data.blacklist.tfp;

import java.util.ArrayList;
import java.util.HashSet;

/**This is the base node which always has a stop word and a set of stop combinations that corresponds to
 * this stopword
 * 
 *
 */
public class StopWordNode implements Comparable {
	
	/**
	 * The stop combination word which can be part of several stop combinations
	 */
	private String stopCombinationWord;
	
	private HashSet<String> synonyms;


	/**
	 * This is the list of stop combinations that contain this stop combination word.
	 */
	private ArrayList<TFPStopCombination> stopCombinationSet = new ArrayList<TFPStopCombination>();
	/**Creates a Stopword node with a given word 
	 * @param stopCombinationWord, the word to be stored
	 */
	public StopWordNode(String stopCombinationWord){
		if(stopCombinationWord == null)
			throw new RuntimeException("Invalid stop combination word");
		this.stopCombinationWord = stopCombinationWord.trim();
		if(this.stopCombinationWord.length() <= 0){
			throw new RuntimeException("Invalid stop combination word");
		}
		// Synonyms are captured once, from the map loaded before the tree, and are null when the
		// word has none. Reloading synonyms does not update existing nodes.
		synonyms = BlackListSearcherTFPFuzzy.getStopWordSynonym(this.stopCombinationWord);
	}// End of StopWordNode
	
	/**Add to the list of stop combinations, if not already present.
	 *  
	 * @param tsc, the stop combination to be added
	 */
	public void add(TFPStopCombination tsc){
		// Linear check relying on TFPStopCombination.equals.
		if(!stopCombinationSet.contains(tsc))
			stopCombinationSet.add(tsc);
	}// End of add
	
	
	/**Gets the stop combination word/search
	 * @return the stopWord
	 */
	public String getStopCombinationWord() {
		return stopCombinationWord;
	}/**
	 * Compare to this one
	 */
	@Override
	public int compareTo(Object obj) {
		String s;
		if(obj instanceof String) // see if comparing to a string token or a stopwordNode ?
			s = (String)obj;
		else if(obj instanceof StopWordNode)
			s = ((StopWordNode)obj).getStopCombinationWord();
		else
			throw new RuntimeException("Invalid object while comparing");
		
		// Case-sensitive word order; through this, stopWordTree keeps one node per word.
		return stopCombinationWord.compareTo(s);
	}// End of compareTo

	/**
	 * Gets thl list of synonyms.
	 * @return the synonyms
	 */
	public HashSet<String> getSynonyms() {
		return synonyms;
	}
	
	/**Check for an exact match for this stop word
	 * @param textToSearch, the word to be checked
	 * @return true if an exact match
	 */
	public boolean checkExactMatch(String textToSearch){
		
		// Case-sensitive; true for the word itself or any of its synonyms.
		if(stopCombinationWord.equals(textToSearch))
			return true; // full match
	
		if(synonyms != null){ // Oops for an exact match look into the synonyms
			
			for(String word:synonyms){
				if(textToSearch.equals(word))
					return true;
			}
			
		}
	    return false;
	}// End of checkExactMatch
	
	/**Hash of the stop combination word
	 * 
	 */
	@Override
	public int hashCode(){
		// Hashes by word, but equals is not overridden, so hash collections still treat two nodes
		// with the same word as distinct.
		return this.stopCombinationWord.hashCode();
	}// End of hashCode

	/**
	 * @return the stopCombinationSet
	 */
	public ArrayList<TFPStopCombination> getStopCombinationSet() {
		return stopCombinationSet;
	}
	

}// End of class
