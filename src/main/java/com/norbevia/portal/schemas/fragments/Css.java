package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps a stylesheet reference held entirely in the type, media and href attributes. No extra
 * attributes are kept, so any others are lost on a read and write round trip.
 */
public class Css implements IXMLSerializable {
	// type attribute
	private String _type;

	/**
	* Gets the value of the type property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getType() {
		return _type;
	}

	/**
	* Sets the value of the type property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setType(String value) {
		_type = value;
	}

	// media attribute
	private String _media;

	/**
	* Gets the value of the media property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getMedia() {
		return _media;
	}

	/**
	* Sets the value of the media property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setMedia(String value) {
		_media = value;
	}

	// href attribute
	private String _href;

	/**
	* Gets the value of the href property.
	* 
	* @return
	*     possible object is
	*     {@link String }
	*     
	*/
	public String getHref() {
		return _href;
	}

	/**
	* Sets the value of the href property.
	* 
	* @param value
	*     allowed object is
	*     {@link String }
	*     
	*/
	public void setHref(String value) {
		_href = value;
	}


	public Css() {
		init();
	}
	
	public void init() {
		_type = null;
		_media = null;
		_href = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		// Values are taken as written, with no check of type or media syntax. Absent attributes
		// become null, and write then leaves them out.
		_type = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "type");
		_media = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "media");
		_href = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "href");

		// Moves to the end tag. Non-whitespace text inside the element makes nextTag throw.
		xsr.nextTag();
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		if (_type != null)
			xsw.writeAttribute("type", _type);
		
		if (_media != null)
			xsw.writeAttribute("media", _media);
		
		if (_href != null)
			xsw.writeAttribute("href", _href);
	}
	
	
}
