/*
 * Holds a localized title and a display string and maps them to an info element. write emits the
 * title with lang and resourceName attributes, and read rebuilds a MetaLocalizedString from the
 * same attributes and the text. Both use a plain lang attribute, unlike Meta, which writes
 * xml:lang.
 */
package com.norbevia.portal.fragment.meta;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Info implements IXMLSerializable
{
    public Info( XMLStreamReader xsr ) throws XMLStreamException
    {
        read( xsr );
    }
    
    public Info()
    {
    };
    
    public MetaLocalizedString getTitle()
    {
        return title;
    }
    
    public void setTitle( MetaLocalizedString title )
    {
        this.title = title;
    }

    public String getDisplay()
    {
        return display;
    }
    
    public void setDisplay( String display )
    {
        this.display = display;
    }

    /* Write this <info> element to an XMLStreamWriter.
     *  @see com.norbevia.portal.xml.stream.IXMLSerializable#write(javax.xml.stream.XMLStreamWriter)
     * 
     * The output is of the form:
     * 
     *   <info>
     *       <title lang="..." resourceName="..."> title </title>
     *       <display> display </display>
     *   </info>
     */
    public void write( XMLStreamWriter writer ) throws XMLStreamException
    {
        writer.writeStartElement( "info" );
        
        // The title element is written even when title is null, as an empty element, while display
        // is skipped when it is null.
        writer.writeStartElement( "title" );
        if( title != null )
        {
            if ( title.getLang() != null )
                writer.writeAttribute( "lang", title.getLang() );
            if ( title.getResourceID() != null )
                writer.writeAttribute( "resourceName", title.getResourceID() );
            if ( title.getString() != null )
                writer.writeCharacters( title.getString() );
        }
        writer.writeEndElement();
        
        if ( display != null )
        {
            writer.writeStartElement( "display" );
            writer.writeCharacters( display );
            writer.writeEndElement();
        }
        
        writer.writeEndElement();
        writer.flush();
    }

    /**
     * Advances past the info start tag and loops until an end tag takes level below 0; elements
     * other than title and display only raise level, so their content is passed over. For example,
     * info containing x (holding an empty y) and then title T gives level 1, 2, 1, 0, reads T, and
     * returns at the closing info tag.
     */
    public void read( XMLStreamReader reader ) throws XMLStreamException
    {
        int level = 0;
        String localName;
        int event = reader.next();
        
        while( event != XMLStreamReader.END_DOCUMENT )
        {
            switch( event )
            {
                case XMLStreamReader.START_ELEMENT:
                    localName = reader.getLocalName();
                    if ( "title".equals( localName ))
                    {
                        // Each title element creates a new MetaLocalizedString, so a later title
                        // replaces an earlier one; missing attributes come back as null.
                        title = new MetaLocalizedString();
                        title.setResourceID( reader.getAttributeValue( "", "resourceName" ));
                        title.setLang( reader.getAttributeValue( "", "lang" ));
                        title.setString( reader.getElementText() );
                    }
                    else if ( "display".equals( localName ))
                    {
                        setDisplay( reader.getElementText() );
                    }
                    else
                    {
                        ++level;
                    }
                    break;
                    
                case XMLStreamReader.END_ELEMENT:
                    if ( --level < 0 )
                        return;
                    break;
            }
            event = reader.next();
        }
    }

    private MetaLocalizedString title;
    private String display;
}
