package com.norbevia.portal.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * This ServiceLogger decorator records an internal trace buffer of log events.
 *
 * These events are categorized according to the error class. The buffer records
 * a trace of all events less than or equal to the capture class specified upon
 * construction.
 */
public class LogRecorder implements ServiceLogger, Cloneable
{

    /**
     * Every event is forwarded here first, gated by this target's own enabled checks, whatever
     * captureLevel is.
     */
    ServiceLogger target;
    /**
     * Shared by reference with every clone made through cloneForClass, so getContent on any of
     * them returns the events of all.
     */
    StringBuffer buffer;
    /**
     * Capture scale: 0 error, 1 warn, 2 info, 3 debug, matching LEVEL1 to LEVEL4. A negative value
     * records nothing, and 3 or more records everything.
     */
    int captureLevel;

    /**
     * Constructor that assigns a delegate log target.
     */
    public LogRecorder(ServiceLogger target, int level)
    {
        this.target = target;
        this.buffer = new StringBuffer();
        captureLevel = level;
    }

    /**
     * Get the log information captured by this log recorder.
     */
    public String getContent()
    {
        return buffer.toString();
    }

    /*
     * @see ServiceLogger#cloneForClass(Class)
     */
    public ServiceLogger cloneForClass(Class className)
    {
        // Passes a null category, so the target's clone gets no category rather than keeping this
        // one's.
        return cloneForClass(className, null);
    }

    /*
     * @see ServiceLogger#cloneForClass(Class, String)
     */
    public ServiceLogger cloneForClass(Class className, String catKey)
    {
        // The target is cloned for the new class, but the buffer is then reassigned so the clone
        // appends to this recorder's trace.
        LogRecorder clone = new LogRecorder(target.cloneForClass(className, catKey), captureLevel);
        clone.buffer = this.buffer;
        return clone;
    }

    /*
     * @see ServiceLogger#debug(String)
     */
    public void debug(String message)
    {
        if (target.isDebugEnabled())
        {
            target.debug(message);
        }
        // Enter, exit and debug events are all captured at level 3.
        log("DEBUG: " + message, 3);
    }

    /*
     * @see ServiceLogger#enter(String)
     */
    public void enter(String method)
    {
        if (target.isDebugEnabled())
        {
            target.enter(method);
        }
        log("ENTER: " + method, 3);
    }

    /*
     * @see ServiceLogger#enter(String, Object[])
     */
    public void enter(String method, Object[] objects)
    {
        if (target.isDebugEnabled())
        {
            target.enter(method, objects);
        }
        log("ENTER: " + method + "(" + Arrays.toString(objects) + ")", 3);
    }

    /*
     * @see ServiceLogger#error(String)
     */
    public void error(String message)
    {
        if (target.isErrorEnabled())
        {
            target.error(message);
        }
        log("ERROR: " + message, 0);
    }

    /*
     * @see ServiceLogger#error(String, Throwable)
     */
    public void error(String message, Throwable cause)
    {
        if (target.isErrorEnabled())
        {
            target.error(message, cause);
        }
        
        // With a null cause, the recorded line still ends in "Stacktrace: " followed by nothing.
        StringWriter tmp = new StringWriter();
        PrintWriter pwrt = new PrintWriter(tmp);  
        if (cause != null)
        {
            cause.printStackTrace(pwrt);
        }        
    
        log("ERROR: " + message + "\nStacktrace: " + tmp.toString(), 0);
    }

    /*
     * @see ServiceLogger#exit(String)
     */
    public void exit(String method)
    {
        if (target.isDebugEnabled())
        {
            target.exit(method);
        }
        log("EXIT: " + method, 3);
    }

    /*
     * @see ServiceLogger#exit(String, Object[])
     */
    public void exit(String method, Object[] objects)
    {
        if (target.isDebugEnabled())
        {
            target.exit(method, objects);
        }
        log("EXIT: " + method + " returning " + Arrays.toString(objects), 3);
    }

    /*
     * @see ServiceLogger#info(String)
     */
    public void info(String message)
    {
        if (target.isInfoEnabled())
        {
            target.info(message);
        }
        log("INFO: " + message, 2);
    }

    /*
     * @see ServiceLogger#isAuditLevelEnabled(int)
     */
    public boolean isAuditLevelEnabled(int level)
    {
        // Audit and performance calls pass straight to the target and never enter the buffer.
        return target.isAuditLevelEnabled(level);
    }

    /*
     * @see ServiceLogger#isDebugEnabled()
     */
    public boolean isDebugEnabled()
    {
        // The is...Enabled checks answer from captureLevel, not from the target. Callers that test
        // them before logging will build events the recorder wants even when the target would drop
        // them.
        return captureLevel >= 3;
    }

    /*
     * @see ServiceLogger#isErrorEnabled()
     */
    public boolean isErrorEnabled()
    {
        return captureLevel >= 0;
    }

    /*
     * @see ServiceLogger#isInfoEnabled()
     */
    public boolean isInfoEnabled()
    {
        return captureLevel >= 2;
    }

    /*
     * @see ServiceLogger#isPerfLevelEnabled(int)
     */
    public boolean isPerfLevelEnabled(int level)
    {
        return target.isPerfLevelEnabled(level);
    }

    /*
     * @see ServiceLogger#isWarnEnabled()
     */
    public boolean isWarnEnabled()
    {
        return captureLevel >= 1;
    }

    /*
     * @see ServiceLogger#logAudit(int, int, String)
     */
    public void logAudit(int level, int operation, String message)
    {
        target.logAudit(level, operation, message);
    }

    /*
     * @see ServiceLogger#startTimer(int, String, String, Object)
     */
    public Object startTimer(int level, String method, String description, Object obj)
    {
        return target.startTimer(level, method, description, obj);
    }

    /*
     * @see ServiceLogger#stopTimer(Object)
     */
    public void stopTimer(Object timer)
    {
        target.stopTimer(timer);
    }

    /*
     * @see ServiceLogger#warn(String)
     */
    public void warn(String message)
    {
        if (target.isWarnEnabled())
        {
            target.warn(message);
        }
        log("WARN: " + message, 1);
    }

    /**
     * Internal function to record log event.
     */
    protected void log(String tracemsg, int level)
    {
        // An event is recorded when its level is at or below captureLevel. For example,
        // captureLevel 1 keeps ERROR and WARN lines and drops INFO, DEBUG, ENTER and EXIT.
        if (captureLevel >= level)
        {
            buffer.append(tracemsg);
            buffer.append("\n");
        }
    }
}
