// Stand-in for the maker's audit event (not available): an audited operation with its data.
package com.norbevia.indications;

public class LogAuditIndication extends LogIndication
{
    private String operation;
    private String logData;

    /** messageId is the event number in the maker's catalogue; the stand-in has no catalogue. */
    public LogAuditIndication(String component, int messageId)
    {
        super(component);
    }

    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    public void setLogData(String logData)
    {
        this.logData = logData;
    }

    protected String describe()
    {
        return "audit " + operation + ": " + logData;
    }
}
