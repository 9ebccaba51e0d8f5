package com.norbevia.portal.eventstore;

/**
 * A prefix/URI binding as recorded in an EventStore. Null is kept as "", so both getters are
 * always safe to compare; two bindings are equal when prefix and URI are.
 */
public class BasicNamespace
{
    public BasicNamespace(String prefix, String uri)
    {
        m_prefix = (prefix != null) ? prefix : "";
        m_uri = (uri != null) ? uri : "";
    }

    public String getPrefix()
    {
        return m_prefix;
    }

    public String getUri()
    {
        return m_uri;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BasicNamespace))
            return false;
        BasicNamespace ns = (BasicNamespace) o;
        return m_prefix.equals(ns.m_prefix) && m_uri.equals(ns.m_uri);
    }

    public int hashCode()
    {
        return m_prefix.hashCode() * 31 + m_uri.hashCode();
    }

    private final String m_prefix;
    private final String m_uri;
}
