/*
 * Declares one callback per StAX event kind, each receiving the reader positioned on that event,
 * so an implementation can react to a document's events by type while it is read.
 */
package com.norbevia.portal.xml.stream;

import javax.xml.stream.XMLStreamReader;

public interface IXmlFilter {

	void handleStartDocument(XMLStreamReader reader);

	void handleEndDocument(XMLStreamReader reader);

	void handleStartElement(XMLStreamReader reader);

	void handleEndElement(XMLStreamReader reader);

	void handleCharacters(XMLStreamReader reader);

	void handleCdata(XMLStreamReader reader);

	void handleSpace(XMLStreamReader reader);

	void handleAttribute(XMLStreamReader reader);

	void handleNamespace(XMLStreamReader reader);

	void handleComment(XMLStreamReader reader);

	void handleProcessingInstruction(XMLStreamReader reader);

	void handleEntityReference(XMLStreamReader reader);

	void handleDtd(XMLStreamReader reader);

}
