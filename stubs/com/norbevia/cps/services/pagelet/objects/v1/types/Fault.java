// Stand-in for the maker's pagelet service fault (not available): a fault with the error that caused it.
package com.norbevia.cps.services.pagelet.objects.v1.types;

public class Fault extends Exception
{
    public Throwable getRootCause()
    {
        return getCause();
    }
}
