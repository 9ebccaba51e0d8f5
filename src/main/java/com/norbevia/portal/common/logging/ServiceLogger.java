package com.norbevia.portal.common.logging;

/**
 * Defines general logging functions within the library.
 */
public interface ServiceLogger
{
    /**
     * Log messages at this LEVEL1 value.
     */
    public static final int LEVEL1 = 0;
    /**
     * Log messages at this LEVEL2 value.
     */    
    public static final int LEVEL2 = 1;
    /**
     * Log messages at this LEVEL3 value.
     */    
    public static final int LEVEL3 = 2;
    /**
     * Log messages at this LEVEL4 value.
     */    
    public static final int LEVEL4 = 3;
    /**
     * Log messages at this LEVEL5 value.
     */    
    public static final int LEVEL5 = 4;
    
    /**
     * Log Start Service Audit Operation
     */
    public static final int OP_AUDIT_STARTSERVICE = 0;

    /**
     * Log Stop Service Audit Operation
     */
    public static final int OP_AUDIT_STOPSERVICE = 1;

    /**
     * Log Initial Request Audit Operation
     */
    public static final int OP_AUDIT_REQUEST = 2;

    /**
     * Log Final Response Audit Operation
     */
    public static final int OP_AUDIT_RESPONSE = 3;

    /**
     * Log general info message at info level.
     * @param message Info message to log
     */
    public void info(String message);
    
    /**
     * Log general warning message at warn level.
     * @param message Warning message to log
     */
    public void warn(String message);
    
    /**
     * Log error message at error level.
     * @param message Error message to log
     */
    public void error(String message);
    
    /**
     * Log error message and throwable propagating occurred at error level.
     * @param message Error message to log
     * @param cause Throwable originating error
     */
    public void error(String message, Throwable cause);

    /**
     * Log debug message for developers at debug level.
     * @param message Debug message to log
     */
    public void debug(String message);
    
    /**
     * Log entered method with no parameters.
     * @param method Name of method entered.
     */
    public void enter(String method);
    
    /**
     * Log entered method with parameters.
     * @param method Name of method entered.
     * @param objects Parameters of the method.
     */
    public void enter(String method, Object[] objects);
    
    /**
     * Log exit method with no parameters.
     * @param method Name of method exiting.
     */
    public void exit(String method);
    
    /**
     * Log exiting method with return objects.
     * @param method Name of method exiting.
     * @param obj method execution result.
     */
    public void exit(String method, Object[] obj);

    /**
     * Checks if the info logging level is enabled.
     * @return true if info is enabled
     */
    public boolean isInfoEnabled();
    
    /**
     * Checks if the warn logging level is enabled.
     * @return true if warn is enabled
     */
    public boolean isWarnEnabled(); 
    
    /**
     * Checks if the error logging level is enabled.
     * @return true if error is enabled
     */
    public boolean isErrorEnabled();
    
    /**
     * Checks if the debug logging level is enabled.
     * @return true if debug is enabled
     */
    public boolean isDebugEnabled();
    
    /**
     * Checks if an audit logging level is enabled.
     * @return true if an audit level is enabled
     */
    public boolean isAuditLevelEnabled(int level);

    /**
     * Log audit traces for specific operations
     * @param level Audit level to log
     * @param operation performed operation to log 
     * @param auditData Log message representing audit trace
     */
    public void logAudit (int level, int operation, String auditData); 

    /**
     * Checks if the performance logging level is enabled.
     * @return true if performance is enabled
     */
    public boolean isPerfLevelEnabled(int level);

    /**
     * Log performance traces and start timer
     * @param level Performance level to log
     * @param method Method's name who's execution is measured 
     * @param description Description of the context
     * @param auditData Context for performance measurements
     * @return A particular logging context. This has to be stopped with stopTimer().
     */
    public Object startTimer(int level, String method, String description, Object auditData);

    /**
     * Stop particular performance logging
     * @param timer Logging context returned by startTimer.
     */
    public void stopTimer(Object timer);
    
    // Service logger Categorization
    /**
     * Clone the current ServiceLogger, updating the appropriate information.
     * 
     * @param className The Class for which this ServiceLogger is being cloned.
     * @return The cloned copy
     * 
     */
    public ServiceLogger cloneForClass(final Class className);

    /**
     * Clone the current ServiceLogger, updating the appropriate information.
     * 
     * @param className The Class for which this ServiceLogger is being cloned.
     * @param categoryKey The category to be applied to the cloned logger.
     * @return The cloned copy
     * 
     */
    public ServiceLogger cloneForClass(final Class className, final String categoryKey);
}
