/*
 * Carries a StAX reader inside a SAX InputSource so a SAX-style parse call can stream from it; the
 * public and system ids are fixed literals, not taken from any document.
 */
package com.norbevia.portal.xml.pipeline.utils;

import javax.xml.stream.XMLStreamReader;

import org.xml.sax.InputSource;

public class XMLPipeInputSource extends InputSource {

    private XMLStreamReader xsr;

    /**
     * Instantiates a new xML pipe input source.
     *
     * @param xsr
     */
    public XMLPipeInputSource(XMLStreamReader xsr){
        this.xsr = xsr;
    }
    
    public XMLStreamReader getXMLStreamReader(){
        return xsr;
    }

    @Override
    public String getPublicId(){
        return "public id";
    }
    
    @Override
    public String getSystemId(){
        return "system id";
    }
}
