// Stand-in for the maker's resource counters (not available): measures the elapsed time while enabled.
package com.norbevia.indications;

public class LogResourceCounterSet
{
    private final String name;
    private long started = -1;
    private long elapsedNanos;

    /** counters: the maker's set of extra counters to read; the stand-in measures time only. */
    public LogResourceCounterSet(String name, Object counters)
    {
        this.name = name;
    }

    public void enableResourceCounter()
    {
        started = System.nanoTime();
    }

    public void disableResourceCounter()
    {
        if (started != -1)
            elapsedNanos += System.nanoTime() - started;
        started = -1;
    }

    public String toString()
    {
        return name + " " + (elapsedNanos / 1000000) + " ms";
    }
}
