// Stand-in for the maker's instrumentation timer (not available): logs the elapsed time through java.util.logging.
package com.ibm.cognos.pogo.zipi;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZipiTimer
{
    private static final Logger logger = Logger.getLogger("zipi");

    private final String service;
    private final String name;
    private long start;

    ZipiTimer(String service, String name)
    {
        this.service = service;
        this.name = name;
        this.start = System.nanoTime();
    }

    /** Logs the time since the start (at FINE) and resets the timer. */
    public void stopAndClear()
    {
        long now = System.nanoTime();
        if (logger.isLoggable(Level.FINE))
            logger.fine(service + ": " + name + " took " + (now - start) / 1000000 + " ms");
        start = now;
    }
}
