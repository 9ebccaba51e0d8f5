package com.norbevia.portal.common.logging;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogResourceCounterSet;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.portal.utils.ThreadLocalPropertyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Generic interface to hide tracing mechanism
 */
public class ServiceLoggerImpl implements ServiceLogger, Cloneable
{
    /**
     * Null when built by the private constructor. Every method checks these loggers for null and
     * then does nothing or reports disabled.
     */
    private LogTypedLogger m_traceLogger = null;
    private LogTypedLogger m_auditLogger = null;
    /**
     * Generic Logger for Performance Tracing
     */
    protected LogTypedLogger m_perfLogger = null;
    /**
     * Name associated with all logs traced by this logger
     */
    protected String m_className;
    /**
     * IPF Component name
     */
    protected static final String COMPONENT = "portal";
    /**
     * Every trace message is wrapped between these two tags, with the text inserted as given.
     */
    private static final String TRACE_HEADER = "<trace>";
    private static final String TRACE_FOOTER = "</trace>";
    /**
     * IPF Logging Attribute for Norbevia Request ID
     */
    public static final String REQUEST_ID = "requestId";
    /**
     * IPF Logging Attribute for Norbevia Session ID
     */
    public static final String SESSION_ID = "sessionId";
    /**
     * Leaves all three loggers null, so such an instance logs nothing.
     */
    private ServiceLoggerImpl() {}

    /**
     * Store the Request ID in the Logging context.
     * @param requestID Request ID value to log
     */
    public static void setRequestId(String requestID)
    {
        // Stored under REQUEST_ID and read back at each log call, so an event carries the ID
        // current when it is logged, not when the logger was built.
        ThreadLocalPropertyManager.set(REQUEST_ID, requestID);
    }
    /**
     * Store the Session ID in the Logging context.
     * @param sessionID Session ID value to log
     */
    public static void setSessionId(String sessionID)
    {
        ThreadLocalPropertyManager.set(SESSION_ID, sessionID);
    }
    /**
     * Retrieve the Request ID in the Logging context.
     * @return Request ID value to log
     */
    public static String getRequestId()
    {
        return (String)ThreadLocalPropertyManager.get(REQUEST_ID);
    }
    /**
     * Retrieve the Session ID in the Logging context.
     * @return Session ID value to log
     */
    public static String getSessionId()
    {
        return (String)ThreadLocalPropertyManager.get(SESSION_ID);
    }

    /**
     * Construct instance of ServiceLogger.
     * Underlying tracing mechanism is initialized.
     * If className is null, general logger is instantiated.
     * @param className Class name to be associated with logs traced by this class
     */
    public ServiceLoggerImpl(Class className)
    {
        this(className, null);
    }

    /**
     * Construct instance of ServiceLogger with logging category.
     * Underlying tracing mechanism is initialized.
     * If className is null, general logger is instantiated.
     * @param className Class name to be associated with logs traced by this class
     * @param category Category string to be associated with this logger
     */
    public ServiceLoggerImpl(Class className, String category)
    {
        // Logger names are a type prefix plus "portal", with "." and the category appended when
        // one is given. For example, category "xslt" gives "Trace.portal.xslt",
        // "Audit.portal.xslt" and "Perf.portal.xslt".
        String loggerName;
        if (category == null)
            loggerName = COMPONENT;
        else
            loggerName = COMPONENT + "." + category;

        m_traceLogger = LogTypedLogger.getInstance("Trace."+loggerName, LogTraceIndication.class);
        m_auditLogger = LogTypedLogger.getInstance("Audit."+loggerName, LogAuditIndication.class);
        m_perfLogger = LogTypedLogger.getInstance("Perf."+loggerName, LogPerfIndication.class);

        // A null class stays null; log and startTimer then report COMPONENT in its place.
        m_className = className != null ? className.getName() : null;
    }

    /**
     * Log error message at error level.
     * @param message Error message to log
     */    
    public void error(String message)
    {
        // Trace levels are error 50000, warn 40000, info 30000 and debug 20000; enter and exit
        // also log at 20000.
        log("ERROR: "+message, 50000);
    }

    /**
     * Log error message and throwable propagating occurred at error level.
     * @param message Error message to log
     * @param cause Throwable originating error
     */
    public void error(String message, Throwable cause)
    {
        StringWriter tmp = new StringWriter();
        PrintWriter pwrt = new PrintWriter(tmp);  
        // A null cause leaves an empty section after "Stacktrace: ".
        if (cause != null)
        	cause.printStackTrace(pwrt);        
        log("ERROR: "+message+"\nStacktrace: " + tmp.toString(), 50000);
    }

