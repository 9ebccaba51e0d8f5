// Stand-in for the maker's log indication base (not available): the fields every logged event shares.
package com.norbevia.indications;

public abstract class LogIndication
{
    protected final String component;
    private int level;
    private String requestID;
    private String sessionID;

    protected LogIndication(String component)
    {
        this.component = component;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    /** The event's own text, after the common prefix. */
    protected abstract String describe();

    public String toString()
    {
        return component + " [request " + requestID + ", session " + sessionID + "] " + describe();
    }
}
