// Stand-in for the maker's PogoException (not available): a handler failed to serve a request.
package com.norbevia.pogo.pdk;

public class PogoException extends Exception
{
    public PogoException(String message)
    {
        super(message);
    }

    public PogoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
