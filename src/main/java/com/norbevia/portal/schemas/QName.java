/*
 * Holds an XML qualified name and serializes it as prefix:local text, either as element content or
 * as an attribute value. When reading, it resolves the prefix against the reader's namespace
 * context. Equality and hashing use only the namespace URI and local part, so two names that use
 * different prefixes for the same namespace are equal.
 */
package com.norbevia.portal.schemas;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class QName implements IXMLSerializable
{
    private String  namespaceURI;
    private String  localPart;
    private String  prefix;

    public QName()
    {
        
    }

    /**
     * Turns each null argument into an empty string, so names built here never hold null.
     */
    public QName(String namespaceURI, String localPart, String prefix)
    {
        this.namespaceURI = namespaceURI==null?"":namespaceURI;
        this.localPart = localPart==null?"":localPart;
        this.prefix = prefix==null?"":prefix;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    public String getLocalPart()
    {
        return localPart;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public boolean equals(Object objectToTest)
    {
        if ( objectToTest == null || !( objectToTest instanceof QName ) )
            return false;

        QName qName = (QName)objectToTest;
        return (    getNamespaceURI().equals(qName.getNamespaceURI()) && 
                    getLocalPart().equals(qName.getLocalPart()) );
    }

    public int hashCode()
    {
        return getNamespaceURI().hashCode()^getLocalPart().hashCode();
    }

    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        // getElementText reads the text of the current element and leaves the reader on its end
        // tag.
        readFromString(xsr.getElementText(), xsr);
    }

    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        String p = getPrefix();
        // A non-empty prefix with a non-empty URI gets a namespace declaration before the text; an
        // empty prefix writes just the local part.
        if ( p.length() > 0 )
        {
            String uri = getNamespaceURI();
            if ( uri.length() > 0 )
            {
                xsw.writeNamespace(p, uri);
            }
            xsw.writeCharacters(p+":"+getLocalPart());
        }
        else
        {
            xsw.writeCharacters(getLocalPart());
        }
    }

    public void readAsAttribute(String name, XMLStreamReader xsr) throws XMLStreamException
    {
        readFromString(xsr.getAttributeValue("", name), xsr);
    }

    public void writeAsAttribute(String name, XMLStreamWriter xsw) throws XMLStreamException
    {
        String p = getPrefix();
        if ( p.length() > 0 )
        {
            String uri = getNamespaceURI();
            if ( uri.length() > 0 )
            {
                xsw.writeNamespace(p, uri);
            }
            xsw.writeAttribute(name, p+":"+getLocalPart());
        }
        else
        {
            xsw.writeAttribute(name, getLocalPart());
        }
    }

    private void readFromString(String value, XMLStreamReader xsr)
    {
        // Splits at the first colon: "atom:entry" gives prefix atom and local part entry, with its
        // URI looked up in the reader's context; "entry" gives an empty prefix and an empty URI,
        // not the default namespace.
        int sep = value.indexOf(':');
        prefix = sep == -1 ? "" : value.substring(0, sep);
        localPart = sep != -1 ? value.substring(sep+1) : value;
        namespaceURI = prefix.length() > 0 ? xsr.getNamespaceContext().getNamespaceURI(prefix) : "";
    }
}
