/*
 * Caps how many requests run at once. execute hands a Request to a pooled thread and counts it.
 * Request.run blocks in startRequest until a slot is free, runs runImpl, then notifyFinished
 * lowers both counters and wakes waiters. All counters are guarded by this executor's monitor.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.thread.DefaultRerunnable;
import com.norbevia.portal.thread.RerunnableThread;
import com.norbevia.portal.thread.ThreadPool;
import com.norbevia.portal.utils.LocalizableException;

/**
 * An executor for requests. It limits how many requests can run at one time. Additional
 * requests will be blocked until other requests are run. Clients of this
 * class should implement the <code>RequestExecutor.Request</code> class.
 *
 */
class RequestExecutor {
	private static final int MAXIMUM_CONCURRENT_WORKERS = 5; // allow no more than five workers to run simultaneously
	/**
	 * Bounds each single wait in waitUntilAvailable, not the total time a request stays queued.
	 */
	private static final int DEFAULT_MAXIMUM_QUEUE_WAITTIME = 120000;   // time to wait in queue (ms)
	
	private int maxConcurentWorkers;  // max requests running in parallel
	private int currentlyRunningRequests; // workers running at this time
	
	/**
	 * Counts running and waiting requests together, so subtracting currentlyRunningRequests gives
	 * the queue length.
	 */
	private int overallRequestsCount; // children that run and are waiting
	private int maxQueueWaitTime;
	private ThreadPool threadpool;
	
	private ServiceLogger logger;
	
	abstract static class Request implements DefaultRerunnable.Request {
		
		private RequestExecutor requestExecutor;
		private String id;
				
		public Request(String id, RequestExecutor requestExecutor) {
			this.requestExecutor = requestExecutor;
			this.id = id;
		}

		/**
		 * The finally block keeps the counters balanced when runImpl throws, so waiters are still
		 * woken.
		 */
		public void run() {
			requestExecutor.startRequest(id);
			try {
				
				runImpl();
			}
			finally {
				requestExecutor.notifyFinished(id);				
			}
		}
		
		/**
		 * To be implemented by clients of this class
		 */
		protected abstract void runImpl();
	}

	public RequestExecutor(ThreadPool threadPool, int maxConcurrentWorkers, int maxQueueWaitTime, ServiceLogger logger) {
		
		this.logger = logger;
		currentlyRunningRequests = 0;
		overallRequestsCount = 0;
		threadpool = threadPool;
		// Non-positive arguments fall back to the defaults, e.g. 0 workers and -1 ms give 5
		// workers and 120000 ms waits.
		if (maxConcurrentWorkers <= 0) {
			this.maxConcurentWorkers = MAXIMUM_CONCURRENT_WORKERS;
		}
		else {
			this.maxConcurentWorkers = maxConcurrentWorkers;
		}
		
		if (maxQueueWaitTime <= 0) {
			this.maxQueueWaitTime = DEFAULT_MAXIMUM_QUEUE_WAITTIME;
		}
		else {
			this.maxQueueWaitTime = maxQueueWaitTime;
		}
	}
	
	public synchronized void waitForAllRequests(int timeout)
	{
		long startTime = System.currentTimeMillis();
		while(overallRequestsCount > 0) {
			try {
				// With timeout 3000 and 1200 ms gone, waits up to 1800 ms; Math.max keeps the
				// argument at least 1, since wait(0) has no limit. A timeout of 0 waits without
				// limit, and the elapsed check then ends the loop after the first wake-up.
				long remaining = timeout - (System.currentTimeMillis() - startTime);
				wait(timeout == 0 ? 0 : Math.max(remaining, 1));
				long finishTime = System.currentTimeMillis();
				if ((finishTime - startTime) >= timeout) {
					break;
				}
			} catch (InterruptedException e) {				
			}		
		}		
	}
		
	public synchronized boolean isFinished()
	{
		return overallRequestsCount == 0; 
	}

	public synchronized int getQueuedRequestsCount()
	{
		return overallRequestsCount - currentlyRunningRequests;
	}

	public void execute(Request request) throws DashboardException
	{
		try
		{
			RerunnableThread thread = threadpool.acquireThread();
			thread.getRerunnable().initialize(request, null);
			// Counted before thread.execute so the request is included before it can reach
			// notifyFinished; if acquiring the thread fails, nothing is counted.
			increaseRequestsCount();
			thread.execute();
		}
		catch(LocalizableException e)
		{
			throw new DashboardException("pf.fragment.server.executionfailed", e);
		}
	}
	
	private synchronized void notifyFinished(String id) {
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("The request with id '" + id + "' is finished.");
		}
		
		overallRequestsCount--;
		currentlyRunningRequests--;
		
		notifyAll();
	}
	
	private synchronized void startRequest(String id) {		
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("Starting the request with id '"+id+"' ");
		}
		// The wait inside releases this monitor, so other requests can finish and call notifyAll
		// meanwhile.
		this.waitUntilAvailable(id);
		currentlyRunningRequests++;
		
		
	}
	
	private synchronized void increaseRequestsCount() { 
		overallRequestsCount++;
	}
	
	private synchronized void waitUntilAvailable(String id) {
		// Rechecked after every wake-up because notifyAll wakes every blocked request; a timed-out
		// wait just loops again.
		while( currentlyRunningRequests >= maxConcurentWorkers) {
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Blocking the request with id '"+id+"' until a request is available");
				logger.debug("currently running: " + currentlyRunningRequests);
				logger.debug("maximum concurrent workers: " + maxConcurentWorkers);
			}
			
			try {
				wait(this.maxQueueWaitTime);
			} catch (InterruptedException e) {				
			}
			
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug("Done blocking the request with id '"+id+"'");
			}
		}
	}
}
