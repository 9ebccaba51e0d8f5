// Stand-in for the maker's MessageContext (not available): the named properties of one request and its response.
package com.norbevia.pogo.pdk;

import javax.servlet.http.Cookie;

public interface MessageContext
{
    Object getProperty(String name);

    /** The property as a String, or null. */
    String getStrProperty(String name);

    void setProperty(String name, Object value);

    /** Sets the property "response.name". */
    void setResponseName(String name);

    /** Adds the cookie to the List property "response.cookies". */
    void addCookie(Cookie cookie);

    /** Sets the property "response.fault". */
    void setFault(Fault fault);
}
