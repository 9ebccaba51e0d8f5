package com.norbevia.portal.xml.stream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * IXMLSerializable interface is to support a class to customize xml serialization.
 * <p>
 * This interface can be implemented by any class to be able to serialize itself using
 * an XMLStreamWriter. It can also read the xml using XMLStreamReader object and initialize
 * its own ivars. 
 *
 */
public interface IXMLSerializable {

	/**
	 * <p>
	 * Remember to write the start and end element of this class. Can use the 
	 * current element name using xsr.getLocalName() and xsr.getNamespaceURI().
	 * 
	 * <pre>
	 * xsw.writeStartElement(xsr.getLocalName(), xsr.getNamespaceURI());
	 * ... write the attribute and mid elements.
	 * xsw.writeEndElement();
	 * </pre>
	 * </p>
	 * @param xsw
	 */
	public void write(XMLStreamWriter xsw) throws XMLStreamException;
	
	/**
	 * @param xsr
	 */
	public void read(XMLStreamReader xsr) throws XMLStreamException;
	
}
