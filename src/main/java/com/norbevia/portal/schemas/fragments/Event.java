package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.QName;
import com.norbevia.portal.schemas.SerializableList;
import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps an event: name and type as qualified-name attributes, an optional payload child, and any
 * number of extensions children.
 */
public class Event implements IXMLSerializable {
	// payload element
	private EventPayload _payload;

	/**
	* Gets the value of the payload property.
	* 
	* @return
	*     possible object is
	*     {@link EventPayload }
	*     
	*/
	public EventPayload getPayload() {
		return _payload;
	}

	/**
	* Sets the value of the payload property.
	* 
	* @param value
	*     allowed object is
	*     {@link EventPayload }
	*     
	*/
	public void setPayload(EventPayload value) {
		_payload = value;
	}

	// extensions element
	private SerializableList _extensions;

	/**
	* Gets the value of the extensions property.
	* 
	* @return
	*     possible object is
	*     {@link Extension }
	*     
	*/
	public Extension getExtensions(int index) {
		return (Extension) _extensions.get(index);
	}

	/**
	* Sets the value of the extensions property.
	* 
	* @param value
	*     allowed object is
	*     {@link Extension }
	*     
	*/
	public void setExtensions(int index, Extension value) {
		_extensions.set(index, value);
	}
	/**
	* Gets the extensions list as a serializable object.
	* 
	* @return the list of {@link Extension } values
	*/
	public IXMLSerializable getSerializableExtensions() {
		return _extensions;
	}
	/**
	* Adds a value to the extensions property.
	* 
	* @param value
	*     allowed object is
	*     {@link Extension }
	*     
	*/
	public void addExtensions(Extension value) {
		_extensions.add(value);
	}
	public int getExtensionsCount() {
		return _extensions.size();
	}
	public void clearExtensions() {
		_extensions.clear();
	}
	

	// name attribute
	private QName _name;

	/**
	* Gets the value of the name property.
	* 
	* @return
	*     possible object is
	*     {@link QName }
	*     
	*/
	public QName getName() {
		return _name;
	}

	/**
	* Sets the value of the name property.
	* 
	* @param value
	*     allowed object is
	*     {@link QName }
	*     
	*/
	public void setName(QName value) {
		_name = value;
	}

	// type attribute
	private QName _type;

	/**
	* Gets the value of the type property.
	* 
	* @return
	*     possible object is
	*     {@link QName }
	*     
	*/
	public QName getType() {
		return _type;
	}

	/**
	* Sets the value of the type property.
	* 
	* @param value
	*     allowed object is
	*     {@link QName }
	*     
	*/
	public void setType(QName value) {
		_type = value;
	}


	public Event() {
		init();
	}
	
	/**
	 * The extensions list is recreated, so init drops extensions added earlier.
	 */
	public void init() {
		_payload = null;
		_extensions = new SerializableList("extensions");
		_name = null;
		_type = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		// New QName objects are made even when the attribute is missing, so after read _name and
		// _type are never null and write always calls writeAsAttribute for both. What a missing
		// attribute leaves in a QName is decided by QName.
		_name = new QName();
		_name.readAsAttribute("name", xsr);
		_type = new QName();
		_type.readAsAttribute("type", xsr);

		while (xsr.hasNext()) {
			switch (xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: // 1
					// A second payload child replaces the first. Extensions accumulate in document
					// order and read never clears them, so read into a new or init()-ed instance.
					if ("payload".equals(xsr.getLocalName())) {
						_payload = new EventPayload();
						_payload.read(xsr);
					} else if ("extensions".equals(xsr.getLocalName())) {
						Extension elem = new Extension();
						elem.read(xsr);
						_extensions.add(elem);
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT: // 2
					return;
			}
		}

	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		if (_name != null)
			_name.writeAsAttribute("name", xsw);
		
		if (_type != null)
			_type.writeAsAttribute("type", xsw);
		
		// The write methods shown here emit only the attributes and children of their own element.
		// The payload tag is therefore opened and closed here, after all attributes are written.
		if (_payload != null) {
			xsw.writeStartElement("payload");
			_payload.write(xsw);
			xsw.writeEndElement();
		}
		
		if (_extensions != null)
			_extensions.write(xsw);
	}
	
	
}
