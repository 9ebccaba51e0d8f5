/*
 * Records one whole element from a reader into an in-memory recorder writer and later replays it
 * onto another writer. read replaces any earlier recording. getXMLStreamWriter lets callers build
 * the recording by writing to it, and creates the recorder only once.
 */
package com.norbevia.portal.schemas;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AnyElement implements IXMLSerializable
{
    private XMLRecorderStreamWriter xml;

    public XMLStreamWriter getXMLStreamWriter()
    {
        if (xml == null)
            xml = XMLStreamFactory.createXMLRecorderStreamWriter();

        return xml;
    }

    @Override
    public void read(XMLStreamReader xsr) throws XMLStreamException
    {
        xml = XMLStreamFactory.createXMLRecorderStreamWriter();
        StaxUtils.copyCurrentElement(xsr, xml);
    }

    @Override
    public void write(XMLStreamWriter xsw) throws XMLStreamException
    {
        if (xml != null)
        {
            XMLStreamReader xsr = xml.toXMLStreamReader();
            // Replays nothing unless the recorded stream's first tag is a start element; with no
            // recording at all, write emits nothing.
            if ( xsr.nextTag() == XMLStreamConstants.START_ELEMENT )
            {
                StaxUtils.copyCurrentElement(xsr, xsw);
            }
        }
    }
}
