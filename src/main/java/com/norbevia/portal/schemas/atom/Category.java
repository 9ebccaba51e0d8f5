/*
 * Maps an Atom category element. read takes the term, scheme, label and xml:lang attributes plus
 * other foreign attributes, then either gathers the element's text or records its foreign child
 * elements. write emits these back in that order but no start or end tag of its own, so the caller
 * writes the category tag around it. Construct the object or call init before read, since read
 * fills the list and attribute collection that init creates.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.schemas.AnyElement;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Category implements IXMLSerializable
{
    private String 	                            _value;
    /**
     * Foreign child elements recorded by read, one AnyElement per child; the list's empty tag name
     * means write adds no wrapper around each.
     */
    private SerializableList                    _value1;
    private String                              _term;
    private String                              _scheme;
    private String                              _label;
    private String                              _lang;
    /**
     * Gathers qualified attributes outside the XML namespace (see AnyAttributes.read).
     */
    private AnyAttributes                       _anyAttribs;

    public Category()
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

    public AnyElement getValue1(int index)
    {
        // Casts the list entry; an index outside 0 to getValue1Count()-1 throws
        // IndexOutOfBoundsException.
        return (AnyElement)_value1.get(index);
    }

    public void setValue1(int index, AnyElement value1)
    {
        _value1.set(index, value1);
    }

    public IXMLSerializable getSerializableValue1()
    {
        return _value1;
    }

    public void addValue1(AnyElement value1)
    {
        _value1.add(value1);
    }

    public int getValue1Count()
    {
        return _value1.size();
    }

    public void clearValue1()
    {
        _value1.clear();
    }

    public String getTerm()
    {
        return _term;
    }

    public void setTerm(String term)
    {
        _term = term;
    }

    public String getScheme()
    {
        return _scheme;
    }

    public void setScheme(String scheme)
    {
        _scheme = scheme;
    }

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
        _label = label;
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
        _value1 = new SerializableList("");
        _term = null;
        _scheme = null;
        _label = null;
        _lang = null;
        _anyAttribs = new AnyAttributes();
    }

    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        _term = xsr.getAttributeValue("", "term");
        _scheme = xsr.getAttributeValue("", "scheme");
        _label = xsr.getAttributeValue("", "label");
        _lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
        _anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);

        // Skips whitespace-only text, so indentation before a child element does not count as the
        // category's text.
        int event = xsr.next();
        while ( xsr.isWhiteSpace() ) event = xsr.next();

        // Consecutive text and CDATA events are joined: "ab" followed by CDATA "cd" gives "abcd";
        // reading stops at the first event that is neither.
        if ( XMLStreamConstants.CHARACTERS == event || XMLStreamConstants.CDATA == event )
        {
            _value = xsr.getText();
            event = xsr.next();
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
                        // Children with no namespace or in the Atom namespace are skipped; every
                        // other child element is recorded whole and appended to the list.
                        if ( null == xsr.getNamespaceURI() || "http://www.w3.org/2005/Atom".equals(xsr.getNamespaceURI()) )
                        {
                            StaxUtils.moveToNextSibling(xsr);
                        }
                        else
                        {
                            AnyElement elem = new AnyElement();
                            elem.read(xsr);
                            // Repeated reads without init keep appending here and to the attribute
                            // collection, since neither is cleared.
                            _value1.add(elem);
                        }
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT:
                    {
                        return;
                    }
                }
                // Advances one event after each handled or ignored event; other event types, such
                // as comments, are passed over here.
                xsr.next();
            }
        }
    }

    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        // Attributes are written before any content, because a StAX writer accepts attributes only
        // directly after a start tag.
        if ( null != _term )
        {
            xsw.writeAttribute("term", _term);
        }

        if ( null != _scheme )
        {
            xsw.writeAttribute("scheme", _scheme);
        }

        if ( null != _label )
        {
            xsw.writeAttribute("label", _label);
        }

        if ( null != _lang )
        {
            xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
        }

        if ( null != _anyAttribs )
        {
            _anyAttribs.write(xsw);
        }

        // Text takes precedence: when a value is set, recorded child elements are not written even
        // if the list holds some.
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
