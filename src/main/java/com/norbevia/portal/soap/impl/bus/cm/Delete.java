/*
 * Builds a delete request whose body is a bus delete element holding one xsd:string search element
 * containing the search path set beforehand.
 */
package com.norbevia.portal.soap.impl.bus.cm;

import com.norbevia.portal.soap.impl.bus.BusCommand;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class Delete extends BusCommand {
	private String searchPath;

	public Delete() {
		super();
        setSOAPAction("http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/201904/");
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public void writeBody(Writer writer) throws IOException {
		try {
			XMLStreamWriter xsw = XMLStreamFactory.createXMLStreamWriter(writer);
			this.writeBusElement("delete", xsw);
			this.writeStartBusElement("search", XSD_NAMESPACE_PREFIX, XSD_NAMESPACE_URI, "string", xsw);
			xsw.writeCharacters(searchPath);
			// The first end closes search, the second closes delete.
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.flush();
		}
		catch (XMLStreamException e) {
			// StAX failures reach callers as IOException carrying only the message text.
			throw new IOException(e.getMessage());
		}
	}
}
