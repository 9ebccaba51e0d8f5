/*
 * Holds one named parameter whose value is either plain text or an XML fragment. A name ending in
 * ".xml" marks the value as XML: the suffix is stripped, then setValue base64-decodes the value as
 * UTF-8, wraps it in a param element and records it as an event stream. When built from a reader,
 * child elements are recorded directly, and getValue produces the string form lazily by
 * base64-encoding the recorded children. write emits the name attribute plus either the recorded
 * children or the text, leaving the enclosing element to the caller.
 */
package com.norbevia.portal.fragment.producer.helpers;

import com.norbevia.portal.schemas.fragments.Param;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.StringReader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * represents a name value pair; Name is the name of the parameter and Value is its value.
 *
 */
public class XMLParameter extends Param {
	/**
	 * Suffix that flags an XML-valued parameter; e.g. "layout.xml" gives name "layout" with isXML
	 * true.
	 */
	private final static String XML_MARKER="." + "xml";
	private final static int XML_MARKER_LENGTH=XML_MARKER.length();
	private String name;
	private String value;
	/**
	 * True when the value is held as recorded XML; setValue clears it again if the decoded text
	 * cannot be parsed.
	 */
	private boolean isXML;
	/**
	 * Recorded param wrapper plus the value's child elements, replayed by getValue, getValueAsXML
	 * and write.
	 */
	private XMLRecorderStreamWriter recordedXML;
	
	public XMLParameter(String name, String value) {
		setName(name);
		setValue(value);
	}
	
	public XMLParameter(XMLStreamReader reader) throws XMLStreamException {
		read(reader);
	}

	/**
	 * Must run before setValue, since the XML decision made here controls how the value is parsed;
	 * a null name leaves name and isXML unchanged.
	 */
	public void setName(String name) {
		if (name != null) {
			isXML = name.endsWith(XML_MARKER);
			this.name = (isXML) ? name.substring(0, name.length() - XML_MARKER_LENGTH) : name; 
		}
	}
	
	public void setValue(String value) {
		if (isXML && value != null) {
			try {
				// parse the xml
				StringBuffer tmpValue = new StringBuffer();
				// The name is XML-encoded into the attribute so quotes or ampersands in it keep
				// the wrapper well-formed.
				tmpValue.append("<param name=\"");
				EncodingUtils.xmlEncode(this.getName(), tmpValue);
				tmpValue.append("\">");
				tmpValue.append(new String(EncodingUtils.base64decode(value, true), "UTF-8"));
				tmpValue.append("</param>");
				recordedXML = new XMLRecorderStreamWriter(); 
				StaxUtils.copyCurrentElement(XMLStreamFactory.createXMLStreamReader(new StringReader(tmpValue.toString())), recordedXML);
				recordedXML.close();
			} catch(Exception e) {
				// Any decode or parse failure clears isXML, so write falls back to emitting the
				// raw string stored below.
				this.isXML = false;
			}
		} 
		// Stored even for XML values, so getValue returns the caller's original base64 text
		// without re-encoding.
		this.value = value;
	}
	
	public boolean isXML() {
		return isXML;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Only computes a value for parameters read from a stream, where value is null and recordedXML
	 * is set; the result is cached in value for later calls.
	 */
	public String getValue() {
		if (value == null && recordedXML != null) {
			SharedByteArrayOutputStream output = new SharedByteArrayOutputStream(512);
			try {
				XMLStreamReader reader = recordedXML.toXMLStreamReader();
				XMLStreamWriter writer = XMLStreamFactory.createXMLStreamWriter(output);
				// Skips the recorded param wrapper so that only its children are encoded.
				if (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
					StaxUtils.copyChildren(reader, writer);
				}
				writer.flush();
				// Children are serialized to bytes and base64-encoded, the same form setValue
				// decodes.
				value = EncodingUtils.base64encode(output.toByteArray(), true);
			} catch (XMLStreamException e) {
				throw new RuntimeException("Cannot reader xml value from xml reader");
			}
		}
		return value;
	}

	
	public XMLStreamReader getValueAsXML() throws XMLStreamException {
		if (recordedXML != null) {
			return recordedXML.toXMLStreamReader();
		}
		return null;
	}


	/**
	 * Expects the reader on the param start element, reads its name attribute, then consumes
	 * events until the first end tag reached at this level.
	 */
	public void read(XMLStreamReader reader) throws XMLStreamException {
		// Reset so a reused instance keeps nothing from a previous read.
		isXML = false;
		value = null;
		name = null;
		recordedXML = null;
		
		setName(reader.getAttributeValue("", "name"));
		StringBuffer buffer = null;
		loop:
			while (reader.hasNext()) {
				int event = reader.next();
				switch(event) {
					case XMLStreamConstants.START_ELEMENT :
						// The first child element starts the recording with a param wrapper
						// carrying the name, the same shape setValue builds, so getValue and write
						// can skip it in the same way.
						if (recordedXML == null) {
							recordedXML = XMLStreamFactory.createXMLRecorderStreamWriter();							
							recordedXML.writeStartElement("param");
			                if (name != null) {
			                	recordedXML.writeAttribute("name", name);
			                }
			                isXML = true;
						}
						StaxUtils.copyCurrentElement(reader, recordedXML);
						break;
					case XMLStreamConstants.END_ELEMENT :
						// got the end tag... we are done
						if (recordedXML != null) {
							// For XML values the wrapper is closed; for text, the collected
							// characters become the value, and a param with no content gets "".
							recordedXML.writeEndElement();
						} else if (buffer != null) {
							value = buffer.toString(); 
						} else {
							// no content was written. Default to empty string
							value = "";
						}
						break loop;
			        case XMLStreamConstants.CHARACTERS:
			            // Text is buffered only until a child element appears; after that it is
			            // dropped, and earlier buffered text goes unused because the XML branch
			            // wins at the end tag.
			            if (recordedXML == null) {
			            	if (buffer == null) {
			            		buffer = new StringBuffer();
			            	}
			            	buffer.append(reader.getText());
			            }
			            break;
				}
			}
	}

	
	/**
	 * Writes only the content of a param element; the caller opens and closes it, as
	 * XMLParameters.write does.
	 */
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		if (name != null) {
			xsw.writeAttribute("name", name);
		}
		// XML values are replayed without the recorded wrapper, so their children nest directly
		// inside the caller's element.
		if (isXML() && recordedXML != null) {
			XMLStreamReader reader = recordedXML.toXMLStreamReader();
			if (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
				StaxUtils.copyChildren(reader, xsw);
			}
		} else {
			String stringValue = getValue();
			if (stringValue != null) {
				xsw.writeCharacters(stringValue);
			}			
		}
	}


}
