// Stand-in for the maker's typed logger (not available): hands events on to java.util.logging.
package com.norbevia.indications;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogTypedLogger
{
    private final Logger logger;
    private final boolean trace;

    private LogTypedLogger(String name, boolean trace)
    {
        this.logger = Logger.getLogger(name);
        this.trace = trace;
    }

    public static LogTypedLogger getInstance(String name, Class indicationClass)
    {
        return new LogTypedLogger(name, LogTraceIndication.class.isAssignableFrom(indicationClass));
    }

    /**
     * Levels run from 50000 (most important) down to 10000. Trace levels are error, warn, info,
     * debug; audit and perf levels are detail levels, so they map below INFO and are off unless
     * their logger is set to FINE or lower.
     */
    private Level toLevel(int level)
    {
        if (trace)
            return level >= 50000 ? Level.SEVERE : level >= 40000 ? Level.WARNING : level >= 30000 ? Level.INFO : level >= 20000 ? Level.FINE : Level.FINEST;
        return level >= 40000 ? Level.FINE : level >= 20000 ? Level.FINER : Level.FINEST;
    }

    public boolean isEnabled(int level)
    {
        return logger.isLoggable(toLevel(level));
    }

    public void log(LogIndication indication)
    {
        Level level = toLevel(indication.getLevel());
        if (logger.isLoggable(level))
            logger.log(level, indication.toString());
    }
}
