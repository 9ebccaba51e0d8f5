/*
 * Holds one name within a namespace: the namespace, the local name and the qualified name are
 * fixed at construction, while the integer handle can be replaced later through setHandle.
 */
package com.norbevia.portal.eventstore;

public class NameImpl
{
    public NameImpl(BasicNamespace ns,
                    String name,
                    String qname,
                    int handle)
    {
        m_namespace = ns;
        m_name = name;
        m_qname = qname;
        m_handle = handle;
    }

    public BasicNamespace getNamespace()
    {
        return m_namespace;
    }

    public String getName()
    {
        return m_name;
    }

    public String getQName()
    {
        return m_qname;
    }

    public void setHandle(int handle)
    {
        m_handle = handle;
    }

    public int getHandle()
    {
        return m_handle;
    }

    /**
     * The only non-final field, so getHandle returns the constructor's value until setHandle is
     * called.
     */
    private int				m_handle;	
    private final BasicNamespace		m_namespace;	
    private final String			m_name;		
    private final String			m_qname;	
}
