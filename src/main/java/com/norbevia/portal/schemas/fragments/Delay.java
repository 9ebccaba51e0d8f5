package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;
import com.norbevia.portal.xml.stream.StaxUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps a delay made of an integer period and a text message, both as child elements.
 */
public class Delay implements IXMLSerializable {
	// period element
	private Integer _period;

	/**
	* Gets the value of the period property.
	* 
	* @return
	*     possible object is
	*     {@link Integer }
	*     
	*/
	public Integer getPeriod() {
		return _period;
	}

	/**
	* Sets the value of the period property.
	* 
	* @param value
	*     allowed object is
	*     {@link Integer }
	*     
	*/
	public void setPeriod(Integer value) {
		_period = value;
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


	public Delay() {
		init();
	}
	
	public void init() {
		_period = null;
		_message = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {

		while (xsr.hasNext()) {
			switch (xsr.next()) {
				case XMLStreamConstants.START_ELEMENT: // 1
					if ("period".equals(xsr.getLocalName())) {
						// "30" gives 30. An empty period or text such as "5s" makes
						// Integer.valueOf throw NumberFormatException.
						String periodString = xsr.getElementText();
						_period = periodString != null ? Integer.valueOf(periodString) : null;
					} else if ("message".equals(xsr.getLocalName())) {
						_message = xsr.getElementText();
					} else {
						System.out.println("The element '" + xsr.getName() + "' is unexpected here.");
						
						System.out.println("TODO: unknown element: " + xsr.getName());
						StaxUtils.moveToNextSibling(xsr);
					}
					break;
				case XMLStreamConstants.END_ELEMENT: // 2
					// Reached only at this element's own end tag, because getElementText has
					// already consumed each child's end tag.
					return;
			}
		}

	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// Children are always written period first, then message, whatever order they were read
		// in. Null fields are left out.
		if (_period != null)
			StaxUtils.writeTextElement(xsw, "period", _period.toString());
		
		if (_message != null)
			StaxUtils.writeTextElement(xsw, "message", _message);
	}
	
	
}
