// Stand-in for the maker's trace event (not available): a trace message about an object.
package com.norbevia.indications;

public class LogTraceIndication extends LogIndication
{
    private String object;
    private byte action;
    private String message;

    /** messageId is the event number in the maker's catalogue; the stand-in has no catalogue. */
    public LogTraceIndication(String component, int messageId)
    {
        super(component);
    }

    public void setObject(String object)
    {
        this.object = object;
    }

    public void setAction(byte action)
    {
        this.action = action;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    protected String describe()
    {
        return object + " (action " + action + "): " + message;
    }
}