    /**
     * Log general warning message at warn level.
     * @param message Warning message to log
     */
    public void warn(String message)
    {
        log("WARN: "+message, 40000);
    }

    /**
     * Log general info message at info level.
     * @param message Info message to log
     */
    public void info(String message)
    {
        log("INFO: "+message, 30000);
    }

    /**
     * Log debug message for developers at debug level.
     * @param message Debug message to log
     */
    public void debug(String message)
    {
        log("DEBUG: "+message, 20000);
    }

    /**
     * Log entered method with no parameters.
     * @param method Name of method entered.
     */
    public void enter(String method)
    {
        log("ENTER: "+method, 20000);
    }

    /**
     * Log entered method with parameters.
     * @param method Name of method entered.
     * @param objects Parameters of the method.
     */    
    public void enter(String method, Object[] objects)
    {
        log("ENTER: "+method+"("+Arrays.toString(objects)+")", 20000);
    }

    /**
     * Log exit method with no parameters.
     * @param method Name of method exiting.
     */    
    public void exit(String method)
    {
        log("EXIT: "+method, 20000);
    }

    /**
     * Log exiting method with return objects.
     * @param method Name of method exiting.
     * @param obj Results of method execution.
     */    
    public void exit(String method, Object[] obj)
    {
        log("EXIT: "+method+" returning "+Arrays.toString(obj), 20000);
    }

    /**
     * Checks if the error logging level is enabled.
     * @return true if error is enabled
     */    
    public boolean isErrorEnabled()
    {
        // Checks use the same numbers their logging methods pass to log, so a check and its method
        // always agree.
        return (m_traceLogger!=null && m_traceLogger.isEnabled(50000));
    }

    /**
     * Checks if the warn logging level is enabled.
     * @return true if warn is enabled
     */    
    public boolean isWarnEnabled()
    {
        return (m_traceLogger!=null && m_traceLogger.isEnabled(40000));
    }

    /**
     * Checks if the info logging level is enabled.
     * @return true if info is enabled
     */    
    public boolean isInfoEnabled()
    {
        return (m_traceLogger!=null && m_traceLogger.isEnabled(30000));
    }
    
    /**
     * Checks if the debug logging level is enabled.
     * @return true if debug is enabled
     */    
    public boolean isDebugEnabled()
    {
        return (m_traceLogger!=null && m_traceLogger.isEnabled(20000));
    }

