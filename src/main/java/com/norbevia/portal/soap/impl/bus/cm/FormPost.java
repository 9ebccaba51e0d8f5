/*
 * Sends a request whose content travels in the header alone, since the body writes nothing. When
 * the bus header is a dom4j Element, it is serialised, re-read as a StAX stream through a
 * BiBusParamsUpdater built with the form parameters and path info, and copied to the output. Any
 * other header falls back to the base behaviour. setFormParams and setPathInfo must therefore be
 * called before writeHeaders.
 */
package com.norbevia.portal.soap.impl.bus.cm;

import com.norbevia.portal.soap.impl.bus.BusCommand;
import com.norbevia.portal.soap.impl.stream.bus.BiBusParamsUpdater;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class FormPost extends BusCommand {
    private Parameters parameters;
    private String pathInfo;

    public FormPost() {
        super();
        setSOAPAction("http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/");
    }

    public void writeHeaders(Writer writer) throws IOException {
        if (busHeader instanceof Element) {
            try {
                XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
                // The element is turned into XML text and parsed again so it can be streamed
                // through a wrapping reader.
                XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(((Element) busHeader).asXML()));
                XMLStreamReader csr = new BiBusParamsUpdater(xsr, parameters, pathInfo);
                // Copies the element at the reader's current position, so only what the wrapping
                // reader yields reaches the output.
                StaxUtils.copyCurrentElement(csr, xsw);
            }
            catch (XMLStreamException e) {
                throw new IOException(e.getMessage());
            }
        }
        else {
            super.writeHeaders(writer);
        }
    }

    /**
     * Left empty, so the SOAP body carries nothing for this command.
     */
    public void writeBody(Writer writer) throws IOException {

    }

    public void setFormParams(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }
}
