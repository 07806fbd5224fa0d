package com.calrovio.hplus.data.blacklist.tfp;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Thread that removes the previous matches for the match ids taken from the queue.
 * 
 *
 */
public class MatchRemovalThread extends Thread{
	
	private BlackListSearcherTFPFuzzySearch searcher;
	private LinkedBlockingDeque<Long> queue;
	
	private volatile boolean stopRequested = false;
	
	public MatchRemovalThread(BlackListSearcherTFPFuzzySearch blSearcher, LinkedBlockingDeque<Long> queue){
		searcher = blSearcher;
		this.queue = queue;
	}

	@Override
	public void run() {
		while(!stopRequested){
			Long matchId = null;
			
			// Producers must notify on the queue after adding, or this thread keeps sleeping until
			// the next notify.
			synchronized(queue){
				matchId = queue.poll();
				if(matchId == null){
					// nothing queued, wait until notified
					try{
						queue.wait();
					}catch(InterruptedException e){
						return;
					}
					// Loops back to poll, which also covers spurious wakeups.
					continue;
				}
			}
			// Removal runs outside the lock so producers are not blocked.
			if(matchId != null)
				searcher.removePreviousMatches(matchId);
		}				
	}// End of run

	/**Sets flag to stop this thread at the next execution
	 * @param stopRequested the stopRequested to set
	 */
	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}
}// End of MatchRemovalThread
