/*
 * Pooled task that runs one Request per execution inside a presentationService timing scope, then
 * wakes a thread waiting on the completion listener. initialize must supply the request and
 * listener before each run. recycle and terminate clear both, so a reused instance does nothing
 * until it is initialized again.
 */
package com.norbevia.portal.thread;

import com.ibm.cognos.pogo.zipi.ZipiAPI;
import com.ibm.cognos.pogo.zipi.ZipiTimer;
import com.ibm.cognos.pogo.zipi.impl.ZipiStorage;

public class DefaultRerunnable implements IRerunnable {

	Request request;
	Object completionListener;

	public DefaultRerunnable() {
		cleanup();
	}

	public void initialize(Object request, Object completionListener) {
		this.request = (Request)request;
		this.completionListener = completionListener;
	}
	
	public boolean recycle() {
		cleanup();
		return true;
	}
	
	public void terminate() {
		cleanup();
	}

	public void run() {
		ZipiStorage.setCurrentService("presentationService");
		
		ZipiTimer zipiTimer = ZipiAPI.startOuterTimer("run fragmentRequest");
		try {
			if (request!=null)
				request.run();
				
			// The listener is notified only if request.run() returned normally, and notify wakes
			// just one thread waiting on that object.
			if (completionListener!=null) {
				synchronized (completionListener) {
					completionListener.notify();
				}
			}
		} finally {
			zipiTimer.stopAndClear();
			ZipiStorage.clearCurrentService();
		}
	}
	
	private void cleanup() {
		request = null;
		completionListener = null;
	}
	
	public interface Request {
		public void run();
	}
}
