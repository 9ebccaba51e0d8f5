/*
 * Pool of RerunnableThread workers, each built from a configured IRerunnable class. initialize
 * starts m_initsize threads plus a ThreadPoolCleanup that trims the free list back to that size
 * each interval. acquireThread hands out a free thread or creates a new one, and each thread
 * returns itself through put after its run. The free list is LIFO, so recently returned threads
 * are reused first and trim drops the longest-idle ones from the tail. terminate and interrupt
 * stop idle threads and change m_id, so put refuses busy threads created earlier and they end.
 */
package com.norbevia.portal.thread;

import com.norbevia.portal.utils.LocalizableException;

import java.util.ArrayList;
import java.util.LinkedList;

public class ThreadPool {
	private static long WAIT_FOR_READY = 60 * 1000; // 1 minute in milliseconds
	
	private int m_initsize = 10;
	private long m_cleanupTime = 3600000;			// 1 hour in milliseconds
	private String m_rerunnable_classname = null;	// Class name of rerunnable object
	private String m_name = null;					// Name of thread
	private LinkedList m_freeList = new LinkedList();
	private long m_id = 0;							// Id of pool, changes on terminate, needed for re-run threads
	private ThreadPoolCleanup m_cleanupThread = null; //Cleanup thread which trims the free threads list every m_cleanupTime milliseconds
	private boolean m_bInitialized = false;
	private String m_threadGroupName = null;
	private ThreadGroup m_threadGroup = null;
	
	public ThreadPool(String threadGroupName) {
		
		m_threadGroupName = threadGroupName==null ? "PORTAL" : threadGroupName;
	}

	
	/**
	 * Repeat calls are ignored until terminate or interrupt. createThread reads m_threadGroup,
	 * m_name and m_id, so those are set before the loop.
	 */
	public synchronized void initialize(int initsize, String name, long cleanuptime, String rerunnable_classname) throws LocalizableException {
		if (m_bInitialized == true) {
			return; 
		}
		
		m_initsize = initsize;
		m_cleanupTime = cleanuptime;
		m_rerunnable_classname = rerunnable_classname;
		m_name = name;

		m_threadGroup = new ThreadGroup(m_threadGroupName);
		m_id = System.currentTimeMillis();
		
		for (int i = 0; i < m_initsize; i++) { 
			m_freeList.addFirst(createThread(rerunnable_classname));
		}
		m_cleanupThread = new ThreadPoolCleanup(this, m_cleanupTime, m_name + "-Trim");
		m_cleanupThread.start();
		m_bInitialized = true;
	}
	
	
	/**
	 * Busy threads finish their current run, and put then refuses them because m_id has changed.
	 * m_rerunnable_classname and m_name are kept; the size and interval go back to defaults.
	 */
	public synchronized void terminate() {
		if(m_bInitialized == false) {
			return; 
		}
		if (m_cleanupThread != null) {
			m_cleanupThread.terminate();		
			m_cleanupThread = null;
		}
		while (m_freeList.size() > 0)
			((RerunnableThread) m_freeList.removeFirst()).terminate();
		m_id = System.currentTimeMillis();
		m_threadGroup = null;
		m_initsize = 10;
		m_cleanupTime = 3600000;			// 1 hour in milliseconds
		m_bInitialized = false;
	}
	
	
	/**
	 * Like terminate, but it also interrupts every live thread in the group, busy workers
	 * included. enumerate may return fewer threads than the activeCount estimate, so only
	 * activeCount entries are used.
	 */
	public synchronized void interrupt() {		
		if(m_bInitialized == false) {
			return; 
		}
		
		if (m_cleanupThread != null) {
			m_cleanupThread.terminate();
			m_cleanupThread = null;
		}
		
		m_bInitialized = false;

		while (m_freeList.size() > 0) {
			((RerunnableThread) m_freeList.removeFirst()).terminate();
		}

		m_id = System.currentTimeMillis();
		
		int count = m_threadGroup.activeCount();
		Thread threads[] = new Thread[count];
		int activeCount = m_threadGroup.enumerate(threads, true);
		for (int i = 0; i < activeCount; i++) {			
			threads[i].interrupt();
		}	
		
		m_threadGroup = null;
		m_initsize = 10;
		m_cleanupTime = 3600000;
	}
	
	
	/**
	 * A new thread is created outside the lock, so a slow start of up to WAIT_FOR_READY does not
	 * block other callers. That thread joins the free list only when it comes back through put.
	 */
	public RerunnableThread acquireThread() throws LocalizableException {			
		synchronized(this) {
			if (m_freeList.size() > 0)
				return (RerunnableThread) m_freeList.removeFirst();
		}

		return createThread(m_rerunnable_classname);
	}
	
	public synchronized boolean put(RerunnableThread thread, long id) {
		
		if (m_bInitialized == false || m_id != id)
			return false;
		
		m_freeList.addFirst(thread);
		
		return true;
	}
	
	
	/**
	 * Excess threads are removed from the tail and terminated after the collecting loop. Example:
	 * with m_initsize 10 and 14 free threads, the 4 at the tail are terminated.
	 */
	public void trim() {		
		ArrayList trimList = new ArrayList();
		synchronized(this) {
			while (m_freeList.size() > m_initsize) {
				trimList.add(m_freeList.removeLast());
			}
		}
		for (int i = 0; i < trimList.size(); i++) {
			((RerunnableThread) trimList.get(i)).terminate();
		}
	}


	/**
	 * The class needs a public no-argument constructor. Any failure, including a failed cast or a
	 * ready timeout, is wrapped in a LocalizableException.
	 */
	private RerunnableThread createThread(String rerunnable_classname) throws LocalizableException {
		try {
			IRerunnable rerunnable = (IRerunnable) Class.forName(rerunnable_classname).newInstance();		
			RerunnableThread thread = new RerunnableThread(m_threadGroup, rerunnable, m_name, m_id, this); // Create the thread
			thread.start();
			thread.ready(WAIT_FOR_READY);
			
			return thread;
		}
		catch (Throwable e) {
			throw new LocalizableException("Could not create thread :" + m_name, e);
		}
	}

	public synchronized boolean isInitialized() {
		return m_bInitialized;
	}

}
