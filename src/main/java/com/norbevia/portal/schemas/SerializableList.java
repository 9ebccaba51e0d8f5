package com.norbevia.portal.schemas;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * General List of elements of which we don't know the type in advance. If the
 * type is an IXMLSerializable, write of the element is delegated to the
 * IXMLSerializable.
 *
 */
public class SerializableList extends ArrayList implements IXMLSerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The tag name to wrap the write of each element with.
     */
    private String  tagName;

    /**
     * 
     * @param tagName
     *            The tag name to wrap the write of each element with.
     */
    public SerializableList(String tagName)
    {
        // A null or empty tag name writes the items unwrapped, one after another.
        this.tagName = tagName;
    }

    /**
     * This method is not allowed. It doesn't make sense in this situation
     *
     * @param xsr A StAX XML Reader initialized on the current XML Document.
     * @throws XMLStreamException
     */
    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        // Items can be added only through the list methods. Reading from XML always fails.
        throw new XMLStreamException("unsupported method read");
    }

    /**
     * Write each item in this list.
     * The indicated tagName is written around the individual serialization unless
     * tagName is null or empty.
     * Items implementing IXMLSerializable write themselves. If not, we call
     * toString() on it to handle it as a word in a sentence.
     *
     * @param xsw A StAX XML Writer initialized on the current XML Document.
     * @throws XMLStreamException
     */
    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        Iterator it = iterator();
        while (it.hasNext())
        {
            Object elem = it.next();
            // Null items are skipped entirely, with no empty wrapper element.
            if ( null != elem )
            {
                if ( null != tagName && tagName.length() > 0 )
                {
                    xsw.writeStartElement(tagName);
                }
                // Each IXMLSerializable item writes its own markup, inside the wrapper when a tag
                // name is set.
                if ( elem instanceof IXMLSerializable )
                {
                    ((IXMLSerializable)elem).write(xsw);
                }
                else
                {
                    // Without a tag name, adjacent text items run together: "a" then "b" writes
                    // "ab".
                    xsw.writeCharacters(elem.toString());
                }
                if ( null != tagName && tagName.length() > 0 )
                {
                    xsw.writeEndElement();
                }
            }
        }
    }
}
