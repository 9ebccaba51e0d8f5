/*
 * Writes a fragment object of an arbitrary type as a fragment element whose href is /type/id, e.g.
 * type "folder" and id "f1" give "/folder/f1", followed by the inherited info and custom
 * properties.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineContext;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class GenericObject extends BaseFragmentObject
{
    /**
     * Used only as the first href segment.
     */
    private String type;

    public GenericObject( PipelineContext currentContext )
    {
        super ( currentContext );
    }

 
    public void setParameters ( Parameters parameters )
    {
        this.parameters = parameters;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        writeFragmentStart( xsw );
        
        StringBuffer href = new StringBuffer();
        href.append( '/' ).append( type );                        
        href.append( '/' ).append( id );                
        
        xsw.writeAttribute( "href", href.toString() ); //$NON-NLS-1$
        
        writeInfo( xsw );
        writeCustomProperties( xsw );
        writeFragmentEnd( xsw );
    }

    /**
     * Handles no element names itself, so this method consumes nothing for any item.
     */
    protected boolean readItem( XMLStreamReader xsr, String localName ) throws XMLStreamException
    {
        return false;
    }

}
