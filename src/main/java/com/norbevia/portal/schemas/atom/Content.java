/*
 * Maps an Atom content element much as Category does. It keeps the type, src and xml:lang
 * attributes and other foreign attributes, then either the element's text or one foreign child
 * element. write emits these back without the content tag itself, which the caller writes.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Content implements IXMLSerializable
{
    private String 	            _value;
    /**
     * Holds a single recording; init creates an empty one, whose write outputs nothing until read
     * or its writer fills it.
     */
    private AnyElement          _value1;
    private String              _type;
    private String              _src;
    private String              _lang;
    private AnyAttributes       _anyAttribs;

    public Content()
    {
        init();
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        _value = value;
    }

    public AnyElement getValue1()
    {
        return _value1;
    }

    public void setValue1(AnyElement value1)
    {
        _value1 = value1;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public String getSrc()
    {
        return _src;
    }

    public void setSrc(String src)
    {
        _src = src;
    }

    public String getLang()
    {
        return _lang;
    }

    public void setLang(String lang)
    {
        _lang = lang;
    }

    public AnyAttributes getAnyAttribs()
    {
        return _anyAttribs;
    }

    public void setAnyAttribs(AnyAttributes anyAttribs)
    {
        _anyAttribs = anyAttribs;
    }

    public void init()
    {
        _value = null;
        _value1 = new AnyElement();
        _type = null;
        _src = null;
        _lang = null;
        _anyAttribs = new AnyAttributes();
    }

    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        // Missing attributes come back from the reader as null and are then left out by write.
        _type = xsr.getAttributeValue("", "type");
        _src = xsr.getAttributeValue("", "src");
        _lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
        _anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);

        // Whitespace-only text is skipped first, so an indented child element is not mistaken for
        // text content.
        int event = xsr.next();
        while ( xsr.isWhiteSpace() ) event = xsr.next();

        if ( XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event )
        {
            _value = xsr.getText();
            event = xsr.next();
            // Adjacent text and CDATA pieces are appended into one value: "a", then CDATA "b",
            // then "c" gives "abc".
            while ( XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event )
            {
                _value += xsr.getText();
                event = xsr.next();
            }
        }
        else
        {
            while ( xsr.hasNext() )
            {
                switch (xsr.getEventType())
                {
                    case XMLStreamConstants.START_ELEMENT:
                    {
                        // Children with no namespace or in the Atom namespace are skipped to their
                        // next sibling rather than recorded.
                        if ( null == xsr.getNamespaceURI() || "http://www.w3.org/2005/Atom".equals(xsr.getNamespaceURI()) )
                        {
                            StaxUtils.moveToNextSibling(xsr);
                        }
                        else
                        {
                            // Each foreign child is read into the same AnyElement, which replaces
                            // its recording; with two such children, only the second is kept.
                            _value1.read(xsr);
                        }
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT:
                    {
                        return;
                    }
                }
                xsr.next();
            }
        }
    }

    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        // Attributes go out before any text or element, since the writer accepts them only right
        // after the start tag.
        if ( null != _type )
        {
            xsw.writeAttribute("type", _type);
        }

        if ( null != _src )
        {
            xsw.writeAttribute("src", _src);
        }

        if ( null != _lang )
        {
            xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
        }

        if ( null != _anyAttribs )
        {
            _anyAttribs.write(xsw);
        }

        // When text is set, the recorded element is not written, so text and element content never
        // both appear.
        if ( null != _value )
        {
            xsw.writeCharacters(_value);
        }
        else if ( null != _value1 )
        {
            _value1.write(xsw);
        }
    }
}
