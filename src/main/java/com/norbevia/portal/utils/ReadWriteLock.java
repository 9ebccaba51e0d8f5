/*
 * Wraps a writer-preference read/write lock so that each acquire of the read or write side waits
 * at most a fixed time instead of indefinitely.
 */
package com.norbevia.portal.utils;

import EDU.oswego.cs.dl.util.concurrent.Sync;
import EDU.oswego.cs.dl.util.concurrent.TimeoutSync;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

/**
 * Read Write Lock utility.
 */

public class ReadWriteLock {
    /**
     * With writer preference, a waiting writer is served before new readers get in.
     */
    private EDU.oswego.cs.dl.util.concurrent.ReadWriteLock readWriteLock = new WriterPreferenceReadWriteLock();
    private Sync readLock;
    private Sync writeLock;

    /**
     * In milliseconds, the unit TimeoutSync uses.
     */
    private static final long DEFAULT_TIME_OUT = 300000 * 1L; // 5 minutes

    public ReadWriteLock() {
        this(DEFAULT_TIME_OUT);
    }

    public ReadWriteLock(long timeOut) {
        // Both sides share one timeout; each acquire must be matched by a release on the same
        // side.
        this.readLock = new TimeoutSync(this.readWriteLock.readLock(), timeOut);
        this.writeLock = new TimeoutSync(this.readWriteLock.writeLock(), timeOut);
    }

    public void acquireReadLock() throws InterruptedException {
        this.readLock.acquire();
    }

    public void releaseReadLock() throws InterruptedException {
        this.readLock.release();
    }

    public void acquireWriteLock() throws InterruptedException {
        this.writeLock.acquire();
    }

    public void releaseWriteLock() throws InterruptedException {
        this.writeLock.release();
    }

}
