package com.calrovio.hplus.data.blacklist.tfp;

import java.util.Collection;

/** A threading mechanism to leverage CPU power for searching
 * 
 *
 */
public class SearcherThread extends Thread{
	
	private BlackListSearcherTFPFuzzySearch searcher;
	private String wordToSearch;
	private long matchId;
	
	/**
	 * When searching error as occured, should never occur !!
	 */
	public static final int ERROR = -1;
	
	/**
	 * When search is complete successfully
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * Indicates the state of search when the search is running 
	 */
	private int searchState = ERROR;
	
	/**
	 * Holds the result of the match, null until search is successful
	 */
	private Collection<TFPStopCombinationSourceWord> matchResult;
	
	
	
	public SearcherThread(String word,BlackListSearcherTFPFuzzySearch searcher, long matchId){
		wordToSearch = word;
		this.searcher = searcher;
		this.matchId = matchId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try{
			matchResult = searcher.matchAWord(wordToSearch,matchId);
			// Set after matchResult is assigned, so SUCCESS means the result is final.
			searchState = SUCCESS; // mark success
		}catch(Exception e){
			// The exception is not rethrown; callers see only ERROR.
			e.printStackTrace();
		}
	}// End of run

	/**Gets the state of this searching thread
	 * @return the searchState
	 */
	public int getSearchState() {
		return searchState;
	}

	/**Gets the matched result
	 * @return the matchResult
	 */
	public Collection<TFPStopCombinationSourceWord> getMatchResult() {
		return matchResult;
	}

	/**Gets the word that is used for searching
	 * @return the wordToSearch
	 */
	public String getSearchWord() {
		return wordToSearch;
	}
}// End of SearcherThread
