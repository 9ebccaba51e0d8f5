package com.norbevia.portal.schemas.fragments;

import com.norbevia.portal.schemas.AnyAttributes;
import com.norbevia.portal.xml.stream.IXMLSerializable;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Maps a textarea control: the id, cols and rows attributes plus extra attributes, with no
 * children.
 */
public class ControlTextarea implements IXMLSerializable {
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

	// cols attribute
	private Integer _cols;

	/**
	* Gets the value of the cols property.
	* 
	* @return
	*     possible object is
	*     {@link Integer }
	*     
	*/
	public Integer getCols() {
		return _cols;
	}

	/**
	* Sets the value of the cols property.
	* 
	* @param value
	*     allowed object is
	*     {@link Integer }
	*     
	*/
	public void setCols(Integer value) {
		_cols = value;
	}

	// rows attribute
	private Integer _rows;

	/**
	* Gets the value of the rows property.
	* 
	* @return
	*     possible object is
	*     {@link Integer }
	*     
	*/
	public Integer getRows() {
		return _rows;
	}

	/**
	* Sets the value of the rows property.
	* 
	* @param value
	*     allowed object is
	*     {@link Integer }
	*     
	*/
	public void setRows(Integer value) {
		_rows = value;
	}


	public ControlTextarea() {
		init();
	}
	
	public void init() {
		_id = null;
		
		_anyAttribs = new AnyAttributes();
		_cols = null;
		_rows = null;
	}

	@Override
	public void read(XMLStreamReader xsr) throws XMLStreamException {
		_id = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "id");
		
		_anyAttribs.read(xsr, "http://developer.norbevia.com/fragments/1/", false, true);
		// cols and rows parse as decimal Integers: cols="40" gives 40 and an absent attribute
		// gives null. Non-numeric cols throws NumberFormatException before rows is read, leaving
		// the object partly filled.
		String colsString = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "cols");
		_cols = colsString != null ? Integer.valueOf(colsString) : null;
		String rowsString = xsr.getAttributeValue(XMLConstants.DEFAULT_NS_PREFIX, "rows");
		_rows = rowsString != null ? Integer.valueOf(rowsString) : null;

		// Steps to the element's end tag. Non-whitespace text inside the element makes nextTag
		// throw XMLStreamException.
		xsr.nextTag();
	}

	@Override
	public void write(XMLStreamWriter xsw) throws XMLStreamException {
		// Emits attributes only, so the caller must have opened the element and written no content
		// yet. Numbers are written with toString, so 40 becomes "40".
		if (_id != null)
			xsw.writeAttribute("id", _id);
		
		if (_anyAttribs != null)
			_anyAttribs.write(xsw);
		
		if (_cols != null)
			xsw.writeAttribute("cols", _cols.toString());
		
		if (_rows != null)
			xsw.writeAttribute("rows", _rows.toString());
	}
	
	
}
