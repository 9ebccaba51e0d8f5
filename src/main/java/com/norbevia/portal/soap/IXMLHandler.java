package com.norbevia.portal.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Receives one part of a SOAP response (header, body content or fault) as a reader isolated on
 * that element.
 */
public interface IXMLHandler {
    void handle(XMLStreamReader reader) throws XMLStreamException;
}
