package com.calrovio.hplus.data.blacklist.tfp;

/** One stop search search  may have stop combination token matching in many ways.
 *  this will have the stop Combination token along with the match type of this matching
 *
 */
public class StopCombinationTokenMatch implements Comparable{
	
	/**
	 * Indicates the type of match for this search
	 */
	private int matchType;
	
	/**
	 * The ordering key. equals and hashCode are not overridden, so hash collections compare by
	 * identity while sorted ones compare by this token.
	 */
	private String stopCombinationToken;
	
	/**Constructs a stop combination match type for a sub token search
	 * @param matchType
	 */
	public StopCombinationTokenMatch(String stopCombinationToken,int matchType){
		// A null token makes compareTo throw NullPointerException.
		this.matchType = matchType;
		this.stopCombinationToken = stopCombinationToken;
	}

	/**Gets the type of match for this search 
	 * @return the matchType
	 */
	public int getMatchType() {
		return matchType;
	}

	
	/**Sets the match type for this search. This is only done when a part of the token was searched for multiple ways
	 * @param matchType the matchType to set
	 */
	public void setMatchType(int matchType) {
		// Not part of the ordering, so changing it does not move the entry in a sorted collection.
		this.matchType = matchType;
	}
	
	/**Compares by the stop combination token, with another match or a string
	 */
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof StopCombinationTokenMatch)
			return this.getStopCombinationToken().compareTo(((StopCombinationTokenMatch)obj).getStopCombinationToken());
		else if(obj instanceof String) // means just a string hence tfpt.stopcombinationtoken
			return this.getStopCombinationToken().compareTo((String)obj);
		else
			throw new RuntimeException("Invalid object for comparison");
	}// End of compareTo

	/**Gets the stop combination token for which this token match exists
	 * @return the stopCombinationToken
	 */
	public String getStopCombinationToken() {
		return stopCombinationToken;
	}
}// End of class StopCombinationTokenMatch
