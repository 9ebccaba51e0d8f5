/*
 * Copies an XML string event by event into a StringWriter, as a base for filters that change parts
 * of that output. The constructor wraps a reader in a filtered reader whose callback is accept,
 * which routes each event to a handle method that writes the matching output; subclasses override
 * those methods to alter it. Call process to drive the reader to the end, then getResult to flush,
 * close and read back the text. A handler's write failure is printed and sets isError instead of
 * stopping the copy, so callers check isError after process.
 */
package com.norbevia.portal.xml.stream;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class for XmlFilters. Default implementation copies input to output.
 * 
 */
public class XmlCopyFilter implements IXmlFilter, StreamFilter {

	/**
	 * Holds the output text; getResult reads it once the writer is closed.
	 */
	protected StringWriter sw = null;
	protected XMLStreamWriter writer = null;

	protected XMLStreamReader filteredReader = null;
	/**
	 * Set by any handler whose write failed and never reset.
	 */
	protected boolean isError = false;

	public XmlCopyFilter(String xml) throws XMLStreamException {
		sw = new StringWriter();
		writer = XMLStreamFactory.createXMLStreamWriter(sw);

		XMLStreamReader reader = XMLStreamFactory
				.createXMLStreamReader(new StringReader(xml));
		// This object is passed as the StreamFilter, so accept runs for the events the filtered
		// reader moves through.
		filteredReader = XMLStreamFactory.createFilteredReader(reader, this);
	}

	public void process() throws XMLStreamException {
		// Events are only pulled here; all writing happens inside accept as next advances the
		// reader.
		while (filteredReader.hasNext()) {
			filteredReader.next();
		}
	}

	public String getResult() throws XMLStreamException {
		writer.flush();
		// After this close the writer takes no more output, so getResult belongs after process has
		// finished.
		writer.close();

		return sw.getBuffer().toString();
	}

	public boolean isError() {
		return isError;
	}

	/**
	 * passes all events
	 */
	public boolean accept(XMLStreamReader reader) {

		switch (reader.getEventType()) {
		case XMLStreamConstants.START_ELEMENT:
			handleStartElement(reader);
			break;
		case XMLStreamConstants.END_ELEMENT:
			handleEndElement(reader);
			break;
		case XMLStreamConstants.PROCESSING_INSTRUCTION:
			handleProcessingInstruction(reader);
			break;
		case XMLStreamConstants.CHARACTERS:
			handleCharacters(reader);
			break;
		case XMLStreamConstants.COMMENT:
			handleComment(reader);
			break;
		case XMLStreamConstants.SPACE:
			handleSpace(reader);
			break;
		case XMLStreamConstants.START_DOCUMENT:
			handleStartDocument(reader);
			break;
		case XMLStreamConstants.END_DOCUMENT:
			handleEndDocument(reader);
			break;
		case XMLStreamConstants.ENTITY_REFERENCE:
			handleEntityReference(reader);
			break;
		case XMLStreamConstants.ATTRIBUTE:
			handleAttribute(reader);
			break;
		case XMLStreamConstants.DTD:
			handleDtd(reader);
			break;
		case XMLStreamConstants.CDATA:
			handleCdata(reader);
			break;
		case XMLStreamConstants.NAMESPACE:
			handleNamespace(reader);
			break;
		default:
			break;
		}

		// Every event is accepted, so no event is dropped from the reader; output changes only
		// through what the handlers write.
		return true;
	}

	public void handleStartDocument(XMLStreamReader reader) {
		try {
			writer.writeStartDocument();
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleEndDocument(XMLStreamReader reader) {
		try {
			writer.writeEndDocument();
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleStartElement(XMLStreamReader reader) {
		try {
			copyElementStartTag(reader);
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleEndElement(XMLStreamReader reader) {
		try {
			writer.writeEndElement();
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleCharacters(XMLStreamReader reader) {
		try {
			writer.writeCharacters(reader.getText());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleCdata(XMLStreamReader reader) {
		try {
			writer.writeCData(reader.getText());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleSpace(XMLStreamReader reader) {
		try {
			// Ignorable whitespace is written as ordinary characters.
			writer.writeCharacters(reader.getText());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	/**
	 * Attributes and namespace declarations are written by copyElementStartTag together with their
	 * element, so these events write nothing here.
	 */
	public void handleAttribute(XMLStreamReader reader) {

	}

	public void handleNamespace(XMLStreamReader reader) {

	}

	public void handleComment(XMLStreamReader reader) {
		try {
			writer.writeComment(reader.getText());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleProcessingInstruction(XMLStreamReader reader) {
		try {
			writer.writeProcessingInstruction(reader.getPITarget(), reader
					.getPIData());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleEntityReference(XMLStreamReader reader) {
		try {
			// Writes the reference by name as &name;, so the entity stays unexpanded in the
			// output.
			writer.writeEntityRef(reader.getLocalName());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	public void handleDtd(XMLStreamReader reader) {
		try {
			writer.writeDTD(reader.getText());
		} catch (XMLStreamException e) {
			isError = true;
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current start element and it's namespaces and attributes
	 * 
	 * @param reader
	 * @throws XMLStreamException
	 */
	protected void copyElementStartTag(XMLStreamReader reader)
			throws XMLStreamException {
		String prefix = reader.getPrefix();
		String namespace = reader.getNamespaceURI();
		writer.writeStartElement(prefix, reader.getLocalName(), namespace);
		int namspaceCount = reader.getNamespaceCount();
		for (int i = 0; i < namspaceCount; i++) {

			String nsPrefix = reader.getNamespacePrefix(i);
			String nsURI = reader.getNamespaceURI(i);
			// A null prefix is a default namespace declaration and needs no binding; a named
			// prefix is bound first so the writer's context can resolve it for the checks below
			// and for child elements.
			if (nsPrefix != null) {
				writer.setPrefix(nsPrefix, nsURI);
			}
			writer.writeNamespace(nsPrefix, nsURI);
		}

		if (prefix != null && namespace != null) {

			// If the element's prefix is still unbound in the writer's context, it is declared on
			// this element so the output never uses an undeclared prefix.
			if (writer.getNamespaceContext().getNamespaceURI(prefix) == null) {
				writer.setPrefix(prefix, namespace);
				writer.writeNamespace(prefix, namespace);
			}
		}
		// write out element attributes
		int attrCount = reader.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {

			String attPrefix = reader.getAttributePrefix(i);
			String attNamespace = reader.getAttributeNamespace(i);
			if (attPrefix != null) {

				// Same check for an attribute's prefix, declaring it on the element before the
				// attribute is written.
				if (writer.getNamespaceContext().getNamespaceURI(attPrefix) == null) {
					writer.setPrefix(attPrefix, attNamespace);
					writer.writeNamespace(attPrefix, attNamespace);
				}
			}
			writer.writeAttribute(attPrefix, attNamespace, reader
					.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
	}
}
