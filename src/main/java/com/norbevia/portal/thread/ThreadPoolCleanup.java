/*
 * Calls the pool's trim at start and then after each m_interval-millisecond wait on the pool's
 * monitor, until terminate clears m_run under that monitor or the thread is interrupted.
 */
package com.norbevia.portal.thread;

class ThreadPoolCleanup extends Thread {

	ThreadPool m_owner = null;
	long m_interval;
	boolean m_run = true;

	public ThreadPoolCleanup(ThreadPool owner, long interval, String name) {
		super(name);
		m_owner = owner;
		m_interval = interval;
	}

	public void terminate() {
		synchronized(m_owner) {
			m_run = false;
			m_owner.notify();
		}
	}

	public void run() {
		// Holding the pool monitor is compatible with trim, which re-enters it; wait releases the
		// monitor between passes.
		synchronized(m_owner) {
			while (m_run) {
				m_owner.trim();
				try {
					m_owner.wait(m_interval);
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
