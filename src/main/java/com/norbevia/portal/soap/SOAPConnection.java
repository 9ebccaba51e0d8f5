package com.norbevia.portal.soap;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.stream.XMLStreamException;

/**
 * Sends a SOAP request to a URL and hands the parts of the response to the message's handlers.
 */
public abstract class SOAPConnection {
    /**
     * @throws SOAPFault when the response is a fault and the message has no fault handler
     */
    public abstract void execute(SOAPMessage message, String url) throws MalformedURLException, SOAPFault, IOException, XMLStreamException;
}
