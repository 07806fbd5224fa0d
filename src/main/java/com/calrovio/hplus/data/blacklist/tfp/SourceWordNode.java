package com.calrovio.hplus.data.blacklist.tfp;

import java.util.ArrayList;

/**
 * This is the source word node which forms a part of the source trees.
 * This has a list of stop combination. During the process, each source node
 * will have a set of stop-combination. This stop combination has the stop words and the respective entities int
 * 
 *
 */
public class SourceWordNode implements Comparable {
	
	/**
	 * The source word 
	 */
	private String sourceWord;
	
	/** A set of stop combinations, that can match at each position.
	 * Only the best match type is kept for each stop combination.
	 */
	private ArrayList<TFPStopCombinationSourceWord> stopCombinationSet = new ArrayList<TFPStopCombinationSourceWord>();
	
	/**
	 * Keeps the level of fuzziness for this source word.
	 */
	private float fuzzyLevel = 0f;
	

	/**Creates a Stopword node with a given word 
	 * @param sourceWord, the word stored
	 */
	public SourceWordNode(String sourceWord){
		// Null is rejected before trimming; the stored word is the trimmed one.
		if(sourceWord == null)
			throw new RuntimeException("Invalid stop combination word");
		this.sourceWord = sourceWord.trim();
		if(this.sourceWord.length() <= 0)
			throw new RuntimeException("Invalid stop combination word");
		
	}// End of SourceWordNode
	
	
	/**Gets the source word. Note it only has one source word and not a stop word
	 * @return the sourceWord
	 */
	public String getSourceWord() {
		return this.sourceWord;
	}
	
	/**Add to the list of stop combinations.
	 * 
	 * If the stop combination is already in the list, it is replaced when the new match type is higher.
	 * For an equal word synonym match, the stop word is added to the existing entry and the
	 * higher fuzzy level is kept.
	 * 
	 * @param tfpsc
	 * @param stopWord
	 * @param matchType
	 * @param fuzzyLevel
	 */
	public void add(TFPStopCombination tfpsc, String stopWord, int matchType, float fuzzyLevel){

		TFPStopCombinationSourceWord tsc = new TFPStopCombinationSourceWord(tfpsc,stopWord,matchType,fuzzyLevel);
		// Linear search using TFPStopCombinationSourceWord.equals; this method never inserts a
		// second equal entry.
		int index = stopCombinationSet.indexOf(tsc);
		if(index != -1){
			TFPStopCombinationSourceWord existing = stopCombinationSet.get(index);
			int existingMatchType = existing.getMatchType();
			int newMatchType = tsc.getMatchType();
			// A higher match type replaces the whole entry, dropping tokens merged into it
			// earlier; a lower one is ignored.
			if(newMatchType > existingMatchType) // just add new for better match
				stopCombinationSet.set(index, tsc);
			else if(newMatchType == existingMatchType && existingMatchType == 1) // word synonym match, this is to cover the case
				// different fuzzyness values are there
				{
				existing.addStopCombinationToken(stopWord);
				if(existing.getFuzzyLevel() < fuzzyLevel)
					existing.setFuzzyLevel(fuzzyLevel);
				}
		}else{
			stopCombinationSet.add(tsc);
		}
		
	}// End of add
	

	
	/**Compare with another node or a string
	 */
	@Override
	public int compareTo(Object obj) {
		// Accepts a raw String as well as another node; any other type throws. Ordering is
		// case-sensitive.
		String s;
		if(obj instanceof String) // see if comparing to a string token 
			s = (String)obj;
		else if(obj instanceof SourceWordNode) // see if comparing to a stopwordNode token
			s = ((SourceWordNode)obj).getSourceWord();
		else
			throw new RuntimeException("Invalid object while comparing");
		
		return sourceWord.compareTo(s);
	}// End of compareTo

	/**Gets the list of stop combinations for this source word
	 * @return the stopCombinationSet
	 */
	public ArrayList<TFPStopCombinationSourceWord> getStopCombinationSet() {
		return stopCombinationSet;
	}


	/**Gets the fuziness level
	 * @return the fuzzyLevel
	 */
	public float getFuzzyLevel() {
		// Node-level value, separate from the fuzzy level held by each stop combination entry;
		// starts at 0.
		return fuzzyLevel;
	}


	/** Sets the fuziness level
	 * @param fuzzyLevel the fuzzyLevel to set
	 */
	public void setFuzzyLevel(float fuzzyLevel) {
		this.fuzzyLevel = fuzzyLevel;
	}

}// End of SourceWordNode
