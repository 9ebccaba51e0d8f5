/*
 * Worker that reruns one IRerunnable each time execute() is called, then offers itself back to its
 * ThreadPool. ready() blocks the creator until run() has started. execute and terminate signal the
 * worker on its own monitor.
 */
package com.norbevia.portal.thread;

import com.norbevia.portal.utils.LocalizableException;

public class RerunnableThread extends Thread {
	IRerunnable m_rerunnable = null;
	String m_name = null;
	long m_id = 0;
	ThreadPool m_pool = null;
	boolean m_terminated = false;
	boolean m_ready = false;

	public RerunnableThread(ThreadGroup threadGroup, IRerunnable rerunnable, String name, long id, ThreadPool pool) {
		super(threadGroup, rerunnable, name); 
		m_rerunnable = rerunnable;
		m_name = name;
		m_id = id;
		m_pool = pool;
	}

	/**
	 * Waits up to waittime milliseconds for run() to set m_ready, and throws if it is still unset
	 * after the wait.
	 */
	public synchronized void ready(long waittime) throws LocalizableException {
		if (!m_ready) {
			try {
				wait(waittime);
			}
			catch (InterruptedException e) {
				throw new LocalizableException("The thread \"" + m_name + "\" is not ready to be executed", e);
			}
			if (!m_ready) {
				throw new LocalizableException("The thread \"" + m_name + "\" is not ready to be executed");				
			}
		}
	}
	
	/**
	 * run holds the thread's monitor except while inside wait(). A call to execute or terminate
	 * during a run therefore blocks until the loop waits again, so the signal reaches a waiting
	 * thread. The loop ends on termination, interruption, a false recycle, or a refused put, and
	 * the rerunnable is then terminated.
	 */
	public synchronized void run() {
		m_ready = true;
		notify();

		try {
			while (true) {
				wait();			// Waiting for re-execute
				if (m_terminated)
					break;
				m_rerunnable.run(); // Executing the actual Rerunnable object
				if (m_terminated)
					break;
				if (isInterrupted())
					break;
				
				if (!m_rerunnable.recycle()) 
					break;		// The actual rerunnable object is terminated
				
				// put refuses the thread if the pool was terminated or reinitialized after it was
				// created, because the pool's m_id no longer matches.
				if (!m_pool.put(this, m_id))
					break;		// This thread is finished
			}
		}
		catch (InterruptedException e) {
			// Interrupted while waiting: stop running
		}
		catch (Throwable th) {
			// The rerunnable is terminated on any failure, then the error is rethrown.
			m_rerunnable.terminate();
			throw th;
		}

		m_rerunnable.terminate();
	}
	
	public synchronized void execute() {
		notify();			// The thread will re-execute
	}

	public synchronized void terminate() {
		m_terminated = true;		// Thread will finish running
		notify();
	}

	public IRerunnable getRerunnable() { return m_rerunnable; }
	public ThreadPool getPool() { return m_pool; }
}