    /**
     * Clone the current ServiceLogger, updating the appropriate information.
     * 
     * @param className The Class for which this ServiceLogger is being cloned.
     * @return The cloned copy
     * 
     */
    public ServiceLogger cloneForClass(final Class className)
    {
        try
        {
            // Shallow copy: the copy shares this instance's trace, audit and perf loggers and so
            // keeps its category; only the class name changes. Object.clone cannot throw here
            // because the class implements Cloneable, so the null branch is never reached.
            final ServiceLoggerImpl newCopy = (ServiceLoggerImpl) this.clone();
            newCopy.m_className = className != null ? className.getName() : null;

            return newCopy;
        }
        catch(final CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Clone the current ServiceLogger, updating the appropriate information.
     * 
     * @param className The Class for which this ServiceLogger is being cloned.
     * @param categoryKey The category to be applied to the cloned logger.
     * @return The cloned copy
     * 
     */
    public ServiceLogger cloneForClass(final Class className, final String categoryKey)
    {
        // Builds a fresh logger, so the category is replaced, and a null category falls back to
        // the plain "portal" loggers.
        return new ServiceLoggerImpl(className, categoryKey);
    }

    /**
     * Clone this logger.
     * 
     * @return The cloned object
     * @throws CloneNotSupportedException 
     * 
     */
    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        return super.clone();
    }

    /**
     * Internal function logging implementation.
     * @param tracemsg Message to log
     * @param level Level of this message
     */
    private void log(String tracemsg, int level)
    {
        // log does no level check of its own before handing the event to the trace logger.
        if (m_traceLogger==null)
            return;

        LogTraceIndication indication = new LogTraceIndication(COMPONENT, 0);
        // Without a class name, the component name stands in as the object.
        indication.setObject(m_className!=null ? m_className : COMPONENT);
        indication.setAction((byte)11);
        indication.setLevel(level);
        indication.setMessage(TRACE_HEADER+tracemsg+TRACE_FOOTER);
        indication.setRequestID((String)ThreadLocalPropertyManager.get(REQUEST_ID));
        indication.setSessionID((String)ThreadLocalPropertyManager.get(SESSION_ID));
        m_traceLogger.log(indication);
    }

    /**
     * Checks if an audit logging level is enabled.
     * @param level Audit level to check
     * @return true if an audit level is enabled
     */    
    public boolean isAuditLevelEnabled(int level)
    {
        // Audit and perf levels use the 0 to 4 scale of ServiceLogger and are translated before
        // the check.
        return (m_auditLogger!=null && m_auditLogger.isEnabled(getIPFLevel(level)));
    }

    /**
     * Log audit traces for specific operations
     * @param level Audit level to log
     * @param operation operation to log 
     * @param auditData Log message representing audit trace
     */ 
    public void logAudit(int level, int operation, String auditData)
    {
        if (m_auditLogger==null)
            return;

        LogAuditIndication indication = new LogAuditIndication(COMPONENT, 0);
        indication.setLevel(getIPFLevel(level));
        indication.setOperation(getIPFOperation(operation));
        indication.setLogData(auditData);
        indication.setRequestID((String)ThreadLocalPropertyManager.get(REQUEST_ID));
        indication.setSessionID((String)ThreadLocalPropertyManager.get(SESSION_ID));
        m_auditLogger.log(indication);
    }

    /**
     * Checks if the performance logging level is enabled.
     * @param level Performance level to log
     * @return true if performance is enabled
     */    
    public boolean isPerfLevelEnabled(int level)
    {
        return (m_perfLogger!=null && m_perfLogger.isEnabled(getIPFLevel(level)));
    }

    /**
     * Log performance traces and start timer
     * @param level Performance level to log
     * @param method Method's name who's execution is measured 
     * @param description Description of the context
     * @param auditData Context for performance measurements
     * @return A particular logging context. This has to be stopped with stopTimer().
     */
    public Object startTimer(int level, String method, String description, Object auditData)
    {
        if (m_perfLogger==null)
            return null;

        LogResourceCounterSet counter = new LogResourceCounterSet("Execution", null);
        LogPerfIndication indication = new LogPerfIndication(COMPONENT, 0, counter);
        indication.setLevel(getIPFLevel(level));
        indication.setClassId(m_className!=null ? m_className : COMPONENT);
        indication.setMethodId(method);
        indication.setLogData(description);
        indication.setStatus("START");
        indication.setTime(System.currentTimeMillis());
        indication.setRequestID((String)ThreadLocalPropertyManager.get(REQUEST_ID));
        indication.setSessionID((String)ThreadLocalPropertyManager.get(SESSION_ID));

        // START is logged before counting is enabled, so its own logging falls outside the counted
        // span.
        m_perfLogger.log(indication);
        counter.enableResourceCounter();
        // The indication itself is the timer handle, and stopTimer reuses it for the FINISH event.
        // Null is returned when there is no perf logger.
        return indication;
    }

    /**
     * Stop particular performance logging
     * @param timer Logging context returned by startTimer.
     */
    public void stopTimer(Object timer)
    {
        // Null or foreign handles are ignored without error, so a null returned by startTimer can
        // be passed back as is.
        if (m_perfLogger==null || timer==null || (timer instanceof LogPerfIndication)==false)
            return;

        LogPerfIndication indication = (LogPerfIndication)timer;
        // Counting stops before FINISH is logged, mirroring START. The same indication object is
        // then logged a second time with the new status and time.
        indication.getRCS().disableResourceCounter();
        indication.setStatus("FINISH");
        indication.setTime(System.currentTimeMillis());
        m_perfLogger.log(indication);
    }

    /**
     * Internal translation of pattern audit levels to IPF levels.
     * @param level Pattern level
     * @return IPF level
     */    
    protected int getIPFLevel(int level)
    {
        // Maps LEVEL1 to LEVEL5 (0 to 4) onto 50000 down to 10000 in steps of 10000; for example,
        // LEVEL3 (2) gives 30000. Any other value, negative included, gives 10000 like LEVEL5.
        switch (level)
        {
        case ServiceLogger.LEVEL1: return 50000;
        case ServiceLogger.LEVEL2: return 40000;
        case ServiceLogger.LEVEL3: return 30000;
        case ServiceLogger.LEVEL4: return 20000;
        case ServiceLogger.LEVEL5: return 10000;
        default: return 10000;
        }
    }

    /**
     * Internal translation of pattern audit operation to IPF operation string
     * @param operation Pattern operation
     * @return IPF operation name
     */    
    private String getIPFOperation(int operation)
    {
        switch (operation)
        {
        case ServiceLogger.OP_AUDIT_STARTSERVICE: return "StartService";
        case ServiceLogger.OP_AUDIT_STOPSERVICE: return "StopService";
        case ServiceLogger.OP_AUDIT_REQUEST: return "Request";
        case ServiceLogger.OP_AUDIT_RESPONSE: return "Response";
        // An unknown operation code is logged as "Request", the same as OP_AUDIT_REQUEST.
        default: return "Request";
        }
    }
}
