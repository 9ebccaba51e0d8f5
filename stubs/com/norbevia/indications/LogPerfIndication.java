// Stand-in for the maker's performance event (not available): the START or FINISH of a timed method.
package com.norbevia.indications;

public class LogPerfIndication extends LogIndication
{
    private final LogResourceCounterSet rcs;
    private String classId;
    private String methodId;
    private String logData;
    private String status;
    private long time;

    /** messageId is the event number in the maker's catalogue; the stand-in has no catalogue. */
    public LogPerfIndication(String component, int messageId, LogResourceCounterSet rcs)
    {
        super(component);
        this.rcs = rcs;
    }

    public LogResourceCounterSet getRCS()
    {
        return rcs;
    }

    public void setClassId(String classId)
    {
        this.classId = classId;
    }

    public void setMethodId(String methodId)
    {
        this.methodId = methodId;
    }

    public void setLogData(String logData)
    {
        this.logData = logData;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    protected String describe()
    {
        String text = classId + "." + methodId + " " + status + " at " + time + ": " + logData;
        return "FINISH".equals(status) && rcs != null ? text + " (" + rcs + ")" : text;
    }
}
