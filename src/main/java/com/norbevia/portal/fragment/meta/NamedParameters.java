/*
 * Writes the inherited name/value pairs under a root element named at construction, each pair
 * inside its own param element.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.utils.Parameters;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Parameters written under a root element of the given name instead of <parameters>.
 */
public class NamedParameters extends Parameters
{
    private String name;
    
    public NamedParameters( String name )
    {
        this.name = name;
    }
    
    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        xsw.writeStartElement( name );
        for ( Iterator it = iterator(); it.hasNext(); )
        {
            // Each pair writes its own content inside this wrapper.
            xsw.writeStartElement( "param" );
            ((NameValuePair)it.next()).write( xsw );
            xsw.writeEndElement();
        }
        xsw.writeEndElement();
        // Flushed so the output is complete when write returns.
        xsw.flush();
    }
}
