package com.norbevia.portal.fragment.meta;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A script library of a document, written as <library type="..." href="..."/>. Two libraries
 * are equal when their hrefs are, so the same script listed with another type is kept once.
 */
public class ScriptLibrary
{
    private String type;
    private String href;
    
    public ScriptLibrary( String type, String href )
    {
        this.type = type;
        this.href = href;
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getHref()
    {
        return href;
    }
    
    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        xsw.writeStartElement( "library" );
        if ( type != null )
            xsw.writeAttribute( "type", type );
        if ( href != null )
            xsw.writeAttribute( "href", href );
        xsw.writeEndElement();
    }
    
    public boolean equals( Object obj )
    {
        if ( this == obj ) return true;
        if ( !(obj instanceof ScriptLibrary) ) return false;
        String other = ((ScriptLibrary)obj).href;
        return href == null ? other == null : href.equals( other );
    }
    
    public int hashCode()
    {
        return href == null ? 0 : href.hashCode();
    }
}
