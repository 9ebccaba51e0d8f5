package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps an element whose data sits only in attributes: id, start, end and step, plus any further
 * attributes kept in _anyAttribs. It has no child elements.
 */
public class ControlRange implements IXMLSerializable {
	// id attribute
	private String _id;

	/**
	* Gets the value of the id property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getId() {
		return _id;
	}

	/**
	* Sets the value of the id property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setId(String value) {
		_id = value;
	}

	// anyAttribs attribute
	private AnyAttributes _anyAttribs;

	/**
	* Gets the value of the anyAttribs property.
	* 
	* @return
	*     possible object is
	*     {@link AnyAttributes }
	*     
	*/
	public AnyAttributes getAnyAttribs() {
		return _anyAttribs;
	}

	/**
	* Sets the value of the anyAttribs property.
	* 
	* @param value
	*     allowed object is
	*     {@link AnyAttributes }
	*     
	*/
	public void setAnyAttribs(AnyAttributes value) {
		_anyAttribs = value;
	}

	// start attribute
	private String _start;

	/**
	* Gets the value of the start property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getStart() {
		return _start;
	}

	/**
	* Sets the value of the start property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setStart(String value) {
		_start = value;
	}

	// end attribute
	private String _end;

	/**
	* Gets the value of the end property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getEnd() {
		return _end;
	}

	/**
	* Sets the value of the end property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setEnd(String value) {
		_end = value;
	}

	// step attribute
	private String _step;

	/**
	* Gets the value of the step property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getStep() {
		return _step;
	}

	/**
	* Sets the value of the step property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setStep(String value) {
		_step = value;
	}


	public ControlRange() {
		init();
	}
	
	/**
	 * The constructor calls this too. Run it before reusing an instance so the next read starts
	 * from nulls and a fresh AnyAttributes.
	 */
	public void init() {
		_id = null;
		
		_anyAttribs = new AnyAttributes();
		_start = null;
		_end = null;
		_step = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		// The reader must be on this element's START_ELEMENT, because attribute lookups only work
		// there. An absent attribute yields null.
		_id = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "id");
		
		// Relies on _anyAttribs being non-null. init guarantees that, but setAnyAttribs(null)
		// would undo it.
		_anyAttribs.read(xsr, "http://developer.norbevia.com/fragments/1/", false, true);
		_start = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "start");
		_end = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "end");
		_step = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "step");

		// Steps to the next tag, normally this element's own end tag since it has no children.
		// Non-whitespace text inside the element makes nextTag throw XMLStreamException.
		xsr.nextTag();
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// Emits attributes only. The caller must have just opened the element with
		// writeStartElement and written no content yet.
		if (_id != null)
			xsw.writeAttribute("id", _id);
		
		if (_anyAttribs != null)
			_anyAttribs.write(xsw);
		
		if (_start != null)
			xsw.writeAttribute("start", _start);
		
		if (_end != null)
			xsw.writeAttribute("end", _end);
		
		if (_step != null)
			xsw.writeAttribute("step", _step);
	}
	
	
}
