/*
 * Holds one name and text value pair and maps it to and from a cookie element, with the name as an
 * attribute and the value as the element text.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Cookie implements IXMLSerializable
{
    private String name;
    private String value;
    
    
    public Cookie( XMLStreamReader xsr ) throws XMLStreamException
    {
        read( xsr );
    }
    
    public Cookie( String name, String value )
    {
        this.name = name;
        this.value = value;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        xsw.writeStartElement( "cookie" );
        
        if ( name != null )
            xsw.writeAttribute( "name", name );
        
        if ( value != null )
            xsw.writeCharacters( value );
        
        xsw.writeEndElement();
        xsw.flush();
    }
    
    /**
     * Expects the reader on the cookie start tag; getElementText then consumes through the
     * matching end tag, and a missing name attribute leaves name null.
     */
    public void read( XMLStreamReader xsr ) throws XMLStreamException
    {
        name = xsr.getAttributeValue( "", "name" );
        value = xsr.getElementText();    
    }
}
