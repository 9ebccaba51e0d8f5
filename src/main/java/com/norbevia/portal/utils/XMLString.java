/*
 * Captures one XML element both as serialized text and as recorded stream events, so it can be
 * written out again. read copies the current element through a filter that hands each event to a
 * recorder while a second writer builds the text. write replays the recorder when there is one;
 * otherwise it parses the stored text and records it during that first write.
 */
package com.norbevia.portal.utils;

import com.norbevia.portal.xml.stream.CopyStreamFilter;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLString object saves an XML stream element as a string.  
 * 
 */
public class XMLString implements IXMLSerializable {
	
	String value;
	/**
	 * Null for an object built from a string until its first write.
	 */
	XMLRecorderStreamWriter xmlBuffer;
	
	public XMLString(XMLStreamReader xsr) throws XMLStreamException{
		read(xsr);
	}
	
	public XMLString(String s){
		value = s;
	}
	
	public String toString(){
		return value;
	}
	
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		xmlBuffer = new XMLRecorderStreamWriter();
		XMLStreamReader filterReader = XMLStreamFactory.createFilteredReader(xsr, new CopyStreamFilter(xmlBuffer));
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(stringWriter);
		StaxUtils.copyCurrentElement(filterReader, xsw);
		xsw.close();
		xmlBuffer.flush();
		xmlBuffer.close();
		// The text is taken only after the writer is closed, once all its output is in the buffer.
		value = stringWriter.getBuffer().toString();
	}
	
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		if (xmlBuffer != null) {
			// Replays the recorded events, so later writes do not reparse the text.
			StaxUtils.copyCurrentElement(xmlBuffer.toXMLStreamReader(), xsw);
		} else if (value != null) {
			xmlBuffer = new XMLRecorderStreamWriter();
			// The copy filter records the parsed events while they are written, so the next write
			// takes the replay branch.
			XMLStreamReader filterReader = XMLStreamFactory.createFilteredReader(XMLStreamFactory.createXMLStreamReader(new StringReader(value)), new CopyStreamFilter(xmlBuffer));
			StaxUtils.copyCurrentElement(filterReader, xsw);
			xmlBuffer.flush();
			xmlBuffer.close();
		}
	}
}
