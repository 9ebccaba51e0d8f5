package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps an error report made of optional code, message and details text children.
 */
public class Error implements IXMLSerializable {
	// code element
	private String _code;

	/**
	* Gets the value of the code property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getCode() {
		return _code;
	}

	/**
	* Sets the value of the code property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setCode(String value) {
		_code = value;
	}

	// message element
	private String _message;

	/**
	* Gets the value of the message property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getMessage() {
		return _message;
	}

	/**
	* Sets the value of the message property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setMessage(String value) {
		_message = value;
	}

	// details element
	private String _details;

	/**
	* Gets the value of the details property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getDetails() {
		return _details;
	}

	/**
	* Sets the value of the details property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setDetails(String value) {
		_details = value;
	}


	public Error() {
		init();
	}
	
	public void init() {
		_code = null;
		_message = null;
		_details = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {

		while (xsr.hasNext()) {
			switch (xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: // 1
					// Each child is read with getElementText, which ends on that child's end tag.
					// A repeated child overwrites the earlier value. A child with nested elements
					// makes getElementText throw.
					if ("code".equals(xsr.getLocalName())) {
						_code = xsr.getElementText();
					} else if ("message".equals(xsr.getLocalName())) {
						_message = xsr.getElementText();
					} else if ("details".equals(xsr.getLocalName())) {
						_details = xsr.getElementText();
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT: // 2
					// Returns at this element's end tag. This holds only if every child's end tag
					// was consumed before the loop reaches it.
					return;
			}
		}

	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// Output order is fixed: code, then message, then details. Null fields are omitted, so an
		// empty Error writes no children.
		if (_code != null)
			StaxUtils.writeTextElement(xsw, "code", _code);
		
		if (_message != null)
			StaxUtils.writeTextElement(xsw, "message", _message);
		
		if (_details != null)
			StaxUtils.writeTextElement(xsw, "details", _details);
	}
	
	
}
