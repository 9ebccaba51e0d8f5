/*
 * Turns a StAX reader held in an XMLPipeInputSource into SAX events for the content handler of the
 * inherited filter. Any other kind of InputSource is ignored, and parsing by system id is refused
 * with a RuntimeException.
 */
package com.norbevia.portal.xml.pipeline.utils;

import com.norbevia.portal.xml.XMLBaseParser;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamReader;
import com.norbevia.portal.xml.stream.XMLStreamWriterToSAX;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLPipeParser extends XMLBaseParser {

	@Override
	public void parse(InputSource source) throws IOException, SAXException {
        if(source instanceof XMLPipeInputSource){
            try {
                XMLStreamReader xsr = ((XMLPipeInputSource)source).getXMLStreamReader();
                // A recording reader replays its own events straight to the handler; any other
                // reader has its current element copied through a StAX-to-SAX writer, which is
                // closed to finish the output.
                if(!(xsr instanceof XMLRecorderStreamReader)){
                    XMLStreamWriterToSAX xsw = new XMLStreamWriterToSAX(filter.getContentHandler());
                    StaxUtils.copyCurrentElement(xsr, xsw);
                    xsw.close();
                }else{
                    ((XMLRecorderStreamReader)xsr).push(filter.getContentHandler());
                }
            } catch (PipelineException e) {
                // Pipeline and stream failures are rethrown as IOException, carrying only the
                // message text.
                throw new IOException(e.getLocalizedMessage());
            } catch (XMLStreamException e) {
                throw new IOException(e.getLocalizedMessage());
            }  
        }
    }

	@Override
	public void parse(String systemId) throws IOException, SAXException {
		throw new RuntimeException("not supported");
    }
    
}
