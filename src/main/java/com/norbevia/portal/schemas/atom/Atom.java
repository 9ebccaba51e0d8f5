/*
 * Writes an Atom start element that declares the Atom namespace as the default; read only advances
 * the reader to its next tag and keeps no data.
 */
package com.norbevia.portal.schemas.atom;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Atom implements IXMLSerializable
{
    public Atom()
    {
        init();
    }

    public void init()
    {
    }

    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        xsr.nextTag();
    }

    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        xsw.writeStartElement("Atom");
        xsw.writeDefaultNamespace("http://www.w3.org/2005/Atom");

    }
}
