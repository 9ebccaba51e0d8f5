package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps an element holding one optional value child as text.
 */
public class Default implements IXMLSerializable {
	// value element
	private String _value;

	/**
	* Gets the value of the value property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getValue() {
		return _value;
	}

	/**
	* Sets the value of the value property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setValue(String value) {
		_value = value;
	}


	public Default() {
		init();
	}
	
	public void init() {
		_value = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {

		while (xsr.hasNext()) {
			switch (xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: // 1
					// getElementText leaves the reader on value's end tag, and the next call to
					// next moves past it, so only the enclosing end tag ends the loop. A repeated
					// value child overwrites the earlier one. A value with nested elements makes
					// getElementText throw.
					if ("value".equals(xsr.getLocalName())) {
						_value = xsr.getElementText();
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
		// A null value writes nothing, leaving the element empty.
		if (_value != null)
			StaxUtils.writeTextElement(xsw, "value", _value);
	}
	
	
}
