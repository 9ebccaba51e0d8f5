package com.norbevia.portal.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a class wrapper over a list iterator.
 *
 * <P>
 *
 * Note that modifying this class's list iterator leads to an undetermined
 * behaviour.
 */
public class ListEnumerator implements Enumeration
{
    /**
     * Remains null when constructed with a null list, which then enumerates as empty.
     */
    private Iterator it;

    /**
     * Constructor.
     *
     * @param list The list to enumerate.
     */
    public ListEnumerator( List list )
    {
        if( list != null ) {
            it = list.iterator();
        }
    }

    /**
     * Returns the next element of this enumeration if this enumeration
     * object has at least one more element to provide.
     *
     * @return the next element of this enumeration.
     */
    public Object nextElement()
    {
        // Callers check hasMoreElements first. With a null list there is no iterator to call.
        return it.next();
    }

    /**
     * Tests if this enumeration contains more elements.
     *
     * @return  <code>true</code> if and only if this enumeration object
     *           contains at least one more element to provide;
     *          <code>false</code>  otherwise.
     */
    public boolean hasMoreElements()
    {
        // A null list reports no elements.
        if( it != null ) {
            return it.hasNext();
        }

        return false;
    }
}
