/*
 * Keeps three link attributes, and write emits only the ones that are not null. Equality and the
 * hash ignore the type, so links that differ only in type count as one in sets and maps.
 */
package com.norbevia.portal.fragment.meta;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A style sheet link of a document, written as <css type="..." media="..." href="..."/>. Two
 * links are equal when their href and media are.
 */
public class StyleLink
{
    private String type;
    private String media;
    private String href;
    
    public StyleLink( String type, String media, String href )
    {
        this.type = type;
        this.media = media;
        this.href = href;
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getMedia()
    {
        return media;
    }
    
    public String getHref()
    {
        return href;
    }
    
    public void write( XMLStreamWriter xsw ) throws XMLStreamException
    {
        xsw.writeStartElement( "css" );
        if ( type != null )
            xsw.writeAttribute( "type", type );
        if ( media != null )
            xsw.writeAttribute( "media", media );
        if ( href != null )
            xsw.writeAttribute( "href", href );
        xsw.writeEndElement();
    }
    
    public boolean equals( Object obj )
    {
        if ( this == obj ) return true;
        if ( !(obj instanceof StyleLink) ) return false;
        StyleLink other = (StyleLink)obj;
        return same( href, other.href ) && same( media, other.media );
    }
    
    public int hashCode()
    {
        // Uses the same two fields as equals, with null counted as 0, so equal links share a hash;
        // when both are null the hash is 0.
        return (href == null ? 0 : href.hashCode()) * 31 + (media == null ? 0 : media.hashCode());
    }
    
    /**
     * Null-aware comparison: two nulls match, but a null and a string do not.
     */
    private static boolean same( String a, String b )
    {
        return a == null ? b == null : a.equals( b );
    }
}
