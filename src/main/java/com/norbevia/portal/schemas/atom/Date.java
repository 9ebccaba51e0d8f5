/*
 * Maps an Atom date element. read keeps its xml:lang and foreign qualified attributes and converts
 * its text to a Calendar through Helper. write emits the attributes, then the date string
 * converted back through Helper, without the element's own tags.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import java.util.Calendar;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Date implements IXMLSerializable
{
    private Calendar 	        _value;
    private String              _lang;
    private AnyAttributes       _anyAttribs;

    public Date()
    {
        init();
    }

    public Calendar getValue()
    {
        return _value;
    }

    public void setValue(Calendar value)
    {
        _value = value;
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
        _lang = null;
        _anyAttribs = new AnyAttributes();
    }

    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        _lang = xsr.getAttributeValue("http://www.w3.org/XML/1998/namespace", "lang");
        // Qualified attributes outside the XML namespace are kept so write can emit them again.
        _anyAttribs.read(xsr, "http://www.w3.org/XML/1998/namespace", false, true);
        // getElementText requires the reader to be on a start tag with text-only content, throws
        // otherwise, and leaves the reader on the end tag.
        _value = Helper.toCalendar(xsr.getElementText(), null);
    }

    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        if ( null != _lang )
        {
            xsw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", _lang);
        }

        if ( null != _anyAttribs )
        {
            _anyAttribs.write(xsw);
        }

        // A null value writes only the attributes, so the element ends up empty.
        if ( null != _value )
        {
            xsw.writeCharacters(Helper.toCalendarString(_value));
        }
    }
}
