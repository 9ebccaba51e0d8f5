package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A list written as one element of the given name around its items, e.g.
 * <cookies><cookie name="a">1</cookie>...</cookies>. Items that are not IXMLSerializable are
 * written as text.
 */
public class NamedList extends ArrayList implements IXMLSerializable
{
    private static final long serialVersionUID = 1L;
    
    private String name;
    
    public NamedList( String name )
    {
        this.name = name;
    }
    
    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        xsw.writeStartElement( name );
        for ( Iterator it = iterator(); it.hasNext(); )
        {
            Object item = it.next();
            if ( item instanceof IXMLSerializable )
                ((IXMLSerializable)item).write( xsw );
            else if ( item != null )
                xsw.writeCharacters( item.toString() );
        }
        xsw.writeEndElement();
    }
    
    /**
     * Items can be added only through the list methods. Reading from XML always fails.
     */
    public void read( XMLStreamReader xsr ) throws XMLStreamException
    {
        throw new XMLStreamException( "unsupported method read" );
    }
}
