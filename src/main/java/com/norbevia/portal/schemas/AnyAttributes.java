/*
 * Collects the attributes of the reader's current start element as name/value pairs, optionally
 * filtered by namespace, and writes them back onto a writer. On write, it declares each
 * attribute's namespace unless the writer already binds its prefix to that URI. Call read while
 * the reader sits on a start element. Call write right after the owning element's start tag, since
 * attributes can only follow it.
 */
package com.norbevia.portal.schemas;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AnyAttributes implements IXMLSerializable
{
    /** List of all attributes that haven't been handled already. */
    private List                 attribs;

    //
    // Private inner class handling QName and value.
    //
    private class Attribute
    {
        javax.xml.namespace.QName name;
        String              value;

        public Attribute(javax.xml.namespace.QName name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    public AnyAttributes()
    {
        init();
    }

    public void init()
    {
        attribs = new ArrayList();
    }

    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        read(xsr, null, false, true);
    }

    public void read(XMLStreamReader xsr, String ns, boolean match, boolean unqualified) throws XMLStreamException
    {
        int c = xsr.getAttributeCount();
        // With ns null every attribute is kept; otherwise match chooses between keeping attributes
        // in ns and keeping those outside it.
        for (int i=0; i<c; i++)
        {
            javax.xml.namespace.QName name = xsr.getAttributeName(i);
            String value = xsr.getAttributeValue(i);

            if ( ns == null )
            {
                attribs.add(new Attribute(name, value));
            }
            else
            {
                String attrNS = name.getNamespaceURI();

                if ( match )
                {
                    if ( ns.equals(attrNS) || ( "".equals(attrNS) && unqualified ) )
                        attribs.add(new Attribute(name, value));
                }
                else
                {
                    // With unqualified true, attributes with no namespace count as belonging to
                    // ns: with ns set to the XML namespace, a foreign prefixed attribute is kept
                    // while xml:lang and a plain term attribute are dropped.
                    if ( !ns.equals(attrNS) && ( !"".equals(attrNS) || !unqualified) )
                        attribs.add(new Attribute(name, value));
                }
            }
        }
    }

    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        Iterator it = attribs.iterator();
        while (it.hasNext())
        {
            Attribute attr = (Attribute)it.next();
            String prefix = attr.name.getPrefix();
            String namespaceURI = attr.name.getNamespaceURI();
            if ( namespaceURI.length() > 0
                 && !namespaceURI.equals(xsw.getNamespaceContext().getNamespaceURI(prefix)))
            {
                xsw.writeNamespace(prefix, namespaceURI);
            }
            xsw.writeAttribute(prefix, namespaceURI, attr.name.getLocalPart(), attr.value);
        }
    }
}
