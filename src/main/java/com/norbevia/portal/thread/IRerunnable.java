/*
 * Runnable that a pooled thread reruns: initialize before each run, then recycle (false stops
 * reuse) or terminate.
 */
package com.norbevia.portal.thread;

public interface IRerunnable extends Runnable {
	
	public boolean recycle();
	public void terminate();
	
	public void initialize(Object initData, Object completionListener);
}
