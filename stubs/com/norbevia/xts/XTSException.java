// Stand-in for the maker's XTS template engine error (not available): a message key with the nested cause.
package com.norbevia.xts;

public class XTSException extends Exception
{
    private final String key;
    private final Throwable detail;

    public XTSException(String key, Throwable detail)
    {
        super(key, detail);
        this.key = key;
        this.detail = detail;
    }

    public String getKey()
    {
        return key;
    }

    public Throwable getDetail()
    {
        return detail;
    }
}
